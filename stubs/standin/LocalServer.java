package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * STAND-IN, for runs and tests only: what DirectionsServer and VenueServer share. A small local
 * server that listens on 127.0.0.1 at a free port and answers requests to one path with the body
 * the subclass's answer() makes from the decoded query parameters, in the subclass's content type;
 * when answer() throws, it answers 400 with the error.
 */
public abstract class LocalServer {

	private final String path;
	private final String contentType;
	private HttpServer server;

	LocalServer(String path, String contentType) {
		this.path = path;
		this.contentType = contentType;
	}

	abstract String answer(Map<String, String> params) throws Exception;

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext(path, new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				byte[] body;
				int status = 200;
				try {
					body = answer(parseQuery(exchange.getRequestURI().getRawQuery())).getBytes("UTF-8");
				} catch (Exception e) {
					// Every failure becomes a 400 with a plain-text body that is still labelled
					// with the subclass's content type, while the directions service answers bad
					// input with status 200 and an error status in its XML.
					status = 400;
					body = ("bad request: " + e).getBytes("UTF-8");
				}
				exchange.getResponseHeaders().set("Content-Type", contentType);
				exchange.sendResponseHeaders(status, body.length);
				OutputStream os = exchange.getResponseBody();
				os.write(body);
				os.close();
			}
		});
		server.start();
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	/**
	 * The URL the app's Config setting is pointed at: the path with "?" after it, e.g.
	 * "http://127.0.0.1:40123/maps/api/directions/xml?".
	 */
	public String getBaseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path + "?";
	}

	private static Map<String, String> parseQuery(String rawQuery) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		if (rawQuery == null) return params;
		for (String pair : rawQuery.split("&")) {
			int eq = pair.indexOf('=');
			if (eq < 0) continue;
			params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
					URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return params;
	}
}
