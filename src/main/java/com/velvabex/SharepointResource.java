package com.velvabex;

/*
 *	This Class is a super-class for the Sharepoint resource classes, it
 *	carries the necessary SharepointAPIConnection Object around so we don't have to
 *	pass it as a parameter everywhere.
 *
 */

public class SharepointResource {

	SharepointAPIConnection api;
	
    /* String ID of the SharepointResource */
    String id;

    
	/**
	 * This lets a resource built with the default constructor receive its connection later.
	 */
	public void set_api(SharepointAPIConnection api) {
		this.api = api;
	}


	/*
	 * Default Constructor
	 */
	public SharepointResource(){ }
	
	/*
	 * Parameterized Constructor
	 * The SharepointAPIConnection Object api is passed in by the caller.
	 */
	public SharepointResource(SharepointAPIConnection api) {
		this.api = api;
	}
	
	/*
	 * Returns the ID String of the SharepointResource child Object.
	 */
	public String getID() {
		return this.id;
	}
	
	
	/*
	 * This method returns the current root folder,
	 * taken from the site ID of the connection.
	 */
	public String getRootFolder() {
		// api must be set before this call, or a NullPointerException is thrown; the site ID is
		// used as the root folder.
		return api.siteID;
	}


}
