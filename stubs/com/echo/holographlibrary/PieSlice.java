/*
 * Stand-in for the chart library's slice class used by this app (com.echo.holographlibrary): the
 * title, value and colour of one PieGraph slice, kept as given.
 */
package com.echo.holographlibrary;

import android.graphics.Color;

public class PieSlice {
	private String title = "";
	private float value;
	private int color = Color.GRAY;

	public PieSlice() {
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void setValue(float value) {
		this.value = value;
	}

	public float getValue() {
		return value;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public int getColor() {
		return color;
	}
}
