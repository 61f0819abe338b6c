/*
 * Stand-in for the Play services maps polyline used by this app: a line through points on a
 * GoogleMap. The map view that draws it is redrawn on each change.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

import android.view.View;

public final class Polyline {
	private final ArrayList<LatLng> points;
	private final View view;

	public Polyline(PolylineOptions options, View view) {
		this.points = new ArrayList<LatLng>(options.getPoints());
		this.view = view;
	}

	/** Replaces the points with a copy of the list. */
	public void setPoints(List<LatLng> points) {
		this.points.clear();
		this.points.addAll(points);
		view.postInvalidate();
	}

	public List<LatLng> getPoints() {
		return new ArrayList<LatLng>(points);
	}
}
