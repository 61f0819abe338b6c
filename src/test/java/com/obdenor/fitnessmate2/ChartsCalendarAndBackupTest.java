/*
 * Robolectric tests that run MainActivity end to end: they store rows through WorkoutItemDBUtil,
 * WorkoutDBUtil and LocationDBUtil, open a tab or the backup dialog, tap views at computed
 * coordinates, and check the charts, the activity list, toasts and stopped services. Work posted
 * to the main looper runs only when idle() drains it. Backup and restore finish on another thread,
 * so waitForToast polls both the toast and the looper for up to 20 seconds. tearDown puts back
 * Config.currentControlButton, a static that would otherwise carry over to the next test.
 */
package com.obdenor.fitnessmate2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.echo.holographlibrary.BarGraph;
import com.echo.holographlibrary.PieGraph;
import com.tyczj.extendedcalendarview.ExtendedCalendarView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

/**
 * The app's own screens running on the stand-ins of stubs/: the summary charts, the calendar of
 * the activity tab and the Drive backup.
 */
@RunWith(RobolectricTestRunner.class)
public class ChartsCalendarAndBackupTest {

	/**
	 * Matches the fitnessIdx the app uses for walk rows.
	 */
	private static final int WALK = 7;
	/** Position of walk among the summary pie's slices (Config.ACTIVITY_ORDER). */
	private static final int WALK_SLICE = 3;

	@After
	public void tearDown() {
		// Static state outlives the activity, so each test starts from calories.
		Config.currentControlButton = 0;
	}

	/** Noon of the day the given number of days from today, in seconds. */
	private static long noon(int days) {
		Calendar c = Calendar.getInstance();
		// Days are added before the hour is set, so month and year changes are handled by
		// Calendar.
		c.add(Calendar.DATE, days);
		c.set(Calendar.HOUR_OF_DAY, 12);
		c.set(Calendar.MINUTE, 0);
		// Seconds, matching the startTime column.
		return c.getTimeInMillis() / 1000;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void tap(View view, float x, float y) {
		// Both events share one down time, with the up 50 ms later, so the view sees a single tap.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	private static MainActivity startMain() {
		// setup() runs create, start and resume.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		return main;
	}

	private static View tab(MainActivity main, int position) {
		main.getActionBar().setSelectedNavigationItem(position);
		idle();
		// The tag FragmentPagerAdapter gives each page's fragment.
		Fragment fragment = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
		return fragment.getView();
	}

	@Test
	public void weeklyBarTapShowsThatDayInThePie() {
		Config.currentControlButton = 0; // calories
		// DAY_OF_WEEK is 1 for Sunday, so today is 0 on Sunday and 6 on Saturday.
		int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
		// another day of this week: the day before, or on Sunday an empty Monday (no future rows,
		// since the tab opens on the latest day with data)
		int other = today == 0 ? 1 : today - 1;
		WorkoutItemDBUtil items = new WorkoutItemDBUtil(RuntimeEnvironment.getApplication());
		// The sixth argument, 45, is the value the calorie pie shows for walk.
		items.insertTuple(WALK, noon(0), 1800, 3000, 2100, 45, "");
		if (other < today)
			items.insertTuple(WALK, noon(-1), 3600, 9000, 6300, 123, "");

		View summary = tab(startMain(), 0);
		PieGraph pie = (PieGraph) summary.findViewById(R.id.graph);
		BarGraph bars = (BarGraph) summary.findViewById(R.id.graph2);
		assertEquals(45f, pie.getSlice(WALK_SLICE).getValue(), 0.01f);

		// seven bars across the graph, Sunday first
		tap(bars, bars.getWidth() / 7f * (other + 0.5f), bars.getHeight() / 2f);
		// Yesterday's calories when it had a row, otherwise the empty Monday.
		assertEquals(other < today ? 123f : 0f, pie.getSlice(WALK_SLICE).getValue(), 0.01f);
	}

	@Test
	public void calendarPickShowsThatDayInTheActivityList() {
		WorkoutItemDBUtil items = new WorkoutItemDBUtil(RuntimeEnvironment.getApplication());
		items.insertTuple(WALK, noon(-1), 3600, 4321, 3000, 150, "");
		// Today's walk, whose count 100 the list shows before any pick.
		items.insertTuple(WALK, System.currentTimeMillis() / 1000, 600, 100, 70, 5, "");

		View activityTab = tab(startMain(), 1);
		ListView list = (ListView) activityTab.findViewById(R.id.listView1);
		// Field 7 of the walk row is its count.
		assertEquals("100", walkRow(list)[7]);

		Button day = (Button) activityTab.findViewById(R.id.floating_button);
		day.performClick();
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ExtendedCalendarView calendar = (ExtendedCalendarView) dialog.findViewById(R.id.calendar);
		// Eight rows of equal height: the header, the weekday names and six weeks.
		float cellW = calendar.getWidth() / 7f, rowH = calendar.getHeight() / 8f;
		assertTrue(cellW > 0 && rowH > 0);

		// yesterday's cell of the 7x6 month grid under the header and the weekday names
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DATE, -1);
		if (yesterday.get(Calendar.MONTH) != Calendar.getInstance().get(Calendar.MONTH))
			tap(calendar, cellW / 2, rowH / 2); // previous month
		Calendar first = (Calendar) yesterday.clone();
		first.set(Calendar.DAY_OF_MONTH, 1);
		// The weekday offset of the 1st plus the day minus one; for example a month starting on
		// Tuesday, offset 2, and yesterday the 10th give cell 11, column 4 of the second week,
		// tapped at y = rowH * 3.5.
		int cell = first.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY + yesterday.get(Calendar.DAY_OF_MONTH) - 1;
		tap(calendar, cellW * (cell % 7 + 0.5f), rowH * (2 + cell / 7 + 0.5f));

		// Picking a day closes the calendar.
		assertFalse(dialog.isShowing());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.yesterday), day.getText().toString());
		String[] walk = walkRow(list);
		// One walk yesterday, with the count 4321 in field 7.
		assertEquals("1", walk[2]);
		assertEquals("4321", walk[7]);
	}

	/** The activity list's walk row: id;name;sets;date;start;time;score;speed;cal;extra. */
	private static String[] walkRow(ListView list) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object row = list.getAdapter().getItem(i);
			// Rows are ';' strings whose first field is the activity index, so "7;" marks walk.
			if (row instanceof String && ((String) row).startsWith(WALK + ";"))
				return ((String) row).split(";");
		}
		throw new AssertionError("no walk row");
	}

	@Test
	public void backupThenRestoreBringsTheDatabasesBack() throws Exception {
		WorkoutItemDBUtil items = new WorkoutItemDBUtil(RuntimeEnvironment.getApplication());
		WorkoutDBUtil workouts = new WorkoutDBUtil(RuntimeEnvironment.getApplication());
		LocationDBUtil locations = new LocationDBUtil(RuntimeEnvironment.getApplication());
		long now = System.currentTimeMillis() / 1000;
		// The fourth argument, 1234, is the count that getTodaySum(WALK, 2) and getTotalRep read
		// back.
		long itemId = items.insertTuple(WALK, now, 600, 1234, 800, 40, "");
		workouts.appendTuple(itemId, WALK, 600, 1234, 800, now);
		// 37.5 and 127.25 are exact in float, so the check below can use delta 0.
		long fixId = locations.insertTuple(now, 37.5f, 127.25f, 0, 10, 0);

		MainActivity main = startMain();
		AlertDialog dialog = backUp(main);

		// everything changes after the backup
		items.deleteAllTuples();
		workouts.deleteAllTuples();
		locations.deleteAllTuples();
		// Confirms the wipe before the restore.
		assertEquals(0, (int) items.getTodaySum(WALK, 2));

		// The second button of the still open dialog starts the restore.
		dialog.findViewById(R.id.button2).performClick();
		waitForToast(main.getString(R.string.restore_completed));

		assertEquals(1234, (int) items.getTodaySum(WALK, 2));
		assertEquals(1234, workouts.getTuple(WALK).getTotalRep());
		assertEquals(37.5, locations.getLatLng(new String[] { Long.toString(fixId) }, false)[0], 0);
		// the service is stopped and started once, so that it opens its rows from the restored data
		assertEquals(SensorListenerService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
		// A second null shows the service was stopped only once.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
	}

	@Test
	public void aBackupThatCannotBeSavedSaysSo() throws Exception {
		MainActivity main = startMain();
		// the app folder cannot be made: a plain file stands in its place
		assertTrue(new File(main.getFilesDir(), "drive-appfolder").createNewFile());
		assertTrue(shadowOf(main).clickMenuItem(R.id.action_backup));
		idle();
		// The first button starts the backup.
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.button1).performClick();
		waitForToast(main.getString(R.string.backup_failed));
	}

	@Test
	public void aRestoreWithoutWorkoutDbStillRestoresTheOtherDatabases() throws Exception {
		WorkoutItemDBUtil items = new WorkoutItemDBUtil(RuntimeEnvironment.getApplication());
		items.insertTuple(WALK, noon(0), 600, 1234, 800, 40, "");
		MainActivity main = startMain();
		AlertDialog dialog = backUp(main);

		// Workout.db leaves the backup, and the walk leaves the phone
		for (File f : new File(main.getFilesDir(), "drive-appfolder").listFiles())
			if (f.getName().endsWith(".properties") && new String(Files.readAllBytes(f.toPath())).contains("title=Workout.db"))
				assertTrue(f.delete());
		items.deleteAllTuples();

		dialog.findViewById(R.id.button2).performClick();
		waitForToast(main.getString(R.string.restore_completed));
		// The walk comes back even though Workout.db was missing.
		assertEquals(1234, (int) items.getTodaySum(WALK, 2));
	}

	@Test
	public void aRestoreWithNoBackupRestoresNothing() throws Exception {
		WorkoutItemDBUtil items = new WorkoutItemDBUtil(RuntimeEnvironment.getApplication());
		items.insertTuple(WALK, noon(0), 600, 1234, 800, 40, "");
		MainActivity main = startMain();
		assertTrue(shadowOf(main).clickMenuItem(R.id.action_backup));
		idle();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.button2).performClick();

		// the wait dialog closes with no toast, the screens are not reloaded and the walk stays
		Dialog waitDialog = ShadowDialog.getLatestDialog();
		long deadline = System.currentTimeMillis() + 20000;
		while (waitDialog.isShowing()) {
			assertTrue("the wait dialog stays open", System.currentTimeMillis() < deadline);
			Thread.sleep(10);
			idle();
		}
		// No toast of any kind, not only none of success.
		assertNull(ShadowToast.getTextOfLatestToast());
		// No stopped service means the screens were not reloaded.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
		assertEquals(1234, (int) items.getTodaySum(WALK, 2));
	}

	/** Backs the databases up from the menu's dialog, which stays open for a restore. */
	private static AlertDialog backUp(MainActivity main) throws InterruptedException {
		assertTrue(shadowOf(main).clickMenuItem(R.id.action_backup));
		idle();
		// The same dialog is returned so callers can press restore on it.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.findViewById(R.id.button1).performClick();
		waitForToast(main.getString(R.string.backup_completed));
		return dialog;
	}

	/** The copies run on a worker thread that reports back with a toast on the main thread. */
	private static void waitForToast(String text) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 20000;
		// Each round drains the looper so the worker's posted toast can show.
		while (!text.equals(ShadowToast.getTextOfLatestToast())) {
			assertTrue("no toast \"" + text + "\"", System.currentTimeMillis() < deadline);
			Thread.sleep(10);
			idle();
		}
	}
}
