/*
 * Stand-in for the Play services map view used by this app's layouts: a plain View holding its own
 * GoogleMap, which draws the map's polylines and markers on a plain background, projected into the
 * view from the bounds of what it holds (the camera target or bounds included). There are no map
 * tiles.
 */
package com.google.android.gms.maps;

import java.util.ArrayList;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

public class MapView extends View {
	private static final int BACKGROUND_COLOR = Color.rgb(232, 239, 224);
	private static final int LINE_COLOR = Color.BLUE;
	private static final int MARKER_COLOR = Color.rgb(204, 0, 0);
	private static final int TEXT_COLOR = Color.DKGRAY;

	private final GoogleMap map = new GoogleMap(this);
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float density;

	// projection of the current draw
	private double south, west, scale;
	private float offsetX, offsetY;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = context.getResources().getDisplayMetrics().density;
	}

	public GoogleMap getMap() {
		// This is never null here, while the Play services MapView returns null when the map is
		// not ready, for example when Google Play services is unavailable.
		return map;
	}

	private float x(LatLng p) {
		return offsetX + (float) ((p.longitude - west) * scale);
	}

	/**
	 * Latitude maps linearly to y at the same scale as longitude. The Play services map uses the
	 * Mercator projection, which stretches spacing away from the equator.
	 */
	private float y(LatLng p) {
		return getHeight() - offsetY - (float) ((p.latitude - south) * scale);
	}

	/** One scale for both axes, fitting every point held inside the padding, centred. */
	private void project() {
		ArrayList<LatLng> all = new ArrayList<LatLng>();
		for (Polyline l : map.polylines)
			all.addAll(l.getPoints());
		for (Marker m : map.markers)
			if (m.isVisible())
				all.add(m.getPosition());
		float pad = 16 * density;
		if (map.camera != null && map.camera.target != null)
			all.add(map.camera.target);
		if (map.camera != null && map.camera.bounds != null) {
			all.add(map.camera.bounds.southwest);
			all.add(map.camera.bounds.northeast);
			pad = Math.min(map.camera.padding, Math.min(getWidth(), getHeight()) / 4f);
		}
		double north = -90, east = -180;
		south = 90;
		west = 180;
		for (LatLng p : all) {
			south = Math.min(south, p.latitude);
			north = Math.max(north, p.latitude);
			west = Math.min(west, p.longitude);
			east = Math.max(east, p.longitude);
		}
		float w = getWidth() - 2 * pad, h = getHeight() - 2 * pad;
		double spanLng = Math.max(east - west, 1e-6), spanLat = Math.max(north - south, 1e-6);
		scale = Math.min(w / spanLng, h / spanLat);
		offsetX = pad + (float) (w - (east - west) * scale) / 2;
		offsetY = pad + (float) (h - (north - south) * scale) / 2;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawColor(BACKGROUND_COLOR);
		project();
		paint.setStyle(Paint.Style.STROKE);
		for (Polyline l : map.polylines) {
			Path path = new Path();
			boolean first = true;
			for (LatLng p : l.getPoints()) {
				if (first)
					path.moveTo(x(p), y(p));
				else
					path.lineTo(x(p), y(p));
				first = false;
			}
			paint.setColor(LINE_COLOR);
			paint.setStrokeWidth(3 * density);
			canvas.drawPath(path, paint);
		}
		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(12 * density);
		paint.setTextAlign(Paint.Align.CENTER);
		for (Marker m : map.markers) {
			if (!m.isVisible())
				continue;
			float mx = x(m.getPosition()), my = y(m.getPosition());
			paint.setColor(MARKER_COLOR);
			canvas.drawCircle(mx, my, 6 * density, paint);
			if (m.isInfoWindowShown() && m.getTitle() != null) {
				paint.setColor(TEXT_COLOR);
				canvas.drawText(m.getTitle(), mx, my - 10 * density, paint);
			}
		}
	}
}
