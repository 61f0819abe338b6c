/*
 * Part of the chart view stand-ins (com.echo.holographlibrary), not a class the app uses: what
 * BarGraph, LineGraph and PieGraph share, written from the app's calls. It keeps the paint, the
 * screen density and the scaled size and title the app sets, and hands a touch that ends (a tap)
 * to the view with where it ended.
 */
package com.echo.holographlibrary;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

abstract class ChartView extends View {

	static final int TEXT_COLOR = Color.DKGRAY;

	final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	final float density;
	float scaledSize = 1f;
	String title = "";

	ChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = context.getResources().getDisplayMetrics().density;
	}

	public void setScaledSize(float scaledSize) {
		this.scaledSize = scaledSize;
		postInvalidate();
	}

	public void setTitle(String title) {
		this.title = title;
		postInvalidate();
	}

	/** A tap that ended at (x, y). */
	abstract void onTap(float x, float y);

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN)
			return true;
		if (event.getAction() != MotionEvent.ACTION_UP)
			return false;
		onTap(event.getX(), event.getY());
		return true;
	}
}
