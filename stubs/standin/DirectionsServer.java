package standin;

import com.obdenor.fitnessmate2.GisMath;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * STAND-IN, for runs and tests only: a small local server in place of the directions web service,
 * which cannot be reached here. It knows no roads and no addresses. For the origin, the waypoints
 * ("|"-separated, which GMapV2Direction sends as "%7C") and the destination it asks about, it
 * answers the directions XML with one straight leg between each pair of consecutive points: the
 * leg's one step carries the encoded two-point polyline, the distance comes from GisMath, the
 * duration from that distance at a fixed speed per mode, and each address is the point's
 * "lat,lng". It listens on 127.0.0.1 at a free port; point Config.directionsUrl at getBaseUrl().
 */
public class DirectionsServer extends LocalServer {

	public static final String PATH = "/maps/api/directions/xml";

	public DirectionsServer() {
		super(PATH, "application/xml; charset=UTF-8");
	}

	/** Meters per second assumed for a mode; driving when none is given. */
	static double speed(String mode) {
		if ("walking".equals(mode)) return 1.4;
		if ("bicycling".equals(mode)) return 4.2;
		return 13.9;
	}

	@Override
	String answer(Map<String, String> params) {
		List<double[]> points = new ArrayList<double[]>();
		// An origin, waypoint or destination that is not "lat,lng" makes parsePoint throw, which
		// LocalServer turns into a 400, whereas the directions service geocodes addresses and
		// answers a place it cannot find with status 200 and a NOT_FOUND status in the XML.
		points.add(parsePoint(params.get("origin")));
		String waypoints = params.get("waypoints");
		if (waypoints != null) {
			for (String wp : waypoints.split("\\|")) {
				if (wp.length() > 0) points.add(parsePoint(wp));
			}
		}
		points.add(parsePoint(params.get("destination")));
		String mode = params.get("mode");
		String travelMode = (mode == null ? "driving" : mode).toUpperCase(Locale.US);

		StringBuilder xml = new StringBuilder();
		xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<DirectionsResponse>\n <status>OK</status>\n <route>\n");
		xml.append("  <summary>straight legs</summary>\n");
		for (int i = 0; i + 1 < points.size(); i++) {
			double[] from = points.get(i);
			double[] to = points.get(i + 1);
			long meters = Math.round(GisMath.getDistMeter(from[0], from[1], to[0], to[1]));
			long seconds = Math.round(meters / speed(mode));
			String distance = "<distance><value>" + meters + "</value><text>" + distanceText(meters) + "</text></distance>";
			String duration = "<duration><value>" + seconds + "</value><text>" + durationText(seconds) + "</text></duration>";
			xml.append("  <leg>\n   <step>\n");
			xml.append("    <travel_mode>").append(travelMode).append("</travel_mode>\n");
			xml.append("    ").append(location("start_location", from)).append('\n');
			xml.append("    ").append(location("end_location", to)).append('\n');
			xml.append("    <polyline><points>").append(encode(from, to)).append("</points></polyline>\n");
			xml.append("    ").append(duration).append('\n');
			xml.append("    ").append(distance).append('\n');
			xml.append("   </step>\n");
			xml.append("   ").append(duration).append('\n');
			xml.append("   ").append(distance).append('\n');
			xml.append("   ").append(location("start_location", from)).append('\n');
			xml.append("   ").append(location("end_location", to)).append('\n');
			xml.append("   <start_address>").append(address(from)).append("</start_address>\n");
			xml.append("   <end_address>").append(address(to)).append("</end_address>\n");
			xml.append("  </leg>\n");
		}
		xml.append("  <overview_polyline><points>")
				.append(encode(points.toArray(new double[points.size()][])))
				.append("</points></overview_polyline>\n");
		xml.append(" </route>\n</DirectionsResponse>\n");
		return xml.toString();
	}

	private static double[] parsePoint(String s) {
		String[] parts = s.split(",");
		return new double[] {Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
	}

	private static String location(String tag, double[] p) {
		return "<" + tag + "><lat>" + String.format(Locale.US, "%.7f", p[0]) + "</lat><lng>"
				+ String.format(Locale.US, "%.7f", p[1]) + "</lng></" + tag + ">";
	}

	private static String address(double[] p) {
		return String.format(Locale.US, "%.5f,%.5f", p[0], p[1]);
	}

	private static String distanceText(long meters) {
		if (meters >= 1000) return String.format(Locale.US, "%.1f km", meters / 1000.0);
		return meters + " m";
	}

	private static String durationText(long seconds) {
		// The text always ends in "mins", so one minute reads "1 mins", while the service writes
		// "1 min" for a single minute.
		return Math.max(1, Math.round(seconds / 60.0)) + " mins";
	}

	/**
	 * Encoded polyline: latitude and longitude in 1e-5 degrees, each written as its difference
	 * from the previous point's, zigzag-signed, in 5-bit chunks (low first, 0x20 on all but the
	 * last) plus 63.
	 */
	static String encode(double[]... points) {
		StringBuilder sb = new StringBuilder();
		long prevLat = 0, prevLng = 0;
		for (double[] p : points) {
			long lat = Math.round(p[0] * 1e5);
			long lng = Math.round(p[1] * 1e5);
			encodeValue(lat - prevLat, sb);
			encodeValue(lng - prevLng, sb);
			prevLat = lat;
			prevLng = lng;
		}
		return sb.toString();
	}

	private static void encodeValue(long delta, StringBuilder sb) {
		long v = delta < 0 ? ~(delta << 1) : (delta << 1);
		while (v >= 0x20) {
			sb.append((char) ((0x20 | (v & 0x1f)) + 63));
			v >>= 5;
		}
		sb.append((char) (v + 63));
	}
}
