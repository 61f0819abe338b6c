package com.obdenor.fitnessmate2;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Fetches a route from the directions service at Config.directionsUrl as its XML document and
 * reads the route's points, addresses, distance and duration from it. getDistance and getDuration
 * return the totals of the last document fetched, in meters and seconds.
 */
public class GMapV2Direction {

	private float distance = 0;
	private float duration = 0;

	/**
	 * mode and waypoints are sent only when not null. waypoints must already be URL-encoded
	 * ("lat,lng%7Clat,lng"). Throws when the status is not 200 or the request or parse fails.
	 */
	public Document getDocument(LatLng start, LatLng end, String mode, String waypoints) throws Exception {
		String url = Config.directionsUrl
				+ "origin=" + start.latitude + "," + start.longitude
				+ "&destination=" + end.latitude + "," + end.longitude;
		if (mode != null) url += "&mode=" + mode;
		if (waypoints != null) url += "&waypoints=" + waypoints;

		// null when the status is not 200 or the request fails
		String xml = Foursquare.makeCall(url);
		if (xml == null) throw new IOException("no directions");
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));

		// totals over every leg of the route
		distance = 0;
		duration = 0;
		NodeList legs = doc.getElementsByTagName("leg");
		for (int i = 0; i < legs.getLength(); i++) {
			Element leg = (Element) legs.item(i);
			distance += Float.parseFloat(getText(getChild(getChild(leg, "distance"), "value")));
			duration += Float.parseFloat(getText(getChild(getChild(leg, "duration"), "value")));
		}

		return doc;
	}

	/**
	 * The points of every step's polyline, in order.
	 */
	public ArrayList<LatLng> getDirection(Document doc) {
		ArrayList<LatLng> listGeopoints = new ArrayList<LatLng>();
		NodeList steps = doc.getElementsByTagName("step");
		for (int i = 0; i < steps.getLength(); i++) {
			Element polyline = getChild((Element) steps.item(i), "polyline");
			listGeopoints.addAll(decodePoly(getText(getChild(polyline, "points"))));
		}
		return listGeopoints;
	}

	/**
	 * The first leg's start address.
	 */
	public String getStartAddress(Document doc) {
		NodeList nl = doc.getElementsByTagName("start_address");
		return nl.item(0).getTextContent();
	}

	/**
	 * The last leg's end address.
	 */
	public String getEndAddress(Document doc) {
		NodeList nl = doc.getElementsByTagName("end_address");
		return nl.item(nl.getLength() - 1).getTextContent();
	}

	/**
	 * Meters.
	 */
	public float getDistance() {
		return distance;
	}

	/**
	 * Seconds.
	 */
	public float getDuration() {
		return duration;
	}

	/**
	 * The first child element of parent with this name; only direct children count, so a leg's
	 * distance is not confused with its steps'.
	 */
	private Element getChild(Element parent, String name) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(name)) {
				return (Element) n;
			}
		}
		return null;
	}

	private String getText(Element e) {
		return e.getTextContent().trim();
	}

	/**
	 * Decodes an encoded polyline: each value is the difference from the previous one in 1e-5
	 * degrees, zigzag-signed and written as 5-bit chunks plus 63, low chunk first, with 0x20 set
	 * on every chunk but the last. Latitude and longitude alternate.
	 */
	private ArrayList<LatLng> decodePoly(String encoded) {
		ArrayList<LatLng> poly = new ArrayList<LatLng>();
		int index = 0;
		int lat = 0, lng = 0;
		while (index < encoded.length()) {
			int[] delta = new int[2];
			for (int k = 0; k < 2; k++) {
				int value = 0;
				int shift = 0;
				int chunk;
				do {
					chunk = encoded.charAt(index++) - 63;
					value |= (chunk & 0x1f) << shift;
					shift += 5;
				} while (chunk >= 0x20);
				delta[k] = ((value & 1) != 0) ? ~(value >> 1) : (value >> 1);
			}
			lat += delta[0];
			lng += delta[1];
			poly.add(new LatLng(lat / 1E5, lng / 1E5));
		}
		return poly;
	}
}
