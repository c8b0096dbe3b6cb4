/*
 * Stand-in for the ad service, which is not rebuilt here: a plain local server that takes
 * POST /2/bid, reads the JSON bid and answers a plain HTML ad made from it (its zone and the size
 * that it asks for). A bid that it cannot read (not JSON, no zid) gets 400.
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public final class StandInAdServer {
	/** The last bid that it answered with an ad. */
	public static volatile JSONObject lastBid;

	/** Starts a server on a free loopback port and returns its host:port. */
	public static String start() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/2/bid", StandInAdServer::answer);
		server.start();
		return "127.0.0.1:" + server.getAddress().getPort();
	}

	private static void answer(HttpExchange exchange) throws IOException {
		int status = 400;
		String body = "Bad bid";
		try {
			JSONObject bid = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			String zone = bid.optString("zid");
			if ("POST".equals(exchange.getRequestMethod()) && !zone.isEmpty()) {
				lastBid = bid;
				status = 200;
				body = "<html><body style=\"background:#FFEB3B;color:#212121\"><h1>Ad for zone " + zone
						+ "</h1><p>" + bid.optString("width") + " x " + bid.optString("height") + "</p></body></html>";
			}
		} catch (JSONException e) {
			// not JSON: 400
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
