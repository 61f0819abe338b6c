/*
 * Stand-in for the chart library's point class used by this app (com.echo.holographlibrary):
 * one X/Y pair of a Line, keeping the values it is given.
 */
package com.echo.holographlibrary;

public class LinePoint {
	private float x;
	private float y;

	public LinePoint() {
	}

	public void setX(float x) {
		this.x = x;
	}

	public void setY(float y) {
		this.y = y;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}
}
