package standin;

import com.obdenor.fitnessmate2.GisMath;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN, for runs and tests only: a small local server in place of the venue-search web service
 * that Foursquare.java calls, which cannot be reached here. It knows only the venues added to it
 * with add(). For the "ll" (lat,lng) and "radius" (m) it is asked about, it answers the venue-search
 * JSON as Foursquare.parseFoursquare reads it ({"response":{"venues":[...]}}, each venue with id,
 * name, stats, location with lat, lng, distance, address and city, and categories with an icon),
 * listing the venues within the radius, nearest first, with their distance from GisMath. It does
 * not check the client id or secret. It listens on 127.0.0.1 at a free port; point
 * Config.foursquareUrl at getBaseUrl().
 */
public class VenueServer {

	public static final String PATH = "/v2/venues/search";

	private HttpServer server;
	private final List<JSONObject> venues = new ArrayList<JSONObject>();

	/**
	 * Adds a venue to the list the server answers from.
	 */
	public synchronized VenueServer add(String name, String category, double lat, double lng,
			int checkins, String address, String city) {
		try {
			JSONObject venue = new JSONObject();
			venue.put("id", "venue" + venues.size());
			venue.put("name", name);
			venue.put("stats", new JSONObject().put("checkinsCount", checkins)
					.put("usersCount", checkins / 4).put("tipCount", checkins / 50));
			venue.put("location", new JSONObject().put("lat", lat).put("lng", lng)
					.put("address", address).put("city", city));
			venue.put("categories", new JSONArray().put(new JSONObject().put("name", category)
					.put("icon", new JSONObject().put("prefix", "icon/").put("suffix", ".png"))));
			venues.add(venue);
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
		return this;
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext(PATH, new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				byte[] body;
				int status = 200;
				try {
					body = answer(parseQuery(exchange.getRequestURI().getRawQuery())).getBytes("UTF-8");
				} catch (Exception e) {
					status = 400;
					body = ("bad request: " + e).getBytes("UTF-8");
				}
				exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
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
	 * The value for Config.foursquareUrl, e.g. "http://127.0.0.1:40123/v2/venues/search?".
	 */
	public String getBaseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + PATH + "?";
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

	private synchronized String answer(Map<String, String> params) throws Exception {
		String[] ll = params.get("ll").split(",");
		double lat = Double.parseDouble(ll[0]);
		double lng = Double.parseDouble(ll[1]);
		double radius = params.containsKey("radius") ? Double.parseDouble(params.get("radius")) : 100;

		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject v : venues) {
			JSONObject loc = v.getJSONObject("location");
			double dist = GisMath.getDistMeter(lat, lng, loc.getDouble("lat"), loc.getDouble("lng"));
			if (dist <= radius) {
				JSONObject copy = new JSONObject(v.toString());
				copy.getJSONObject("location").put("distance", (int) Math.round(dist));
				int i = 0;
				while (i < found.size() && found.get(i).getJSONObject("location").getInt("distance") <= dist) i++;
				found.add(i, copy);
			}
		}
		JSONArray list = new JSONArray();
		for (JSONObject v : found) list.put(v);
		return new JSONObject().put("meta", new JSONObject().put("code", 200))
				.put("response", new JSONObject().put("venues", list)).toString();
	}
}
