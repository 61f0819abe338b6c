/*
 * Stand-in for the chart library's line class used by this app (com.echo.holographlibrary): the
 * points of one LineGraph line in insertion order, with the figures the app reads back (largest
 * point, mean, size) computed from them, and the drawing options the app sets.
 */
package com.echo.holographlibrary;

import java.util.ArrayList;

import android.graphics.Color;

public class Line {
	private final ArrayList<LinePoint> points = new ArrayList<LinePoint>();
	private int color = Color.BLACK;
	private boolean showingPoints = true;
	private boolean showingLast = false;
	private boolean showingMax = false;

	public Line() {
	}

	public void addPoint(LinePoint point) {
		points.add(point);
	}

	/** Drops the oldest point, so a caller can keep a sliding window. */
	public void removeFirst() {
		points.remove(0);
	}

	/**
	 * The app calls this while its window is still filling. The X extent drawn here always follows
	 * the points held, so there is nothing to fix.
	 */
	public void setMaxCount() {
	}

	public int getSize() {
		return points.size();
	}

	public LinePoint getPoint(int index) {
		return points.get(index);
	}

	/** The point with the largest Y (the first one on a tie), or null for an empty line. */
	public LinePoint getMaxPoint() {
		LinePoint max = null;
		for (LinePoint p : points)
			if (max == null || p.getY() > max.getY())
				max = p;
		return max;
	}

	/**
	 * Mean Y of the data points. Points at a negative X are the baseline that callers seed before
	 * their data (x=-1), so they are left out; 0 when there are no data points.
	 */
	public float getAvgValue() {
		float sum = 0;
		int n = 0;
		for (LinePoint p : points) {
			if (p.getX() < 0)
				continue;
			sum += p.getY();
			n++;
		}
		return n > 0 ? sum / n : 0;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public void setShowingPoints(boolean showingPoints) {
		this.showingPoints = showingPoints;
	}

	public void setShowingLast(boolean showingLast) {
		this.showingLast = showingLast;
	}

	public void setShowingMax(boolean showingMax) {
		this.showingMax = showingMax;
	}

	ArrayList<LinePoint> getPoints() {
		return points;
	}

	int getColor() {
		return color;
	}

	boolean isShowingPoints() {
		return showingPoints;
	}

	boolean isShowingLast() {
		return showingLast;
	}

	boolean isShowingMax() {
		return showingMax;
	}
}
