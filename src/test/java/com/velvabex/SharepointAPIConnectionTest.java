package com.velvabex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/*
 * Runs the program against stubs/GraphStandIn.java serving a small site made here, and the
 * database that src/main/sql/setup.sql sets up.
 */
class SharepointAPIConnectionTest {

	@TempDir
	static Path folder;
	static Process standIn;
	static final String JAVA = Path.of(System.getProperty("java.home"), "bin", "java").toString();
	/**
	 * Lines follow TreeMap order, so Documents/Sub comes before Documents/report.txt, since 'S'
	 * sorts before 'r'; a library's ID encodes its name, an item's its path inside the library,
	 * e.g. Sub/notes.txt rather than Documents/Sub/notes.txt.
	 */
	static final String EXPECTED_MAP = "Archive\tSharepointFolder\t" + id("Archive") + "\n"
			+ "Archive/old.txt\tSharepointFile\t" + id("old.txt") + "\n"
			+ "Documents\tSharepointFolder\t" + id("Documents") + "\n"
			+ "Documents/Sub\tSharepointFolder\t" + id("Sub") + "\n"
			+ "Documents/Sub/notes.txt\tSharepointFile\t" + id("Sub/notes.txt") + "\n"
			+ "Documents/report.txt\tSharepointFile\t" + id("report.txt") + "\n";

	static String id(String path) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(path.getBytes(StandardCharsets.UTF_8));
	}

	@BeforeAll
	static void startStandIn() throws Exception {
		Path site = Files.createDirectories(folder.resolve("site"));
		Files.createDirectories(site.resolve("Documents/Sub"));
		Files.createDirectories(site.resolve("Archive"));
		Files.writeString(site.resolve("Documents/report.txt"), "quarterly report");
		Files.writeString(site.resolve("Documents/Sub/notes.txt"), "meeting notes");
		Files.writeString(site.resolve("Archive/old.txt"), "old");
		standIn = new ProcessBuilder(JAVA, "stubs/GraphStandIn.java", "0", site.toString()).start();
		String line = new BufferedReader(new InputStreamReader(standIn.getInputStream())).readLine();
		String base = line.substring(line.indexOf("http://"));
		System.setProperty("sharepoint.login", base);
		System.setProperty("sharepoint.graph", base + "/v1.0");
	}

	@AfterAll
	static void stopStandIn() {
		standIn.destroy();
	}

	@Test
	void mainMapsDumpsDownloadsAndKeepsAccessRows() throws Exception {
		try (Connection database = DriverManager.getConnection(SharepointAuthJavaRequest.connectionDescriptor);
				Statement statement = database.createStatement()) {
			// Dropping both tables makes the constructor create them afresh, so the single-row
			// checks below see only this run's rows.
			statement.execute("DROP TABLE IF EXISTS OAuth2Access, Company");
			Path dump = Path.of("/tmp/velvabex-test-map.txt"), download = Path.of("/tmp/velvabex-test-notes.txt");
			// Per the usage text these are hashmap file, asynchronous download, asynchronous map,
			// Sharepoint ID, content item ID and library ID; the dump and download land in /tmp/
			// because that is the company's file location checked below.
			SharepointAuthJavaRequest.main(new String[] { dump.getFileName().toString(), "true", "true",
					id("Sub/notes.txt"), download.getFileName().toString(), id("Documents") });
			assertEquals(EXPECTED_MAP, Files.readString(dump));
			assertEquals("meeting notes", Files.readString(download));
			Files.delete(dump);
			Files.delete(download);
			ResultSet rows = statement.executeQuery("SELECT companyUUID, targetLocation FROM OAuth2Access");
			assertTrue(rows.next());
			assertEquals("AF694FD4-2180-46B2-91C9-E19D8F5C0E15", rows.getString(1));
			assertEquals("https://www.google.com", rows.getString(2));
			assertFalse(rows.next());
			rows = statement.executeQuery("SELECT code, name, fileLocation FROM Company");
			assertTrue(rows.next());
			assertEquals("exco Example Company /tmp/", rows.getString(1) + " " + rows.getString(2) + " " + rows.getString(3));
		}
	}

	@Test
	void wrongArgumentCountPrintsUsageAndExits() throws Exception {
		Process main = new ProcessBuilder(JAVA, "-cp", System.getProperty("java.class.path"),
				"com.velvabex.SharepointAuthJavaRequest", "a", "b", "c", "d", "e").redirectErrorStream(true).start();
		String output = new String(main.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// The exit status keeps only the low eight bits, so -10000 comes back as 240.
		assertEquals(-10000 & 0xff, main.waitFor());
		assertTrue(output.contains("Hashmap-file SyncAsync-Download SyncAsync-Map Sharepoint-Id Content-Item-Id Library-Id"));
	}

	@Test
	void asynchronousMapIsTheSynchronousMap() throws Exception {
		SharepointAPIConnection api = new SharepointAPIConnection("id", "secret", "tenant");
		api.buildSharepointHashMapAsynchronously(api);
		// Each MapThread and each query decrements its counter in a finally block, so both read
		// zero once mapping returns.
		assertEquals(0, api.addMapThreads(0));
		assertEquals(0, api.addQueries(0));
		// The three-argument constructor leaves fileLocation empty, so the absolute path is
		// written as given.
		api.dumpSharepointHashMapToFile(folder.resolve("async-map.txt").toString());
		assertEquals(EXPECTED_MAP, Files.readString(folder.resolve("async-map.txt")));
		assertTrue(new SharepointFile(api, "x").getRootFolder().startsWith("127.0.0.1,"));
	}

	@Test
	void asynchronousDownloadRunsOnTheReturnedThread() throws Exception {
		SharepointAPIConnection api = new SharepointAPIConnection("id", "secret", "tenant");
		Path target = folder.resolve("report-copy.txt");
		// With asynchronicity true the download runs on the returned thread, so join must finish
		// before the file is read.
		SharepointAPIConnection.DownloadThread thread = api.doDownLoadSharepointFile(api, id("report.txt"), true,
				target.toString(), id("Documents"));
		thread.join();
		assertEquals("quarterly report", Files.readString(target));
	}

	@Test
	void failedAnswersAndRequestsRaiseSharepointAPIException() {
		SharepointAPIConnection api = new SharepointAPIConnection("id", "secret", "tenant");
		SharepointAPIException notFound = assertThrows(SharepointAPIException.class, () -> api
				.doDownLoadSharepointFile(api, id("missing.txt"), false, folder.resolve("x").toString(), id("Documents")));
		assertTrue(notFound.getMessage().contains("404") && notFound.getMessage().contains("itemNotFound"));
		String login = System.getProperty("sharepoint.login");
		System.setProperty("sharepoint.login", "http://127.0.0.1:1");
		SharepointAPIConnection unreachable = new SharepointAPIConnection("id", "secret", "tenant");
		// Restoring the property at once is harmless, because the login URL was already read when
		// the connection was built; its token request then fails to connect and send wraps the
		// IOException.
		System.setProperty("sharepoint.login", login);
		assertThrows(SharepointAPIException.class, unreachable::buildSharepointHashMap);
	}
}
