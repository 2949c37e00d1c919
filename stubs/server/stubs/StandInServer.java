package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * STAND-IN, not the real service: one small HTTP server on localhost in place of the outside servers
 * that the application calls through project_properties URLs (SAM, GoSecure statistics, InStock and the
 * base-product services). It records every request and answers each path with what it was given:
 * <ul>
 * <li>{@code PUT /__given/<path>[?query]} with a body: the answer for that path (and query, if given);</li>
 * <li>{@code GET /__recorded}: the requests so far, one per line: METHOD path?query body;</li>
 * <li>any other request: recorded, then answered 200 with the answer given for path?query, else for path,
 * else 404.</li>
 * </ul>
 * It also stands in for the licence server (SAM licence module) and the InStock purchase (billing) service: the
 * licence check ({@code /license_module/check_uuid}) and the purchase path ({@code .../purchase}) take no given
 * answer; the one is always answered REFUSED, the other always "not purchased".
 * Run: {@code java stubs/server/stubs/StandInServer.java <port>}
 */
public class StandInServer {

	private static final String REFUSED = "REFUSED";
	private static final String UNPAID = "{\"purchased\":false,\"reason\":\"InStock is not paid for\"}";

	private final HttpServer server;
	private final Map<String, String> given = new ConcurrentHashMap<>();
	private final List<String> recorded = new ArrayList<>();

	public StandInServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** Sets the answer for a path, e.g. "/connectplus/x.php" or "/a.php?type=b". */
	public void give(String pathAndQuery, String answer) {
		given.put(pathAndQuery, answer);
	}

	public synchronized List<String> getRecorded() {
		return new ArrayList<>(recorded);
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getRawPath();
		String query = ex.getRequestURI().getRawQuery();
		String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
		String full = query == null ? path : path + "?" + query;
		String answer;
		int status = 200;
		if (path.startsWith("/__given/")) {
			give(full.substring("/__given".length()), body);
			answer = "given";
		} else if (path.equals("/__recorded")) {
			answer = String.join("\n", getRecorded());
		} else {
			synchronized (this) {
				recorded.add(ex.getRequestMethod() + " " + full + " " + body.replace('\n', ' '));
			}
			if (path.startsWith("/license_module/check_uuid")) {
				answer = REFUSED;
			} else if (path.endsWith("/purchase")) {
				answer = UNPAID;
			} else {
				answer = given.containsKey(full) ? given.get(full) : given.get(path);
			}
			if (answer == null) {
				status = 404;
				answer = "";
			}
		}
		byte[] out = answer.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		for (int n; (n = in.read(b)) > 0;) {
			out.write(b, 0, n);
		}
		return out.toByteArray();
	}

	public static void main(String[] args) throws IOException {
		StandInServer s = new StandInServer(Integer.parseInt(args[0]));
		System.out.println("Stand-in server on http://localhost:" + s.getPort());
	}
}
