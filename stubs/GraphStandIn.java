/*
 * Stand-in for Microsoft's sign-in service and Microsoft Graph, which cannot be reached here.
 * It serves FOLDER as one SharePoint site: each subfolder is a document library, and below it
 * are real folders and files. It answers only the calls that SharepointAPIConnection makes.
 * An ID is the base64url of a path: a library's of its name, an item's of its path inside the library.
 *
 * Start: java stubs/GraphStandIn.java PORT FOLDER   (PORT 0 takes a free port; the first line printed names it)
 * Point the program at it with -Dsharepoint.login=http://127.0.0.1:PORT -Dsharepoint.graph=http://127.0.0.1:PORT/v1.0
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

public class GraphStandIn {

	static Path site;
	static final String SITE_ID = "127.0.0.1," + UUID.randomUUID() + "," + UUID.randomUUID();
	static final Set<String> tokens = ConcurrentHashMap.newKeySet();

	public static void main(String[] args) throws IOException {
		site = Path.of(args[1]).toAbsolutePath().normalize();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", GraphStandIn::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("GraphStandIn serving " + site + " on http://127.0.0.1:" + server.getAddress().getPort());
	}

	static String id(String path) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(path.getBytes(StandardCharsets.UTF_8));
	}

	static String json(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	static void sendJson(HttpExchange exchange, int status, String body) throws IOException {
		send(exchange, status, "application/json", body.getBytes(StandardCharsets.UTF_8));
	}

	static void error(HttpExchange exchange, int status, String code, String message) throws IOException {
		sendJson(exchange, status, "{\"error\":{\"code\":" + json(code) + ",\"message\":" + json(message) + "}}");
	}

	/* The file or folder that a library ID and an item ID ("root" or the base64url of a path) name, or null */
	static Path resolve(String driveId, String itemId) {
		try {
			Path library = site.resolve(new String(Base64.getUrlDecoder().decode(driveId), StandardCharsets.UTF_8)).normalize();
			Path item = itemId.equals("root") ? library
					: library.resolve(new String(Base64.getUrlDecoder().decode(itemId), StandardCharsets.UTF_8)).normalize();
			boolean inside = library.getParent().equals(site) && item.startsWith(library);
			return inside && Files.exists(item) ? item : null;
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	static String listing(Stream<Path> children, Path library) throws IOException {
		StringBuilder value = new StringBuilder();
		for (Path child : (Iterable<Path>) children.sorted()::iterator) {
			String id = id(library == null ? child.getFileName().toString() : library.relativize(child).toString().replace('\\', '/'));
			value.append(value.length() == 0 ? "" : ",").append("{\"id\":").append(json(id)).append(",\"name\":")
					.append(json(child.getFileName().toString())).append(",");
			value.append(Files.isDirectory(child) ? library == null ? "\"driveType\":\"documentLibrary\"" : "\"folder\":{}"
					: "\"file\":{},\"size\":" + Files.size(child)).append("}");
		}
		// Every child comes back in one answer with no @odata.nextLink, whereas Graph can split
		// long listings into pages.
		return "{\"value\":[" + value + "]}";
	}

	static void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			// A token is issued for any POST to a token path without checking client ID, secret or
			// tenant, unlike the Microsoft identity platform, which rejects unknown credentials;
			// the stated expiry is never enforced.
			if (exchange.getRequestMethod().equals("POST") && path.endsWith("/oauth2/v2.0/token")) {
				String token = UUID.randomUUID().toString();
				tokens.add(token);
				sendJson(exchange, 200, "{\"token_type\":\"Bearer\",\"expires_in\":3599,\"ext_expires_in\":3599,\"access_token\":"
						+ json(token) + "}");
				return;
			}
			String authorization = exchange.getRequestHeaders().getFirst("Authorization");
			if (authorization == null || !tokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
				error(exchange, 401, "InvalidAuthenticationToken", "Access token is empty or unknown.");
				return;
			}
			String[] parts = path.replaceFirst("^/v1\\.0/", "").split("/");
			boolean driveCall = parts.length >= 4 && parts[0].equals("drives")
					&& (parts.length == 4 && parts[2].equals("root") || parts.length == 5 && parts[2].equals("items"));
			Path item = driveCall ? resolve(parts[1], parts.length == 4 ? "root" : parts[3]) : null;
			String call = parts[parts.length - 1];
			if (path.equals("/v1.0/sites/root")) {
				sendJson(exchange, 200, "{\"@odata.context\":\"http://127.0.0.1/v1.0/$metadata#sites/$entity\",\"id\":"
						+ json(SITE_ID) + ",\"name\":" + json(site.getFileName().toString()) + ",\"root\":{},"
						+ "\"siteCollection\":{\"hostname\":\"127.0.0.1\"}}");
			} else if (parts.length == 3 && parts[0].equals("sites") && parts[1].equals(SITE_ID) && parts[2].equals("drives")) {
				try (Stream<Path> libraries = Files.list(site).filter(Files::isDirectory)) {
					sendJson(exchange, 200, listing(libraries, null));
				}
			} else if (item != null && call.equals("children") && Files.isDirectory(item)) {
				try (Stream<Path> children = Files.list(item)) {
					sendJson(exchange, 200, listing(children, resolve(parts[1], "root")));
				}
			} else if (item != null && call.equals("content") && Files.isRegularFile(item)) {
				send(exchange, 200, "application/octet-stream", Files.readAllBytes(item));
			} else {
				error(exchange, 404, "itemNotFound", "The resource could not be found.");
			}
		} catch (IOException | RuntimeException e) {
			error(exchange, 500, "generalException", e.toString());
		}
	}
}
