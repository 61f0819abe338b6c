/*
 * Stand-in for the Play services maps marker used by this app: a position and title on a
 * GoogleMap, whose title shows once showInfoWindow() is called. The map view that draws it is
 * redrawn on each change.
 */
package com.google.android.gms.maps.model;

import android.view.View;

public final class Marker {
	private final LatLng position;
	private final String title;
	private final View view;
	private boolean infoWindowShown = false;
	private boolean visible = true;

	public Marker(MarkerOptions options, View view) {
		this.position = options.getPosition();
		this.title = options.getTitle();
		this.view = view;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public boolean isInfoWindowShown() {
		return infoWindowShown;
	}

	/** False once removed from the map. */
	public boolean isVisible() {
		return visible;
	}

	public void showInfoWindow() {
		// The title stays shown on every marker that asked for it, while Play services shows one
		// info window at a time, so showing another hides this one.
		infoWindowShown = true;
		view.postInvalidate();
	}

	public void remove() {
		visible = false;
		view.postInvalidate();
	}
}
