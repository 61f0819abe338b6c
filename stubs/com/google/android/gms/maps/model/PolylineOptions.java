/*
 * Stand-in for the Play services maps polyline options used by this app: the points, colour and
 * width of a polyline to add.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

import android.graphics.Color;

public final class PolylineOptions {
	private final ArrayList<LatLng> points = new ArrayList<LatLng>();
	private int color = Color.BLUE;
	private float width = 4;

	public PolylineOptions() {
	}

	public PolylineOptions addAll(Iterable<LatLng> points) {
		for (LatLng p : points)
			this.points.add(p);
		return this;
	}

	public PolylineOptions color(int color) {
		this.color = color;
		return this;
	}

	/** In pixels. */
	public PolylineOptions width(float width) {
		this.width = width;
		return this;
	}

	public List<LatLng> getPoints() {
		return points;
	}

	public int getColor() {
		return color;
	}

	public float getWidth() {
		return width;
	}
}
