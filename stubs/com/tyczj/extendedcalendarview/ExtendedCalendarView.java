/*
 * Stand-in for the month calendar view used by this app (com.tyczj.extendedcalendarview), written
 * from the app's calls: a plain View that draws one month (a header with previous/next arrows,
 * the weekday names and a 6x7 day grid), asks the refresh listener for the marks of the month
 * shown (year, 0-based month) on init, on each month change and on refreshCalendar, draws the
 * marks given by populateEvent as coloured dots on their local day, and reports a tap on a day of
 * the month with a Day.
 */
package com.tyczj.extendedcalendarview;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TreeSet;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

public class ExtendedCalendarView extends View {

	public interface OnDayClickListener {
		void onDayClicked(AdapterView<?> adapter, View view, int position, long id, Day day);
	}

	public interface refreshListener {
		void refreshClicked(int year, int month);
	}

	/** Dot colour per marker code (code modulo the length). */
	private static final int[] MARKER_COLORS = { Color.GRAY, Color.rgb(0, 102, 204),
			Color.rgb(153, 51, 204), Color.rgb(0, 153, 0), Color.rgb(255, 136, 0),
			Color.rgb(204, 0, 0) };
	private static final int TEXT_COLOR = Color.DKGRAY;
	private static final int TODAY_COLOR = Color.rgb(220, 235, 250);
	private static final int ROWS = 6;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float density;
	private final Calendar shown = Calendar.getInstance();
	/** Marker codes per day of the month (index 1..31). */
	private final ArrayList<TreeSet<Integer>> marks = new ArrayList<TreeSet<Integer>>();
	private int calendarType;
	private refreshListener refreshListener;
	private OnDayClickListener dayClickListener;

	public ExtendedCalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = context.getResources().getDisplayMetrics().density;
		for (int i = 0; i <= 31; i++)
			marks.add(new TreeSet<Integer>());
		shown.set(Calendar.DAY_OF_MONTH, 1);
	}

	/** Kept only; this stand-in draws every type the same way. */
	public void setCalendarType(int calendarType) {
		this.calendarType = calendarType;
	}

	public void setRefreshListener(refreshListener listener) {
		refreshListener = listener;
	}

	public void setOnDayClickListener(OnDayClickListener listener) {
		dayClickListener = listener;
	}

	/** Shows the current month and asks the listener for its marks. */
	public void init() {
		shown.setTimeInMillis(System.currentTimeMillis());
		shown.set(Calendar.DAY_OF_MONTH, 1);
		refreshCalendar();
	}

	/** Clears the marks and asks the listener for those of the month shown again. */
	public void refreshCalendar() {
		for (TreeSet<Integer> m : marks)
			m.clear();
		if (refreshListener != null)
			refreshListener.refreshClicked(shown.get(Calendar.YEAR), shown.get(Calendar.MONTH));
		postInvalidate();
	}

	/** Marks the local day of epochMillis, when it lies in the month shown. */
	public void populateEvent(long epochMillis, int marker) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(epochMillis);
		if (c.get(Calendar.YEAR) == shown.get(Calendar.YEAR) && c.get(Calendar.MONTH) == shown.get(Calendar.MONTH))
			marks.get(c.get(Calendar.DAY_OF_MONTH)).add(marker);
		postInvalidate();
	}

	private void moveMonth(int amount) {
		shown.add(Calendar.MONTH, amount);
		refreshCalendar();
	}

	/** Grid cells before day 1 of the month shown (the weeks start on Sunday). */
	private int offset() {
		return shown.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
	}

	private float rowHeight() {
		return getHeight() / (ROWS + 2f);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cellW = getWidth() / 7f, rowH = rowHeight();
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(Math.min(rowH * 0.4f, 16 * density));
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(TEXT_COLOR);
		float base = rowH * 0.6f;
		canvas.drawText("<", cellW / 2, base, paint);
		canvas.drawText(">", getWidth() - cellW / 2, base, paint);
		canvas.drawText(new SimpleDateFormat("MMMM yyyy").format(shown.getTime()), getWidth() / 2f, base, paint);
		String[] names = new DateFormatSymbols().getShortWeekdays();
		for (int col = 0; col < 7; col++)
			canvas.drawText(names[Calendar.SUNDAY + col], cellW * (col + 0.5f), rowH + base, paint);

		Calendar today = Calendar.getInstance();
		boolean thisMonth = today.get(Calendar.YEAR) == shown.get(Calendar.YEAR)
				&& today.get(Calendar.MONTH) == shown.get(Calendar.MONTH);
		int days = shown.getActualMaximum(Calendar.DAY_OF_MONTH);
		float dot = Math.min(rowH, cellW) * 0.08f;
		for (int d = 1; d <= days; d++) {
			int cell = offset() + d - 1;
			float x = cellW * (cell % 7), y = rowH * (2 + cell / 7);
			if (thisMonth && d == today.get(Calendar.DAY_OF_MONTH)) {
				paint.setColor(TODAY_COLOR);
				canvas.drawRect(x, y, x + cellW, y + rowH, paint);
			}
			paint.setColor(TEXT_COLOR);
			canvas.drawText(String.valueOf(d), x + cellW / 2, y + rowH * 0.5f, paint);
			TreeSet<Integer> m = marks.get(d);
			float dx = x + cellW / 2 - (m.size() - 1) * dot * 1.5f;
			for (int marker : m) {
				paint.setColor(MARKER_COLORS[Math.abs(marker) % MARKER_COLORS.length]);
				canvas.drawCircle(dx, y + rowH * 0.8f, dot, paint);
				dx += dot * 3;
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN)
			return true;
		if (event.getAction() != MotionEvent.ACTION_UP)
			return false;
		float cellW = getWidth() / 7f, rowH = rowHeight();
		int row = (int) (event.getY() / rowH), col = (int) (event.getX() / cellW);
		if (col < 0 || col > 6)
			return true;
		if (row == 0) {
			if (col == 0)
				moveMonth(-1);
			else if (col == 6)
				moveMonth(1);
		} else if (row >= 2 && row < 2 + ROWS) {
			int position = (row - 2) * 7 + col;
			int d = position - offset() + 1;
			// The adapter argument is always null here, and position and id are both the grid cell
			// index, whereas the library reports a tap through its day grid's AdapterView and
			// passes that view as the adapter.
			if (d >= 1 && d <= shown.getActualMaximum(Calendar.DAY_OF_MONTH) && dayClickListener != null)
				dayClickListener.onDayClicked(null, this, position, position,
						new Day(shown.get(Calendar.YEAR), shown.get(Calendar.MONTH), d));
		}
		return true;
	}
}
