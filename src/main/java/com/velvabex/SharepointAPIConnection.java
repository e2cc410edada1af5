package com.velvabex;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/*
 * The SharepointAPIConnection signs in to Microsoft Graph with client credentials,
 * maps the document libraries of the root site, dumps that map to a file, downloads
 * files, and keeps the OAuth2 access rows in the database of its connection descriptor.
 */
public class SharepointAPIConnection {

	/* The columns of the OAuth2 access table, one for each key of an access map */
	static final String[] OAUTH2_COLUMNS = { "companyUUID", "targetLocation", "userName", "clientID",
			"clientSecret", "grantType", "tenantID", "appAccessoryToken", "userPassword", "refreshToken", "scope",
			"redirectURI", "siteID", "customerURL", "refreshRate", "refreshInterval" };

	static final String SCOPE = "https://graph.microsoft.com/.default";

	private final Gson gson = new Gson();
	private final HttpClient http = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build();
	private final String login = System.getProperty("sharepoint.login", "https://login.microsoftonline.com");
	private final String graph = System.getProperty("sharepoint.graph", "https://graph.microsoft.com/v1.0");

	private final String clientId;
	private final String clientSecret;
	private final String tenantId;
	private String accessToken = null;

	private Connection database = null;
	private String fileLocation = "";

	/* ID of the root site, set before the site is mapped */
	String siteID = null;

	/* Every item of the site, keyed by library/folder/.../name */
	private final Map<String, SharepointResource> sharepointMap = new ConcurrentHashMap<>();
	private final AtomicInteger queries = new AtomicInteger();
	private final AtomicInteger mapThreads = new AtomicInteger();

	/*
	 * Constructor for a connection with no database.
	 */
	public SharepointAPIConnection(String clientId, String clientSecret, String tenantId) {
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.tenantId = tenantId;
	}

	/*
	 * Constructor that also opens the database of connectionDescriptor, creates its tables
	 * where missing and records the company with its code and file location.
	 */
	public SharepointAPIConnection(String clientId, String clientSecret, String tenantId,
			String connectionDescriptor, String company, String code, String fileLocation) {
		this(clientId, clientSecret, tenantId);
		this.fileLocation = fileLocation;
		StringBuilder columns = new StringBuilder("companyUUID VARCHAR(64) PRIMARY KEY");
		for (int i = 1; i < OAUTH2_COLUMNS.length; i++) {
			columns.append(", ").append(OAUTH2_COLUMNS[i]).append(" TEXT");
		}
		try {
			database = DriverManager.getConnection(connectionDescriptor);
			try (Statement statement = database.createStatement()) {
				statement.execute("CREATE TABLE IF NOT EXISTS OAuth2Access (" + columns + ")");
				statement.execute("CREATE TABLE IF NOT EXISTS Company (code VARCHAR(64) PRIMARY KEY, "
						+ "name TEXT, fileLocation TEXT)");
			}
			update("REPLACE INTO Company (code, name, fileLocation) VALUES (?, ?, ?)", code, company, fileLocation);
		} catch (SQLException e) {
			throw new SharepointAPIException("Database error: " + e.getMessage());
		}
	}

	/*
	 * Runs one SQL update with its values as parameters; without a database it does nothing.
	 */
	private void update(String sql, String... values) {
		if (database == null) {
			return;
		}
		try (PreparedStatement statement = database.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				statement.setString(i + 1, values[i]);
			}
			statement.executeUpdate();
		} catch (SQLException e) {
			throw new SharepointAPIException("Database error: " + e.getMessage());
		}
	}

	/*
	 * Stores the values of the map as a row, replacing the row of the same companyUUID.
	 */
	public void insertRowIntoOAuth2AccessTable(HashMap<String, String> row) {
		update("REPLACE INTO OAuth2Access (" + String.join(", ", OAUTH2_COLUMNS) + ") VALUES (?"
				+ ", ?".repeat(OAUTH2_COLUMNS.length - 1) + ")",
				Arrays.stream(OAUTH2_COLUMNS).map(row::get).toArray(String[]::new));
	}

	/*
	 * Deletes the row of the map's companyUUID.
	 */
	public void purgeRowIntoOAuth2AccessTable(HashMap<String, String> row) {
		update("DELETE FROM OAuth2Access WHERE companyUUID = ?", row.get("companyUUID"));
	}

	/*
	 * Adds delta to the count of Graph queries that are out, and returns the count.
	 */
	public int addQueries(int delta) {
		return queries.addAndGet(delta);
	}

	/*
	 * Adds delta to the count of map threads that are running, and returns the count.
	 */
	public int addMapThreads(int delta) {
		return mapThreads.addAndGet(delta);
	}

	/*
	 * Sends a request and returns its answer; anything but a 2xx answer raises a SharepointAPIException.
	 */
	private byte[] send(HttpRequest request) {
		try {
			HttpResponse<byte[]> response = http.send(request, HttpResponse.BodyHandlers.ofByteArray());
			if (response.statusCode() / 100 != 2) {
				throw new SharepointAPIException(request.uri() + " answered " + response.statusCode() + ": "
						+ new String(response.body(), StandardCharsets.UTF_8));
			}
			return response.body();
		} catch (IOException | InterruptedException e) {
			throw new SharepointAPIException(request.uri() + " failed: " + e);
		}
	}

	/*
	 * Gets an app token by client credentials before the first Graph query.
	 */
	private synchronized String getAccessToken() {
		if (accessToken == null) {
			String form = "client_id=" + URLEncoder.encode(clientId, StandardCharsets.UTF_8) + "&client_secret="
					+ URLEncoder.encode(clientSecret, StandardCharsets.UTF_8) + "&grant_type=client_credentials&scope="
					+ URLEncoder.encode(SCOPE, StandardCharsets.UTF_8);
			HttpRequest request = HttpRequest.newBuilder(URI.create(login + "/" + tenantId + "/oauth2/v2.0/token"))
					.header("Content-Type", "application/x-www-form-urlencoded")
					.POST(HttpRequest.BodyPublishers.ofString(form)).build();
			accessToken = gson.fromJson(new String(send(request), StandardCharsets.UTF_8), TokenResponse.class)
					.get_access_token();
		}
		return accessToken;
	}

	/*
	 * Sends one Graph query with the bearer token, counted in addQueries while it is out.
	 */
	private byte[] query(String path) {
		addQueries(1);
		try {
			return send(HttpRequest.newBuilder(URI.create(graph + "/" + path))
					.header("Authorization", "Bearer " + getAccessToken()).build());
		} finally {
			addQueries(-1);
		}
	}

	private String queryText(String path) {
		return new String(query(path), StandardCharsets.UTF_8);
	}

	/*
	 * Starts a new map: reads the root site, puts each document library in the map, and
	 * returns the libraries as folders {driveId, itemId, path} whose item is the root.
	 */
	private List<String[]> mapLibraries() {
		sharepointMap.clear();
		siteID = gson.fromJson(queryText("sites/root"), SiteIdResponse.class).get_id();
		List<String[]> libraries = new ArrayList<>();
		for (JsonElement element : JsonParser.parseString(queryText("sites/" + siteID + "/drives"))
				.getAsJsonObject().getAsJsonArray("value")) {
			JsonObject drive = element.getAsJsonObject();
			String id = drive.get("id").getAsString();
			String name = drive.get("name").getAsString();
			sharepointMap.put(name, new SharepointFolder(this, id));
			libraries.add(new String[] { id, null, name });
		}
		return libraries;
	}

	/*
	 * Puts the children of one folder {driveId, itemId, path} in the map and returns its subfolders.
	 */
	private List<String[]> mapChildren(String[] folder) {
		String item = folder[1] == null ? "root" : "items/" + folder[1];
		List<String[]> subfolders = new ArrayList<>();
		for (JsonElement element : JsonParser.parseString(queryText("drives/" + folder[0] + "/" + item + "/children"))
				.getAsJsonObject().getAsJsonArray("value")) {
			JsonObject child = element.getAsJsonObject();
			String id = child.get("id").getAsString();
			String path = folder[2] + "/" + child.get("name").getAsString();
			if (child.has("folder")) {
				sharepointMap.put(path, new SharepointFolder(this, id));
				subfolders.add(new String[] { folder[0], id, path });
			} else {
				sharepointMap.put(path, new SharepointFile(this, id));
			}
		}
		return subfolders;
	}

	private void mapFolders(List<String[]> folders) {
		for (String[] folder : folders) {
			mapFolders(mapChildren(folder));
		}
	}

	/*
	 * Maps every document library of the root site, one folder after another.
	 */
	public void buildSharepointHashMap() {
		mapFolders(mapLibraries());
	}

	/*
	 * Maps every document library of the root site with a thread for each folder, and returns
	 * when the map is complete.
	 */
	public void buildSharepointHashMapAsynchronously(SharepointAPIConnection api) {
		mapOnThreads(api, api.mapLibraries());
	}

	/*
	 * Maps each folder on a MapThread of its own and waits for them all; the first failure
	 * among them is raised here.
	 */
	static void mapOnThreads(SharepointAPIConnection api, List<String[]> folders) {
		List<MapThread> threads = new ArrayList<>();
		for (String[] folder : folders) {
			MapThread thread = new MapThread(api, folder);
			threads.add(thread);
			thread.start();
		}
		RuntimeException failure = null;
		for (MapThread thread : threads) {
			try {
				thread.join();
			} catch (InterruptedException e) {
				throw new SharepointAPIException("Interrupted while mapping: " + e);
			}
			failure = failure == null ? thread.failure : failure;
		}
		if (failure != null) {
			throw failure;
		}
	}

	static class MapThread extends Thread {
		private final SharepointAPIConnection api;
		private final String[] folder;
		private RuntimeException failure = null;

		MapThread(SharepointAPIConnection api, String[] folder) {
			this.api = api;
			this.folder = folder;
		}

		@Override
		public void run() {
			api.addMapThreads(1);
			try {
				mapOnThreads(api, api.mapChildren(folder));
			} catch (RuntimeException e) {
				failure = e;
			} finally {
				api.addMapThreads(-1);
			}
		}
	}

	/*
	 * Writes the map to fileLocation + fileName, one line an item: path, class and ID, tab-separated.
	 */
	public void dumpSharepointHashMapToFile(String fileName) {
		StringBuilder dump = new StringBuilder();
		for (Map.Entry<String, SharepointResource> entry : new TreeMap<>(sharepointMap).entrySet()) {
			dump.append(entry.getKey()).append('\t').append(entry.getValue().getClass().getSimpleName()).append('\t')
					.append(entry.getValue().getID()).append('\n');
		}
		write(fileName, dump.toString().getBytes(StandardCharsets.UTF_8));
	}

	/*
	 * Writes the content of item sharepointId of library libraryId to fileLocation + contentItemId.
	 */
	void downloadSharepointFile(String sharepointId, String contentItemId, String libraryId) {
		write(contentItemId, query("drives/" + libraryId + "/items/" + sharepointId + "/content"));
	}

	private void write(String fileName, byte[] content) {
		try {
			Files.write(Paths.get(fileLocation + fileName), content);
		} catch (IOException e) {
			throw new SharepointAPIException("Unable to write " + fileLocation + fileName + ": " + e);
		}
	}

	/*
	 * Downloads a file at once and returns null, or with asynchronicity true starts a
	 * DownloadThread that downloads it and returns that thread.
	 */
	public DownloadThread doDownLoadSharepointFile(SharepointAPIConnection api, String sharepointId,
			boolean asynchronicity, String contentItemId, String libraryId) {
		if (!asynchronicity) {
			api.downloadSharepointFile(sharepointId, contentItemId, libraryId);
			return null;
		}
		DownloadThread thread = new DownloadThread(
				() -> api.downloadSharepointFile(sharepointId, contentItemId, libraryId), "Download-" + contentItemId);
		thread.start();
		return thread;
	}

	public static class DownloadThread extends Thread {
		DownloadThread(Runnable download, String name) {
			super(download, name);
		}

		public String get_threadName() {
			return getName();
		}
	}

}
