/*
 * Stand-in for the chart library's bar class used by this app (com.echo.holographlibrary): the
 * name, value and colour of one BarGraph bar, kept as given.
 */
package com.echo.holographlibrary;

import android.graphics.Color;

public class Bar {
	private String name = "";
	private float value;
	private int color = Color.GRAY;

	public Bar() {
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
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

	int getColor() {
		return color;
	}
}
