package com.velvabex;

/*
 ** An exception class to handle errors from the Sharepoint API.
 */
public class SharepointAPIException extends RuntimeException {

    private static final long serialVersionUID = 1L;
    private int responseCode = 0;
    private String response = null;

    /**
     * Only a message is carried; as a RuntimeException it need not be declared by callers.
     */
    public SharepointAPIException(String message){
        super(message);
    }

}
