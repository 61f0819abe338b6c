/*
 * Stand-in for the Play services maps polyline options used by this app: the points of a polyline
 * to add.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {
	private final ArrayList<LatLng> points = new ArrayList<LatLng>();

	public PolylineOptions() {
	}

	public PolylineOptions addAll(Iterable<LatLng> points) {
		for (LatLng p : points)
			this.points.add(p);
		return this;
	}

	public List<LatLng> getPoints() {
		return points;
	}
}
