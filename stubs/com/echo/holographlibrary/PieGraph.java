/*
 * Stand-in for the pie chart view used by this app (com.echo.holographlibrary), written from the
 * app's calls: it keeps the slices in the order they are added, draws them plainly as a ring on a
 * Canvas with the day, title and unit texts in the middle, and reports a tap on a slice by its
 * position in that order.
 */
package com.echo.holographlibrary;

import java.util.ArrayList;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

public class PieGraph extends ChartView {

	public interface OnSliceClickedListener {
		void onClick(int index);
	}

	private static final int EMPTY_COLOR = Color.rgb(230, 230, 230);

	private final ArrayList<PieSlice> slices = new ArrayList<PieSlice>();
	private String day = "";
	private String progress = "";
	private int colorCode = TEXT_COLOR;
	private OnSliceClickedListener listener;

	public PieGraph(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnSliceClickedListener(OnSliceClickedListener listener) {
		this.listener = listener;
	}

	public void removeSlices() {
		slices.clear();
		postInvalidate();
	}

	public void addSlice(PieSlice slice) {
		slices.add(slice);
		postInvalidate();
	}

	public PieSlice getSlice(int index) {
		return slices.get(index);
	}

	/** Small text above the title. */
	public void setDay(String day) {
		this.day = day;
		postInvalidate();
	}

	/** Small text below the title. */
	public void setProgress(String progress) {
		this.progress = progress;
		postInvalidate();
	}

	/** The colour of the title, the large text in the middle. */
	public void setColorCode(int colorCode) {
		this.colorCode = colorCode;
		postInvalidate();
	}

	private float total() {
		float total = 0;
		for (PieSlice s : slices)
			total += Math.max(0, s.getValue());
		return total;
	}

	private float radius() {
		return Math.min(getWidth(), getHeight()) / 2f - 4 * density;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cx = getWidth() / 2f, cy = getHeight() / 2f, r = radius();
		float ring = r * 0.3f;
		RectF oval = new RectF(cx - r + ring / 2, cy - r + ring / 2, cx + r - ring / 2, cy + r - ring / 2);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(ring);
		float total = total();
		if (total <= 0) {
			paint.setColor(EMPTY_COLOR);
			canvas.drawOval(oval, paint);
		} else {
			float start = -90;
			for (PieSlice s : slices) {
				float sweep = Math.max(0, s.getValue()) / total * 360;
				paint.setColor(s.getColor());
				canvas.drawArc(oval, start, sweep, false, paint);
				start += sweep;
			}
		}

		float textSize = 12 * density * scaledSize;
		paint.setStyle(Paint.Style.FILL);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setColor(TEXT_COLOR);
		paint.setTextSize(textSize);
		canvas.drawText(day == null ? "" : day, cx, cy - textSize * 1.4f, paint);
		canvas.drawText(progress == null ? "" : progress, cx, cy + textSize * 1.8f, paint);
		paint.setColor(colorCode);
		paint.setTextSize(textSize * 2);
		canvas.drawText(title == null ? "" : title, cx, cy + textSize * 0.7f, paint);
	}

	@Override
	void onTap(float x, float y) {
		float dx = x - getWidth() / 2f, dy = y - getHeight() / 2f;
		float total = total();
		if (total <= 0 || Math.hypot(dx, dy) > radius())
			return;
		// clockwise from the top, as drawn
		double angle = (Math.toDegrees(Math.atan2(dy, dx)) + 90 + 360) % 360;
		float start = 0;
		for (int i = 0; i < slices.size(); i++) {
			float sweep = Math.max(0, slices.get(i).getValue()) / total * 360;
			if (sweep > 0 && angle >= start && angle < start + sweep) {
				if (listener != null)
					listener.onClick(i);
				break;
			}
			start += sweep;
		}
	}
}
