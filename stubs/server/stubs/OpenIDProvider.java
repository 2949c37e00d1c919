/*
 * A plain OpenID 2.0 provider for tests: it performs no sign-in, so a claimed identity of a known
 * user is approved as soon as it is asked for.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.openid4java.message.AuthRequest;
import org.openid4java.message.AuthSuccess;
import org.openid4java.message.Message;
import org.openid4java.message.MessageExtension;
import org.openid4java.message.ParameterList;
import org.openid4java.message.ax.AxMessage;
import org.openid4java.message.ax.FetchRequest;
import org.openid4java.message.ax.FetchResponse;
import org.openid4java.message.sreg.SRegMessage;
import org.openid4java.message.sreg.SRegRequest;
import org.openid4java.message.sreg.SRegResponse;
import org.openid4java.server.ServerManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * STAND-IN, not a real sign-in service: a plain OpenID 2.0 provider on localhost for OpenIDServlet, built on
 * openid4java's ServerManager. Each user it knows has an identity page {@code /<name>} (HTML discovery) and a
 * profile of SReg-named attributes (email, fullname, nickname, ...). Its endpoint {@code /op} answers associations
 * and check_authentication, and answers checkid_setup for a known user at once (no password page) with a signed
 * assertion that carries the requested AX/SReg attributes of that user's profile; an unknown user gets a
 * negative assertion.
 * Run: {@code java -cp <openid4java classpath> stubs/server/stubs/OpenIDProvider.java <port> [name?attr=value&...]...}
 */
public class OpenIDProvider {

	private final HttpServer server;
	private final ServerManager manager = new ServerManager();
	private final Map<String, Map<String, String>> users = new ConcurrentHashMap<>();

	public OpenIDProvider(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		manager.setOPEndpointUrl(base() + "/op");
		manager.setSignExtensions(new String[] { AxMessage.OPENID_NS_AX, SRegMessage.OPENID_NS_SREG });
		server.createContext("/", this::handle);
		server.start();
	}

	public String base() {
		return "http://localhost:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** Adds a user given as {@code name?attr=value&attr=value}; answers its identifier URL. */
	public String addUser(String spec) throws IOException {
		String[] p = spec.split("\\?", 2);
		users.put(p[0], parse(p.length > 1 ? p[1] : ""));
		return base() + "/" + p[0];
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		try {
			if ("/op".equals(path)) {
				Map<String, String> params = parse(ex.getRequestURI().getRawQuery());
				params.putAll(parse(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)));
				endpoint(ex, new ParameterList(params));
			} else if (users.containsKey(path.substring(1))) {
				answer(ex, 200, "text/html", "<html><head><link rel=\"openid2.provider\" href=\"" + base()
						+ "/op\"/></head><body>" + path.substring(1) + "</body></html>");
			} else {
				answer(ex, 404, "text/plain", "unknown user");
			}
		} catch (Exception e) {
			answer(ex, 500, "text/plain", String.valueOf(e));
		}
	}

	private void endpoint(HttpExchange ex, ParameterList request) throws Exception {
		String mode = request.getParameterValue("openid.mode");
		// checkid_immediate is answered exactly like checkid_setup here, with a redirect carrying
		// a positive or negative assertion; a real provider would authenticate the user before a
		// positive answer.
		if ("checkid_setup".equals(mode) || "checkid_immediate".equals(mode)) {
			AuthRequest authReq = AuthRequest.createAuthRequest(request, manager.getRealmVerifier());
			String claimed = authReq.getClaimed();
			Map<String, String> user = claimed != null && claimed.startsWith(base() + "/")
					? users.get(claimed.substring(base().length() + 1)) : null;
			Message response = manager.authResponse(request, null, null, user != null, false);
			if (response instanceof AuthSuccess) {
				if (authReq.hasExtension(AxMessage.OPENID_NS_AX)) {
					MessageExtension ext = authReq.getExtension(AxMessage.OPENID_NS_AX);
					response.addExtension(FetchResponse.createFetchResponse((FetchRequest) ext, user));
				}
				if (authReq.hasExtension(SRegMessage.OPENID_NS_SREG)) {
					MessageExtension ext = authReq.getExtension(SRegMessage.OPENID_NS_SREG);
					response.addExtension(SRegResponse.createSRegResponse((SRegRequest) ext, user));
				}
				manager.sign((AuthSuccess) response);
			}
			ex.getResponseHeaders().set("Location", response.getDestinationUrl(true));
			answer(ex, 302, "text/plain", "");
		} else if ("associate".equals(mode)) {
			answer(ex, 200, "text/plain", manager.associationResponse(request).keyValueFormEncoding());
		} else if ("check_authentication".equals(mode)) {
			answer(ex, 200, "text/plain", manager.verify(request).keyValueFormEncoding());
		} else {
			answer(ex, 400, "text/plain", "unknown openid.mode");
		}
	}

	private static Map<String, String> parse(String form) throws IOException {
		Map<String, String> m = new LinkedHashMap<>();
		for (String pair : form == null ? new String[0] : form.split("&")) {
			if (!pair.isEmpty()) {
				String[] kv = pair.split("=", 2);
				m.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
		}
		return m;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		for (int n; (n = in.read(b)) > 0;) {
			out.write(b, 0, n);
		}
		return out.toByteArray();
	}

	private static void answer(HttpExchange ex, int status, String type, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		ex.sendResponseHeaders(status, b.length == 0 || "HEAD".equals(ex.getRequestMethod()) ? -1 : b.length);
		try (OutputStream o = ex.getResponseBody()) {
			o.write(b);
		}
	}

	public static void main(String[] args) throws Exception {
		OpenIDProvider p = new OpenIDProvider(Integer.parseInt(args[0]));
		for (int i = 1; i < args.length; i++) {
			System.out.println("identifier: " + p.addUser(args[i]));
		}
		System.out.println("OpenID provider stand-in at " + p.base() + "/op");
	}
}
