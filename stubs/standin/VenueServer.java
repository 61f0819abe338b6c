package standin;

import com.obdenor.fitnessmate2.GisMath;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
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
public class VenueServer extends LocalServer {

	public static final String PATH = "/v2/venues/search";

	private final List<JSONObject> venues = new ArrayList<JSONObject>();

	public VenueServer() {
		super(PATH, "application/json; charset=UTF-8");
	}

	/**
	 * Adds a venue to the list the server answers from.
	 */
	public synchronized VenueServer add(String name, String category, double lat, double lng,
			int checkins, String address, String city) {
		try {
			JSONObject venue = new JSONObject();
			venue.put("id", "venue" + venues.size());
			venue.put("name", name);
			// usersCount and tipCount are fixed fractions of checkins rather than counts of their
			// own, e.g. 200 check-ins give 50 users and 4 tips.
			venue.put("stats", new JSONObject().put("checkinsCount", checkins)
					.put("usersCount", checkins / 4).put("tipCount", checkins / 50));
			venue.put("location", new JSONObject().put("lat", lat).put("lng", lng)
					.put("address", address).put("city", city));
			// The icon prefix is the relative "icon/", while the service gives a full URL there.
			venue.put("categories", new JSONArray().put(new JSONObject().put("name", category)
					.put("icon", new JSONObject().put("prefix", "icon/").put("suffix", ".png"))));
			venues.add(venue);
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
		return this;
	}

	@Override
	synchronized String answer(Map<String, String> params) throws Exception {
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
