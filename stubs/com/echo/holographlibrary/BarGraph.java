/*
 * Stand-in for the bar chart view used by this app (com.echo.holographlibrary), written from the
 * app's calls: it holds the very list of bars it is given, draws them plainly on a Canvas with
 * their names, values, the goal line and the title, and reports a tap on a bar by its position in
 * that list.
 */
package com.echo.holographlibrary;

import java.util.ArrayList;
import java.util.Locale;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;

public class BarGraph extends ChartView {

	public interface OnBarClickedListener {
		void onClick(int index);
	}

	private static final int GOAL_COLOR = Color.rgb(204, 0, 0);
	private static final int SELECTED_COLOR = Color.rgb(0, 102, 204);

	/** Smaller text for the labels. */
	public boolean drawSmallTxt = false;
	/** Half the bottom padding. */
	public boolean decBottomPadding = false;
	/** The top of the value range is the largest value (or goal) times this. */
	public float maxScale = 1.2f;
	/** Kept for the app; this stand-in changes bar colours only on a tap (allowColorChangeClick). */
	public boolean allowColorChange = true;
	/** A tapped bar takes the selected bar's colour, and the one selected before takes its own. */
	public boolean allowColorChangeClick = true;
	/** Horizontal grid lines. */
	public boolean drawGrid = false;

	private ArrayList<Bar> bars = new ArrayList<Bar>();
	private int indexUnit = -1;
	private int goal = 0;
	private int index = -1;
	private String unit = "";
	private OnBarClickedListener listener;

	// plot area of the last layout, used by drawing and by hit-testing
	private float left, top, right, bottom;

	public BarGraph(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** The unit of the values (0 cal, 1 hrs, 2 dist, 3 steps): hours and distance show a decimal. */
	public void setIndexUnit(int indexUnit) {
		this.indexUnit = indexUnit;
		postInvalidate();
	}

	public void setOnBarClickedListener(OnBarClickedListener listener) {
		this.listener = listener;
	}

	public void removeBars() {
		bars = new ArrayList<Bar>();
		postInvalidate();
	}

	public void setBars(ArrayList<Bar> bars) {
		this.bars = bars;
		postInvalidate();
	}

	public ArrayList<Bar> getBars() {
		return bars;
	}

	/** The goal line; 0 or less draws none. */
	public void setDrawLine(int goal) {
		this.goal = goal;
	}

	/** The selected bar. */
	public void setIndex(int index) {
		this.index = index;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	private String format(float v) {
		return String.format(Locale.US, indexUnit == 1 || indexUnit == 2 ? "%.1f" : "%.0f", v);
	}

	private float textSize() {
		return (drawSmallTxt ? 9 : 12) * density * scaledSize;
	}

	private void layout() {
		float pad = 8 * density;
		left = pad;
		right = getWidth() - pad;
		top = pad + textSize() * 1.5f;
		bottom = getHeight() - (decBottomPadding ? pad / 2 : pad) - textSize() * 1.5f;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		layout();
		float textSize = textSize();
		paint.setTextSize(textSize);
		paint.setTextAlign(Paint.Align.CENTER);

		float max = goal;
		for (Bar b : bars)
			max = Math.max(max, b.getValue());
		max *= maxScale;
		if (max <= 0)
			max = 1;

		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(density);
		paint.setColor(Color.LTGRAY);
		if (drawGrid)
			for (int i = 1; i <= 4; i++) {
				float y = bottom - (bottom - top) * i / 4;
				canvas.drawLine(left, y, right, y, paint);
			}
		canvas.drawLine(left, bottom, right, bottom, paint);

		float slot = bars.isEmpty() ? 0 : (right - left) / bars.size();
		for (int i = 0; i < bars.size(); i++) {
			Bar b = bars.get(i);
			float cx = left + slot * (i + 0.5f);
			float h = Math.max(0, b.getValue()) / max * (bottom - top);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(b.getColor());
			canvas.drawRect(cx - slot * 0.3f, bottom - h, cx + slot * 0.3f, bottom, paint);
			paint.setColor(TEXT_COLOR);
			if (b.getValue() != 0)
				canvas.drawText(format(b.getValue()), cx, bottom - h - textSize * 0.3f, paint);
			paint.setTypeface(i == index ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
			canvas.drawText(b.getName() == null ? "" : b.getName(), cx, bottom + textSize * 1.2f, paint);
			paint.setTypeface(Typeface.DEFAULT);
		}

		if (goal > 0) {
			float y = bottom - goal / max * (bottom - top);
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(GOAL_COLOR);
			canvas.drawLine(left, y, right, y, paint);
			paint.setStyle(Paint.Style.FILL);
			paint.setTextAlign(Paint.Align.RIGHT);
			canvas.drawText(goal + " " + unit, right, y - textSize * 0.3f, paint);
			paint.setTextAlign(Paint.Align.CENTER);
		}

		if (title != null && title.length() > 0) {
			paint.setColor(TEXT_COLOR);
			canvas.drawText(title, getWidth() / 2f, top - textSize * 0.4f, paint);
		}
	}

	@Override
	void onTap(float x, float y) {
		layout();
		if (bars.isEmpty() || x < left || x >= right)
			return;
		int i = (int) ((x - left) / ((right - left) / bars.size()));
		if (allowColorChangeClick && i != index) {
			if (index >= 0 && index < bars.size()) {
				int color = bars.get(index).getColor();
				bars.get(index).setColor(bars.get(i).getColor());
				bars.get(i).setColor(color);
			} else {
				bars.get(i).setColor(SELECTED_COLOR);
			}
			index = i;
			postInvalidate();
		}
		if (listener != null)
			listener.onClick(i);
	}
}
