/*
 * Runs a command-line test of SharepointAPIConnection. main checks for exactly six arguments,
 * copies them into static fields, loads the MySQL JDBC driver and builds a database-backed
 * connection. It then writes three sample credential maps into the access table, builds the
 * Sharepoint map either synchronously or on threads, and dumps the map to a file. Finally it
 * starts a download and joins the returned thread when there is one, printing dtf timestamps
 * around the map and download phases.
 */
package com.velvabex;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;

public class SharepointAuthJavaRequest {
	
	/**
	 * Positions of each command-line argument in args; main reads every argument through these
	 * constants, so reordering them changes which value lands in which field.
	 */
	final static int OutputFileArg = 0;
	final static int SyncAsyncDownload = 1;
	final static int SyncAsyncMap = 2;
	final static int SharepointId = 3;
	final static int ContentItemId = 4;
	final static int LibraryId = 5;
	
	/**
	 * Must equal the number of positions above; main exits when args.length differs.
	 */
	final static int NumArgs = 6;
	
	private static final DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");
	
	/**
	 * These defaults are overwritten by main from args before any use.
	 */
	static String outputFile = null;
	static boolean syncDownload = true;
	static boolean syncMap = true;
	static String sharepointId = null;
	static String contentItemId = null;
	static String libraryId = null;
	
	/**
	 * JDBC URL for a local MySQL database; because it is non-null, main loads the driver and uses
	 * the seven-argument constructor.
	 */
	static String connectionDescriptor = "jdbc:mysql://127.0.0.1:3306/cms_example_db?"
            + "useSSL=false&serverTimezone=UTC&useUnicode=true&characterEncoding=UTF-8&" 
            + "user=DB_USER&password=DB_PASSWORD";
	
	// parameters to be used for initializing the database only
    static String company = "Example Company";
    static String code = "exco";
	static String fileLocation = "/tmp/";
	
	/**
	 * Double-brace initialization: each map is an anonymous HashMap subclass filled in an instance
	 * initializer. testJHMap2 differs from this map only in the first character of companyUUID,
	 * and testJHMap3 only in its https targetLocation.
	 */
	static HashMap<String, String> testJHMap1 = new HashMap<String, String>() {{
		put("companyUUID", "AF694FD4-2180-46B2-91C9-E19D8F5C0E15");
		put("targetLocation", "http://www.google.com");
		put("userName", "Moe");
		put("clientID", "47");
		put("clientSecret", "agent");
		put("grantType", "whatever");
		put("tenantID", "666");
		put("appAccessoryToken", "new york");
		put("userPassword","nopass");
		put("refreshToken", "subway");
		put("scope", "peri");
		put("redirectURI", "http://github");
		put("siteID", "hyperactive");
		put("customerURL","http://gmail.com");
		put("refreshRate", "20");
		put("refreshInterval", "30");
	}};

	static HashMap<String, String> testJHMap2 = new HashMap<String, String>() {{
		put("companyUUID", "BF694FD4-2180-46B2-91C9-E19D8F5C0E15");
		put("targetLocation", "http://www.google.com");
		put("userName", "Moe");
		put("clientID", "47");
		put("clientSecret", "agent");
		put("grantType", "whatever");
		put("tenantID", "666");
		put("appAccessoryToken", "new york");
		put("userPassword","nopass");
		put("refreshToken", "subway");
		put("scope", "peri");
		put("redirectURI", "http://github");
		put("siteID", "hyperactive");
		put("customerURL","http://gmail.com");
		put("refreshRate", "20");
		put("refreshInterval", "30");
	}};


	static HashMap<String, String> testJHMap3 = new HashMap<String, String>() {{
		put("companyUUID", "AF694FD4-2180-46B2-91C9-E19D8F5C0E15");
		put("targetLocation", "https://www.google.com");
		put("userName", "Moe");
		put("clientID", "47");
		put("clientSecret", "agent");
		put("grantType", "whatever");
		put("tenantID", "666");
		put("appAccessoryToken", "new york");
		put("userPassword","nopass");
		put("refreshToken", "subway");
		put("scope", "peri");
		put("redirectURI", "http://github");
		put("siteID", "hyperactive");
		put("customerURL","http://gmail.com");
		put("refreshRate", "20");
		put("refreshInterval", "30");
	}};

	
	
	public static void main(String[] args) {
		
		System.out.println("Starting the test client");
		System.out.println ("Class Path is " +  System.getProperty("java.class.path"));
		
	    // Every argument must be present, though any may be an empty string; otherwise usage is
	    // printed and the process exits with status -10000.
	    if (args.length != NumArgs) {
	    		System.out.println("Incorrect number of args");
	    		System.out.println("Args are following. Each must be a string, but string can be empty");
	    		System.out.println("Hashmap-file SyncAsync-Download SyncAsync-Map Sharepoint-Id Content-Item-Id Library-Id");
	    		System.exit(-10000);
	    }
	    
		outputFile = args[OutputFileArg];
	    // Only the exact lowercase "true" selects synchronous mode; "TRUE", "yes" or "" all give
	    // false.
	    syncDownload = "true".equals(args[SyncAsyncDownload]);
	    syncMap = "true".equals(args[SyncAsyncMap]);
	    sharepointId = args[SharepointId];
	    contentItemId = args[ContentItemId];
	    libraryId = args[LibraryId];
	    
		System.out.println("The file to write is " + fileLocation + args[OutputFileArg]);
	    
        // We need to initialize the JDBC driver ourselves.
        if (connectionDescriptor != null) {
	        // Loading the class runs the driver's registration with DriverManager before the
	        // connection opens the database; any failure exits with status -2000.
	        try {
	        	Class.forName("com.mysql.cj.jdbc.Driver").newInstance();
	        }
	        catch (Exception ex){
	        	System.out.println("Unable to load necessary database driver.");
	        	System.exit(-2000);
	        	
	        }
        }
  
        SharepointAPIConnection api;
        
        if (connectionDescriptor != null)
        		{
        		api = new SharepointAPIConnection("YOUR_CLIENT_ID", 
        				"YOUR_CLIENT_SECRET", 
        				"YOUR_TENANT_ID",
        				connectionDescriptor, company, code, fileLocation);
        		}
        else 
        		{
        		api = new SharepointAPIConnection("YOUR_CLIENT_ID", 
						"YOUR_CLIENT_SECRET", 
						"YOUR_TENANT_ID");
        		}
        
        // Map 2 is inserted and then purged before map 3, which shares map 1's companyUUID, is
        // inserted.
        api.insertRowIntoOAuth2AccessTable(testJHMap1);
 		api.insertRowIntoOAuth2AccessTable(testJHMap2);
 		api.purgeRowIntoOAuth2AccessTable(testJHMap2);
 		api.insertRowIntoOAuth2AccessTable(testJHMap3);
        
        // Captured before the map is built, so the "Before Map" line printed later still shows the
        // start time.
        LocalDateTime now = LocalDateTime.now(); 

        if (syncMap) {
        		api.buildSharepointHashMap();
        		System.out.println("Finished! Total outstanding Sharepoint queries: " + api.addQueries(0));
        		}
        else {
        		// The connection is passed in as an argument as well as being the receiver.
        		api.buildSharepointHashMapAsynchronously(api);
        		System.out.println("Finished! Total outstanding Sharepoint mapThreads: " + api.addMapThreads(0));
        		}
        
        System.out.println("Before Map (syncMap = "+ (syncMap ? "true" : "false") + "): " + dtf.format(now));

        now = LocalDateTime.now(); 
        System.out.println("After Map  (syncMap = "+ (syncMap ? "true" : "false") + "): " + dtf.format(now));
		
		api.dumpSharepointHashMapToFile(args[OutputFileArg]);
		
		now = LocalDateTime.now(); 
		// doDownLoadSharepointFile takes an asynchronous flag, so the synchronous argument is
		// inverted: "true" on the command line gives false here.
		boolean asynchronicity = !syncDownload;
		System.out.println("Pre-Download (asynchronicity =" + asynchronicity + "): " + dtf.format(now));
		SharepointAPIConnection.DownloadThread dt = 
				api.doDownLoadSharepointFile(api, sharepointId, asynchronicity, contentItemId, libraryId);
		// A null result means no thread was used, so there is nothing to wait for.
		if (dt == null) {
			System.out.println("No download thread was used.");
		}
		else { 
			try {
					System.out.println("Waiting for thread " + dt.get_threadName() + " to terminate.");
					now = LocalDateTime.now(); 
		            System.out.println("Before Join  (asynchronicity =" + asynchronicity + "): " + dtf.format(now));
					// Blocks main until the download thread finishes, so the "After Join" time
					// marks its completion; an interrupt is only printed and main then ends.
					dt.join();
			        now = LocalDateTime.now(); 
		            System.out.println("After  Join  (asynchronicity =" + asynchronicity + "): " + dtf.format(now));
				    } catch (InterruptedException e) {
						e.printStackTrace();
					}
		}
		
	}

}
