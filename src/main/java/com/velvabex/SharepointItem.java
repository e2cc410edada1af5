package com.velvabex;

/**
 * The constructor keeps neither argument; subclasses must set id and api themselves.
 */
public class SharepointItem extends SharepointResource {

	/*
	 * Constructor requires a SharepointAPIConnection connection
	 * for use in communicating with the Sharepoint API
	 * */
	public SharepointItem(SharepointAPIConnection connection, String itemID) {
	}
	
	
}
