package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpServer;

/**
 * STAND-IN, not the real service: the licence module of SAM, the licence server NetTrade asks at start
 * (localdata.ini GFTSERVER). As a licence-server stand-in it refuses every licence: each request under
 * /license_module/ is counted and answered REFUSED; there is nothing to give it.
 * Run: {@code java stubs/server/stubs/LicenceStandIn.java <port>}
 */
public class LicenceStandIn {

	private final HttpServer server;

	private final AtomicInteger asked = new AtomicInteger();

	public LicenceStandIn(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/license_module/", ex -> {
			asked.incrementAndGet();
			byte[] answer = "REFUSED".getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, answer.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(answer);
			}
		});
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** How many licence questions were asked. */
	public int getAsked() {
		return asked.get();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		LicenceStandIn s = new LicenceStandIn(Integer.parseInt(args[0]));
		System.out.println("Licence stand-in (refuses every licence) on http://localhost:" + s.getPort());
	}
}
