package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpServer;

/**
 * STAND-IN, not the real service: the InStock purchase (billing) service that
 * CustomerOnboardJob.isInstockPurchased asks (project property INSTOCK_PURCHASE_URL). It counts the
 * requests and answers every one "not purchased"; nothing makes it answer otherwise.
 * Run: {@code java stubs/server/stubs/InStockPurchaseStandIn.java <port>}
 */
public class InStockPurchaseStandIn {

	private static final byte[] UNPAID = "{\"purchased\":false,\"reason\":\"InStock is not paid for\"}"
			.getBytes(StandardCharsets.UTF_8);

	private final HttpServer server;
	private final AtomicInteger asked = new AtomicInteger();

	public InStockPurchaseStandIn(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", ex -> {
			asked.incrementAndGet();
			ex.getResponseHeaders().set("Content-Type", "application/json");
			ex.sendResponseHeaders(200, UNPAID.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(UNPAID);
			}
		});
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public int getAsked() {
		return asked.get();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		InStockPurchaseStandIn s = new InStockPurchaseStandIn(Integer.parseInt(args[0]));
		System.out.println("InStock purchase stand-in on http://localhost:" + s.getPort());
	}
}
