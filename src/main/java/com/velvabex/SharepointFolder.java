package com.velvabex;

public class SharepointFolder extends SharepointItem {
	
	/*
	 * Constructor requires a SharepointAPIConnection connection
	 * for use in communicating with the Sharepoint API
	 * */
	public SharepointFolder(SharepointAPIConnection connection, String itemID) {
		// The super constructor stores nothing, so id and api are set here.
		super(connection, itemID); // upward call to SharepointItem super
	    this.id = itemID;
	    this.api = connection;
	}

}
