/*
 * Stand-in for the Play services map used by this app: it keeps the markers, polylines and camera
 * the app gives it, and the MapView that owns it draws them.
 */
package com.google.android.gms.maps;

import java.util.ArrayList;
import java.util.Iterator;

import android.view.View;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

public final class GoogleMap {
	final ArrayList<Marker> markers = new ArrayList<Marker>();
	final ArrayList<Polyline> polylines = new ArrayList<Polyline>();
	CameraUpdate camera;
	private final View view;

	GoogleMap(View view) {
		this.view = view;
	}

	/** Markers removed before are dropped here. */
	public Marker addMarker(MarkerOptions options) {
		for (Iterator<Marker> it = markers.iterator(); it.hasNext();)
			if (!it.next().isVisible())
				it.remove();
		Marker marker = new Marker(options, view);
		markers.add(marker);
		view.postInvalidate();
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(options, view);
		polylines.add(polyline);
		view.postInvalidate();
		return polyline;
	}

	/** Removes every marker and polyline. */
	public void clear() {
		markers.clear();
		polylines.clear();
		view.postInvalidate();
	}

	public void moveCamera(CameraUpdate update) {
		// Only the latest update is kept, and MapView ignores its zoom, fitting the target with
		// every marker and line. Play services shows the target at that zoom.
		camera = update;
		view.postInvalidate();
	}
}
