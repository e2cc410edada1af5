package com.velvabex;

/*
 * The SharepointFile Class represents a file item in Sharepoint.
 * 
 */
public class SharepointFile extends SharepointItem {
	
	/*
	 * Constructor requires a SharepointAPIConnection connection
	 * for use in communicating with the Sharepoint API
	 * */
	public SharepointFile(SharepointAPIConnection connection, String itemID) {
		// SharepointItem's constructor keeps neither argument, so id and api are assigned here.
		super(connection, itemID);
	    this.id = itemID;
	    this.api = connection;
	}
	
}
