/*
 * Stand-in for the line chart view used by this app (com.echo.holographlibrary), written from the
 * app's calls: it holds the Line objects it is given (the same objects, so points added later show
 * on the next update), takes its Y range from their points unless a range was set, draws them
 * plainly on a Canvas with the title, labels and horizontal lines the app sets, and reports a tap
 * on a point as (line index, point index).
 */
package com.echo.holographlibrary;

import java.util.ArrayList;
import java.util.Locale;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

public class LineGraph extends ChartView {

	public interface OnPointClickedListener {
		void onClick(int lineIndex, int pointIndex);
	}

	private static final int AVG_COLOR = Color.GRAY;
	private static final int LIMIT_COLOR = Color.rgb(204, 0, 0);
	private static final int IDEAL_COLOR = Color.rgb(0, 153, 0);

	private final ArrayList<Line> lines = new ArrayList<Line>();
	private String maxStr = "";
	private String avgStr = "";
	private String dateString = "";
	private float minValue = Float.NaN;
	private float idealValue = Float.NaN;
	private boolean formatted = false;
	private boolean toggled = false;
	private float rangeMinY;
	private float rangeMaxY;
	private boolean isMaxYUserSet = false;
	private int lineToFill = -1;
	private float drawLine = Float.NaN;
	private boolean avgLineDisabled = false;
	private OnPointClickedListener listener;

	// plot area and ranges of the last layout, used by drawing and by hit-testing
	private float left, top, right, bottom, minX, maxX, minY, maxY;

	public LineGraph(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMaxStr(String maxStr) {
		this.maxStr = maxStr;
	}

	public void setAvgStr(String avgStr) {
		this.avgStr = avgStr;
	}

	/** Shown under the max label. */
	public void setDateString(String dateString) {
		this.dateString = dateString;
	}

	/** A limit line at this Y. */
	public void setMinValue(float minValue) {
		this.minValue = minValue;
	}

	/** The ideal line at this Y. */
	public void setIdealValue(int idealValue) {
		this.idealValue = idealValue;
	}

	/** Labels show one decimal instead of whole numbers. */
	public void setFormatter() {
		formatted = true;
	}

	/** Swaps the colours of the limit and ideal lines. */
	public void toggleColor() {
		toggled = !toggled;
	}

	public void setRangeY(float min, float max) {
		rangeMinY = min;
		rangeMaxY = max;
		isMaxYUserSet = true;
	}

	/** The next getMinY/getMaxY and drawing take the range from the points again. */
	public void resetisMaxYUserSet() {
		isMaxYUserSet = false;
	}

	public float getMinY() {
		if (isMaxYUserSet)
			return rangeMinY;
		float min = Float.MAX_VALUE;
		for (Line l : lines)
			for (LinePoint p : l.getPoints())
				min = Math.min(min, p.getY());
		return min == Float.MAX_VALUE ? 0 : min;
	}

	public float getMaxY() {
		if (isMaxYUserSet)
			return rangeMaxY;
		float max = -Float.MAX_VALUE;
		for (Line l : lines)
			for (LinePoint p : l.getPoints())
				max = Math.max(max, p.getY());
		return max == -Float.MAX_VALUE ? 0 : max;
	}

	/** The area under this line is filled; an index with no line fills nothing. */
	public void setLineToFill(int index) {
		lineToFill = index;
		postInvalidate();
	}

	/** The average line at this Y; it is drawn only when inside the Y range. */
	public void setDrawLine(float value) {
		drawLine = value;
	}

	public void setDisableAvgLine() {
		avgLineDisabled = true;
	}

	public void addLine(Line line) {
		lines.add(line);
		postInvalidate();
	}

	public void removeAllLines() {
		lines.clear();
		postInvalidate();
	}

	public void update() {
		postInvalidate();
	}

	public void setOnPointClickedListener(OnPointClickedListener listener) {
		this.listener = listener;
	}

	private String format(float v) {
		return String.format(Locale.US, formatted ? "%.1f" : "%.0f", v);
	}

	private float px(float x) {
		return left + (x - minX) / (maxX - minX) * (right - left);
	}

	private float py(float y) {
		return bottom - (y - minY) / (maxY - minY) * (bottom - top);
	}

	private void layout() {
		float textSize = 12 * density * scaledSize;
		float pad = 8 * density;
		left = pad;
		right = getWidth() - pad;
		top = pad + (title != null && title.length() > 0 ? textSize * 1.5f : 0);
		bottom = getHeight() - pad;
		minX = Float.MAX_VALUE;
		maxX = -Float.MAX_VALUE;
		for (Line l : lines)
			for (LinePoint p : l.getPoints()) {
				minX = Math.min(minX, p.getX());
				maxX = Math.max(maxX, p.getX());
			}
		if (minX == Float.MAX_VALUE) {
			minX = 0;
			maxX = 1;
		}
		if (maxX <= minX)
			maxX = minX + 1;
		minY = getMinY();
		maxY = getMaxY();
		if (maxY <= minY)
			maxY = minY + 1;
	}

	private void drawHorizontal(Canvas canvas, float y, int color, String label) {
		if (!(y >= minY && y <= maxY))
			return;
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(density);
		paint.setColor(color);
		canvas.drawLine(left, py(y), right, py(y), paint);
		if (label != null) {
			paint.setStyle(Paint.Style.FILL);
			canvas.drawText(label, left, py(y) - 2 * density, paint);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		layout();
		float textSize = 12 * density * scaledSize;
		paint.setTextSize(textSize);

		if (title != null && title.length() > 0) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(TEXT_COLOR);
			paint.setTextAlign(Paint.Align.CENTER);
			canvas.drawText(title, getWidth() / 2f, top - textSize * 0.4f, paint);
			paint.setTextAlign(Paint.Align.LEFT);
		}

		// bottom axis
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(density);
		paint.setColor(Color.LTGRAY);
		canvas.drawLine(left, bottom, right, bottom, paint);

		drawHorizontal(canvas, minValue, toggled ? IDEAL_COLOR : LIMIT_COLOR, null);
		drawHorizontal(canvas, idealValue, toggled ? LIMIT_COLOR : IDEAL_COLOR, null);
		if (!avgLineDisabled)
			drawHorizontal(canvas, drawLine, AVG_COLOR, avgStr + " " + format(drawLine));

		for (int i = 0; i < lines.size(); i++) {
			Line line = lines.get(i);
			ArrayList<LinePoint> points = line.getPoints();
			if (points.isEmpty())
				continue;
			Path path = new Path();
			for (int j = 0; j < points.size(); j++) {
				LinePoint p = points.get(j);
				if (j == 0)
					path.moveTo(px(p.getX()), py(p.getY()));
				else
					path.lineTo(px(p.getX()), py(p.getY()));
			}
			if (i == lineToFill) {
				Path fill = new Path(path);
				fill.lineTo(px(points.get(points.size() - 1).getX()), bottom);
				fill.lineTo(px(points.get(0).getX()), bottom);
				fill.close();
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(line.getColor());
				paint.setAlpha(60);
				canvas.drawPath(fill, paint);
			}
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(2 * density);
			paint.setColor(line.getColor());
			canvas.drawPath(path, paint);

			paint.setStyle(Paint.Style.FILL);
			if (line.isShowingPoints())
				for (LinePoint p : points)
					canvas.drawCircle(px(p.getX()), py(p.getY()), 3 * density, paint);
			if (line.isShowingLast()) {
				LinePoint p = points.get(points.size() - 1);
				canvas.drawCircle(px(p.getX()), py(p.getY()), 5 * density, paint);
			}
			if (line.isShowingMax()) {
				LinePoint p = line.getMaxPoint();
				float x = px(p.getX());
				float y = py(p.getY());
				canvas.drawCircle(x, y, 5 * density, paint);
				paint.setColor(TEXT_COLOR);
				paint.setTextAlign(x > getWidth() / 2f ? Paint.Align.RIGHT : Paint.Align.LEFT);
				float ty = Math.max(y + textSize * 1.2f, top + textSize);
				canvas.drawText(maxStr + " " + format(p.getY()), x, ty, paint);
				if (dateString != null && dateString.length() > 0)
					canvas.drawText(dateString, x, ty + textSize * 1.2f, paint);
				paint.setTextAlign(Paint.Align.LEFT);
			}
		}
	}

	@Override
	void onTap(float x, float y) {
		layout();
		int lineIndex = -1, pointIndex = -1;
		float best = 24 * density;
		for (int i = 0; i < lines.size(); i++) {
			ArrayList<LinePoint> points = lines.get(i).getPoints();
			for (int j = 0; j < points.size(); j++) {
				float d = (float) Math.hypot(px(points.get(j).getX()) - x, py(points.get(j).getY()) - y);
				if (d <= best) {
					best = d;
					lineIndex = i;
					pointIndex = j;
				}
			}
		}
		if (lineIndex >= 0 && listener != null)
			listener.onClick(lineIndex, pointIndex);
	}
}
