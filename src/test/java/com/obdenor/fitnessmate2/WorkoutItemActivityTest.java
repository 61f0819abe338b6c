/*
 * Drives WorkoutItemActivity end to end under Robolectric. Each test writes history rows, totals
 * and location rows through the app's DB utils, opens the screen with the intent extras the tabs
 * use, then reads list rows, the pager's graphs, dialogs, toasts and the result intent. Every UI
 * step in the helpers is followed by idling the paused main looper, so posted work has run before
 * anything is checked. Config.isKm and Config.directionsUrl are static, so their values at
 * construction are put back after each test. The route test also points the directions URL at a
 * server started in the test.
 */
package com.obdenor.fitnessmate2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.echo.holographlibrary.Bar;
import com.echo.holographlibrary.BarGraph;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.NumberFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import standin.DirectionsServer;

/**
 * The history screen of one activity, opened as the activity and fitness tabs open it, with its
 * records put in through the app's own database classes.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkoutItemActivityTest {
	/**
	 * Seconds in a day; every stored time here is in epoch seconds.
	 */
	private static final long DAY = 86400;

	private final Context context = RuntimeEnvironment.getApplication();
	private final WorkoutItemDBUtil items = new WorkoutItemDBUtil(context);
	private final WorkoutDBUtil workouts = new WorkoutDBUtil(context);
	private final LocationDBUtil locations = new LocationDBUtil(context);
	/**
	 * Taken once per instance, and JUnit builds a new instance for each test, so all rows of one
	 * test share the same now.
	 */
	private final long now = System.currentTimeMillis() / 1000;

	/**
	 * Captured when the instance is built, before any test changes them, so restoreConfig can put
	 * back what was there.
	 */
	private final boolean isKm = Config.isKm;
	private final String directionsUrl = Config.directionsUrl;

	@After
	public void restoreConfig() {
		Config.isKm = isKm;
		Config.directionsUrl = directionsUrl;
	}

	/** A record stored and counted in the Workout totals, as the app records one. */
	private long record(int id, long startTime, long duration, int count, float dist, String meta, int rep, float totalDist) {
		// The history row is inserted first so that its id can be handed to appendTuple, which
		// keeps it as the totals' last history row.
		long tupleId = items.insertTuple(id, startTime, duration, count, dist, 10, meta);
		workouts.appendTuple(tupleId, id, duration, rep, totalDist, startTime);
		return tupleId;
	}

	private static void idle() {
		// The paused looper holds posted messages until idled; without this, adapters and dialogs
		// would still show the state from before the action.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private WorkoutItemActivity open(int id, int totalSet) {
		Intent intent = new Intent(context, WorkoutItemActivity.class);
		// Both counts get the same number; the test that needs the tab's own intent uses
		// open(Intent) instead.
		intent.putExtra("fitnessIdx", id);
		intent.putExtra("uncheckCount", totalSet);
		intent.putExtra("totalSet", totalSet);
		return open(intent);
	}

	private static WorkoutItemActivity open(Intent intent) {
		// setup runs create, start and resume, and idling then lets work posted during those steps
		// finish.
		WorkoutItemActivity activity = Robolectric.buildActivity(WorkoutItemActivity.class, intent).setup().get();
		idle();
		return activity;
	}

	private static ListView list(Activity activity) {
		return (ListView) activity.findViewById(R.id.listView1);
	}

	private static View row(Activity activity, int position) {
		ListView listView = list(activity);
		// Builds the row view straight from the adapter, so a row can be read even when it is off
		// screen or the list has not been laid out.
		return listView.getAdapter().getView(position, null, listView);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static MyViewPagerAdapter pages(Activity activity) {
		return (MyViewPagerAdapter) ((ViewPager) activity.findViewById(R.id.pager)).getAdapter();
	}

	private static List<Bar> bars(Activity activity, int page) {
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		// Switching without smooth scrolling and then idling makes the pager create the page,
		// which only then can be found by its tag.
		pager.setCurrentItem(page, false);
		idle();
		return ((BarGraph) pager.findViewWithTag("myview_tag" + page).findViewById(R.id.graph1)).getBars();
	}

	private static void tap(View view, float x, float y) {
		long t = SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
		// Down and up at the same point, 50 ms apart, well short of a long press, so the view sees
		// a tap.
		MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0);
		view.dispatchTouchEvent(down);
		view.dispatchTouchEvent(up);
		// Events from obtain come from a pool, so they are recycled once dispatched.
		down.recycle();
		up.recycle();
		idle();
	}

	/** Taps bar i of the six that the route and place pages show. */
	private static void tapBar(Activity activity, int i) {
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		pager.setCurrentItem(0, false);
		idle();
		View graph = pager.findViewWithTag("myview_tag0").findViewById(R.id.graph1);
		// A zero width would mean the graph was never laid out, and the tap would hit nothing.
		assertTrue(graph.getWidth() > 0);
		// Centre of bar i among six equal bars is width × (2i + 1) / 12: bar 0 at 1/12 and bar 5
		// at 11/12 of the width, at mid-height.
		tap(graph, graph.getWidth() * (2 * i + 1) / 12f, graph.getHeight() / 2f);
	}

	private static void clickDialogButton(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		idle();
	}

	private static Intent result(WorkoutItemActivity activity) {
		// The result intent is read after finish, the point at which the tests expect numUpdate
		// and fitnessIdx to be set.
		activity.finish();
		return shadowOf(activity).getResultIntent();
	}

	@Test
	public void opensTheHistoryOfEachKind() {
		// Set explicitly so the pages are built under a known unit; the expected texts go through
		// the same Config helpers.
		Config.isKm = false;
		items.insertTuple(0, now - 2 * DAY, 120, 20, 0, 15, "");
		items.insertTuple(0, now - DAY, 150, 30, 0, 20, "");
		items.insertTuple(7, now - 8 * DAY, 3600, 5000, 3500, 150, "");
		items.insertTuple(7, now - DAY, 5400, 9000, 6300, 250, "");
		items.insertTuple(8, now - 2 * DAY, 0, 0, 0, 0, "80.0");
		items.insertTuple(8, now - DAY, 0, 0, 0, 0, "78.0");
		items.insertTuple(9, now - DAY, 8 * 3600, 0, 8000, 60, "");
		items.insertTuple(13, now - 2 * DAY, 0, 0, 0, 0, "60");
		items.insertTuple(13, now - DAY, 0, 0, 0, 0, "72");
		long start = locations.insertTuple(now - DAY, 37.50f, 127.00f, 0, 0, 0);
		locations.insertTuple(now - DAY + 300, 37.52f, 127.02f, 0, 0, 0);
		long end = locations.insertTuple(now - DAY + 600, 37.55f, 127.05f, 0, 0, 0);
		items.insertTuple(10, now - DAY, 600, 1, 8000, 50, start + "," + end);
		items.insertTuple(11, now - 2 * DAY, 3600, 0, 0, 40, "37.6,127.1,20.0,Park");
		items.insertTuple(11, now - DAY - 7200, 1800, 0, 0, 30, "37.5,127.0,20.0,Main Street 1");
		items.insertTuple(11, now - DAY, 1800, 0, 0, 30, "37.5,127.0,20.0,Main Street 1");

		// a kind counted in reps: reps per set, newest row first with its pace
		WorkoutItemActivity squat = open(0, 0);
		assertEquals(context.getString(R.string.squat), squat.getActionBar().getTitle());
		assertEquals(3, pages(squat).getCount());
		// Chart data is oldest first: 20 and then 30 reps.
		assertArrayEquals(new float[] {20, 30}, pages(squat).getData(), 0);
		assertEquals(2, list(squat).getAdapter().getCount());
		assertEquals("30", text(row(squat, 0), R.id.score));
		// 12 is 30 reps over 150 seconds, that is 2.5 minutes, per minute.
		assertEquals("12", text(row(squat, 0), R.id.speed));
		assertEquals("20", text(row(squat, 1), R.id.score));

		// walk: steps per day, their weekly sums, and the day's steps in the row
		WorkoutItemActivity walk = open(7, 0);
		// The walk rows are 8 days apart, and the weekly page's bars must still add up to both
		// days' steps, 5000 + 9000.
		assertArrayEquals(new float[] {5000, 9000}, pages(walk).getData(), 0);
		float weekly = 0;
		for (Bar bar : bars(walk, 1)) weekly += bar.getValue();
		assertEquals(14000, weekly, 0);
		// The speed field shows the steps formatted in the default locale; the score field shows
		// the distance in the unit on show with one decimal.
		assertEquals(NumberFormat.getNumberInstance().format(9000), text(row(walk, 0), R.id.speed));
		assertEquals(String.format(Locale.US, "%.1f", Config.DistK(6300)), text(row(walk, 0), R.id.score));

		// weight: kg shown in the unit on show, the change to the older record and the BMI
		WorkoutItemActivity weight = open(8, 0);
		// Stored kilograms are converted for the chart, so the expected value goes through the
		// same helper.
		assertEquals(Config.WeightFloat(80f), pages(weight).getData()[0], 0.01);
		assertEquals(Config.WeightString("78.0"), text(row(weight, 0), R.id.duration));
		// 80.0 to 78.0 is a change of 2 kg, expected in the shown unit with one decimal at the end
		// of the score text.
		assertTrue(text(row(weight, 0), R.id.score).endsWith(String.format(Locale.US, "%.1f", Config.WeightFloat(2f))));
		assertEquals(String.format(Locale.US, "%.1f", Config.BMIFloat("78.0")), text(row(weight, 0), R.id.speed));
		float counted = 0;
		for (Bar bar : bars(weight, 2)) counted += bar.getValue();
		// The bars of the third weight page add up to the two stored records.
		assertEquals(2, counted, 0);

		// sleep: hours slept, bedtime and wake-up buckets
		WorkoutItemActivity sleep = open(9, 0);
		// 8 × 3600 seconds of sleep shows as 8 hours.
		assertArrayEquals(new float[] {8}, pages(sleep).getData(), 0);
		assertEquals("< 9pm", bars(sleep, 1).get(0).getName());
		assertEquals("8.0", text(row(sleep, 0), R.id.speed));

		// heart rate: bpm, the change to the older record and its band
		WorkoutItemActivity heart = open(13, 0);
		assertArrayEquals(new float[] {60, 72}, pages(heart).getData(), 0);
		View heartRow = row(heart, 0);
		assertEquals("72", text(heartRow, R.id.score));
		// +12 is 72 − 60, the change from the older reading.
		assertEquals("+12", text(heartRow, R.id.speed));
		assertEquals(context.getString(R.string.normal), text(heartRow, R.id.calorie));

		// transport: one route cluster among six bars, its ends and newest trip in the meta
		WorkoutItemActivity transport = open(10, 0);
		List<Bar> routes = bars(transport, 0);
		// The route page always shows six bars; here only the first holds a route, with one trip.
		assertEquals(6, routes.size());
		assertEquals(1, routes.get(0).getValue(), 0);
		assertEquals(Config.DistKString(8000) + " " + Config.getDistUnit(), routes.get(0).getName());
		// Bar 0's meta is comma text with the start latitude first, the end longitude fourth and
		// the trip's start time fifth, taken from the location rows its history row names.
		String[] meta = pages(transport).getMeta()[0].split(",");
		assertEquals(37.50, Double.parseDouble(meta[0]), 1e-4);
		assertEquals(127.05, Double.parseDouble(meta[3]), 1e-4);
		assertEquals(now - DAY, Long.parseLong(meta[4]));
		// Padded bars carry empty meta.
		assertEquals("", pages(transport).getMeta()[1]);
		assertEquals(String.format(Locale.US, "%.1f", Config.DistK(8000)), text(row(transport, 0), R.id.score));

		// places: visits per place, newest stay first with its address
		WorkoutItemActivity place = open(11, 0);
		List<Bar> places = bars(place, 0);
		// Bars sort by visit count: Main Street 1 with two stays comes before Park with one.
		assertEquals("Main Street 1", places.get(0).getName());
		assertEquals(2, places.get(0).getValue(), 0);
		assertEquals("Park", places.get(1).getName());
		assertEquals(3, list(place).getAdapter().getCount());
		// List rows are newest first, so the older Park stay comes last.
		assertEquals("Main Street 1", text(row(place, 0), R.id.tv1));
		assertEquals("Park", text(row(place, 2), R.id.tv1));
	}

	@Test
	public void heartRateMeasurementGoesToTheHead() {
		// An existing reading of 60 counted in the totals, so the new one's change and the new
		// totals can be checked.
		record(13, now - DAY, 0, 0, 0, "60", 60, 0);
		WorkoutItemActivity activity = open(13, 0);

		// as HeartRateAlertDialog's OK button hands over a finished measurement
		activity.addHeartRate(72);

		// The new reading goes to the head of the list, while the chart data stays oldest first.
		assertEquals(2, list(activity).getAdapter().getCount());
		assertEquals("72", text(row(activity, 0), R.id.score));
		assertEquals("+12", text(row(activity, 0), R.id.speed));
		assertEquals("72", items.getTopNTuples(13).get(0).getMeta());
		WorkoutDBTuple total = workouts.getTuple(13);
		assertEquals(2, total.getTotalWorkout());
		// 132 is 60 + 72, and the max becomes 72.
		assertEquals(132, total.getTotalRep(), 0);
		assertEquals(72, total.getMaxRep(), 0);
		assertArrayEquals(new float[] {60, 72}, pages(activity).getData(), 0);
		// One stored change is reported back as numUpdate.
		assertEquals(1, result(activity).getIntExtra("numUpdate", -1));
	}

	@Test
	public void aCameraThatCannotStartIsReported() {
		// Changing this one parameters object is what the dialog's camera sees once it opens its
		// own.
		Camera camera = Camera.open();
		Camera.Parameters params = camera.getParameters(); // the ones each later open gets
		camera.release();
		params.set("preview-size-values", "1280x720"); // none within the dialog's 1000x1000
		try {
			WorkoutItemActivity heart = open(13, 0);
			assertTrue(shadowOf(heart).clickMenuItem(R.id.action_heartrate));
			// Advances the looper clock a second, so work scheduled after the menu click runs,
			// including the camera start whose failure shows the toast.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			assertEquals(context.getString(R.string.no_camera), ShadowToast.getTextOfLatestToast());
		} finally {
			// Put back in finally so later tests that open the camera find sizes again.
			params.set("preview-size-values", "320x240,640x480");
		}
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.LEGACY) // the label is read from the text the line graph draws
	public void lineGraphsKeepTheDecimalsOfTheirRows() {
		Config.isKm = false;
		// The drawn label is the lower-cased max name, a space, then the value.
		String max = context.getString(R.string.max_name).toLowerCase() + " ";
		items.insertTuple(6, now - DAY, 1800, 0, 4023.4f, 200, ""); // 2.5 miles on the treadmill
		WorkoutItemActivity treadmill = open(6, 0);
		// The graph's max label must print the same text as the row, so a 2.5-mile value keeps its
		// decimal.
		assertEquals(max + text(row(treadmill, 0), R.id.score), maxLabel(treadmill));
		items.insertTuple(8, now - DAY, 0, 0, 0, 0, "80.0");
		WorkoutItemActivity weight = open(8, 0);
		assertEquals(max + text(row(weight, 0), R.id.duration), maxLabel(weight));
	}

	/** The label that the first line page draws at its highest point. */
	private static String maxLabel(Activity activity) {
		View graph = ((ViewPager) activity.findViewById(R.id.pager)).findViewWithTag("myview_tag0").findViewById(R.id.graph0);
		// Draws into an off-screen bitmap of the graph's laid-out size; LEGACY mode lets
		// ShadowCanvas record each drawn text.
		Canvas canvas = new Canvas(Bitmap.createBitmap(graph.getWidth(), graph.getHeight(), Bitmap.Config.ARGB_8888));
		graph.draw(canvas);
		ShadowCanvas drawn = shadowOf(canvas);
		String max = activity.getString(R.string.max_name).toLowerCase();
		// The first drawn text that starts with the label wins; an empty string is returned if
		// none does.
		for (int i = 0; i < drawn.getTextHistoryCount(); i++)
			if (drawn.getDrawnTextEvent(i).text.startsWith(max))
				return drawn.getDrawnTextEvent(i).text;
		return "";
	}

	@Test
	public void weightEnteredInTheUnitOnShowIsStoredInKg() {
		Config.isKm = false;
		// A record of 80 kg counted in the totals, which keep a weight in their distance field.
		record(8, now - DAY, 0, 0, 0, "80.0", 0, 80);
		WorkoutItemActivity activity = open(8, 0);

		assertTrue(shadowOf(activity).clickMenuItem(R.id.action_weight));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// With miles on show, the dialog asks for pounds.
		assertTrue(shadowOf(dialog).getTitle().toString().contains("lbs"));
		((EditText) shadowOf(dialog).getView()).setText("154.3");
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);

		assertEquals(2, list(activity).getAdapter().getCount());
		assertEquals("154.3", text(row(activity, 0), R.id.duration));
		// 154.3 lb ÷ 2.2046 ≈ 69.99 kg is what is stored, while the row shows the 154.3 as
		// entered.
		assertEquals(69.99, Float.parseFloat(items.getTopNTuples(8).get(0).getMeta()), 0.01);
		WorkoutDBTuple total = workouts.getTuple(8);
		assertEquals(2, total.getTotalWorkout());
		// The weight total grows by the stored kilograms: 80 + 69.99 = 149.99.
		assertEquals(149.99, total.getTotalDist(), 0.01);
		assertEquals(1, result(activity).getIntExtra("numUpdate", -1));
	}

	@Test
	public void deletedRowIsReportedToTheTab() {
		// Two readings one second apart, so 72 is the newest.
		record(13, now - 2, 0, 0, 0, "60", 60, 0);
		record(13, now - 1, 0, 0, 0, "72", 72, 0);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Selecting tab 1 and idling creates the activity tab's fragment, so its list can be
		// searched.
		main.getActionBar().setSelectedNavigationItem(1);
		idle();
		// FragmentPagerAdapter's tag for the activity tab's fragment
		Fragment tab = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1");
		ListView tabList = (ListView) tab.getView().findViewById(R.id.listView1);
		int position = 0;
		while (!((String) tabList.getAdapter().getItem(position)).startsWith("13;")) position++;
		assertEquals("2", ((String) tabList.getAdapter().getItem(position)).split(";")[2]);

		// The click makes the tab start the history screen for a result; Robolectric only records
		// that intent, so the test opens it itself.
		tabList.performItemClick(null, position, position);
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(13, started.intent.getIntExtra("fitnessIdx", -1));
		assertEquals(2, started.intent.getIntExtra("totalSet", -1));
		WorkoutItemActivity activity = open(started.intent);
		ListView listView = list(activity);
		// A long press on row 0, the newest reading of 72, brings up the delete confirmation.
		listView.getOnItemLongClickListener().onItemLongClick(listView, null, 0, 0);
		assertEquals(context.getString(R.string.workoutitem_delete), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);

		assertEquals(1, listView.getAdapter().getCount());
		// Only the older 60 remains, in the list and in the totals.
		assertEquals("60", text(row(activity, 0), R.id.score));
		assertEquals(1, items.getTopNTuples(13).size());
		WorkoutDBTuple total = workouts.getTuple(13);
		assertEquals(1, total.getTotalWorkout());
		assertEquals(60, total.getTotalRep(), 0);
		Intent data = result(activity);
		assertEquals(1, data.getIntExtra("numUpdate", -1));
		assertEquals(13, data.getIntExtra("fitnessIdx", -1));

		// Handing the result back to MainActivity makes the tab refresh the item to one record.
		shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, data);
		idle();
		position = 0;
		while (!((String) tabList.getAdapter().getItem(position)).startsWith("13;")) position++;
		assertEquals("1", ((String) tabList.getAdapter().getItem(position)).split(";")[2]);
	}

	@SuppressWarnings("unchecked")
	@Test
	public void routeBarTapDrawsDirectionsFromTheService() throws Exception {
		long start = locations.insertTuple(now - DAY, 37.50f, 127.00f, 0, 0, 0);
		locations.insertTuple(now - DAY + 300, 37.52f, 127.02f, 0, 0, 0);
		long end = locations.insertTuple(now - DAY + 600, 37.55f, 127.05f, 0, 0, 0);
		items.insertTuple(10, now - DAY, 600, 1, 8000, 50, start + "," + end);
		// the task's background work runs as it is handed over; its result comes on the main looper
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The server answers the directions request at the URL put into Config.directionsUrl,
		// which restoreConfig puts back.
		DirectionsServer server = new DirectionsServer();
		server.start();
		Config.directionsUrl = server.getBaseUrl();
		WorkoutItemActivity activity = open(10, 0);
		MapView mapView = (MapView) activity.findViewById(R.id.map);
		try {
			// Stopped in finally right after the first tap, so the later tap on bar 0 finds no
			// service.
			tapBar(activity, 0);
		} finally {
			server.stop();
		}

		assertEquals(View.VISIBLE, mapView.getVisibility());
		GoogleMap map = mapView.getMap();
		// Polylines and markers are read by reflection from fields of the map object.
		List<Polyline> lines = (List<Polyline>) field(map, "polylines");
		assertEquals(1, lines.size());
		List<LatLng> points = lines.get(0).getPoints();
		assertEquals(37.50, points.get(0).latitude, 1e-4);
		assertEquals(127.05, points.get(points.size() - 1).longitude, 1e-4);
		boolean throughWaypoint = false;
		// The drawn line must pass through the middle location row, the only waypoint between
		// start and end.
		for (LatLng p : points) throughWaypoint |= Math.abs(p.latitude - 37.52) < 1e-4 && Math.abs(p.longitude - 127.02) < 1e-4;
		assertTrue(throughWaypoint);
		List<Marker> markers = (List<Marker>) field(map, "markers");
		assertEquals(2, markers.size());
		// The markers sit at the two ends, titled with five decimals.
		assertEquals("37.50000,127.00000", markers.get(0).getTitle());
		assertEquals("37.55000,127.05000", markers.get(1).getTitle());
		String toast = ShadowToast.getTextOfLatestToast();
		// The toast gives the distance in the shown unit and ends with the time in minutes.
		assertTrue(toast, toast.contains(" " + Config.getDistUnit() + ", ") && toast.endsWith(" min"));

		// a padded bar holds no route, and a service that cannot be reached finds none
		ShadowToast.reset();
		// Bar 5 is padding with empty meta, so tapping it shows no toast.
		tapBar(activity, 5);
		assertNull(ShadowToast.getLatestToast());
		tapBar(activity, 0);
		assertEquals(context.getString(R.string.workoutitem_no_route), ShadowToast.getTextOfLatestToast());
		// The failed request leaves the earlier polyline as it was and adds none.
		assertEquals(1, ((List<Polyline>) field(map, "polylines")).size());
	}

	private static Object field(Object object, String name) throws Exception {
		// getDeclaredField looks only at the object's own runtime class, so the field must be
		// declared there and not in a superclass.
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}

	@Test
	public void placeBarTapShowsTheNewestStayThere() {
		// Five Main Street stays 35 to 31 hours back, then Park 30 hours back, then 22 more Main
		// Street stays: 28 rows, the newest inserted last.
		for (int k = 35; k >= 31; k--)
			items.insertTuple(11, now - k * 3600, 1800, 0, 0, 30, "37.5,127.0,20.0,Main Street 1");
		items.insertTuple(11, now - 30 * 3600, 1800, 0, 0, 30, "37.6,127.1,20.0,Park");
		for (int k = 22; k >= 1; k--)
			items.insertTuple(11, now - k * 3600, 1800, 0, 0, 30, "37.5,127.0,20.0,Main Street 1");
		WorkoutItemActivity activity = open(11, 0);
		ListView listView = list(activity);
		// The first page of the list holds 15 rows, fewer than the 22 newer stays that come before
		// Park.
		assertEquals(15, listView.getAdapter().getCount());
		// Main Street 1 leads with 27 stays, so Park is the second bar.
		assertEquals("Park", bars(activity, 0).get(1).getName());

		// the stay lies past the rows shown, which grow until it is reached
		tapBar(activity, 1);
		// Rows grow to all 28, so Park, at index 22 behind 22 newer stays, can be brought to the
		// top of the list.
		assertEquals(28, listView.getAdapter().getCount());
		assertEquals(22, listView.getFirstVisiblePosition());
		assertEquals("Park", text(row(activity, 22), R.id.tv1));
	}

	@Test
	public void calendarDayShowsThatDaysRecordsThenOlderOnes() {
		// Walk rows from 70 days ago, 2 days ago and just now.
		items.insertTuple(7, now - 70 * DAY, 3600, 4000, 2800, 100, "");
		items.insertTuple(7, now - 2 * DAY, 600, 1000, 700, 20, "");
		items.insertTuple(7, now - 1, 1200, 2000, 1400, 40, "");
		WorkoutItemActivity activity = open(7, 1);
		assertEquals(3, list(activity).getAdapter().getCount());

		Calendar day = Calendar.getInstance();
		day.setTimeInMillis((now - 2 * DAY) * 1000);
		pickDay(activity, day);
		// That day's row comes first, then the older 70-day-old row; the newer row from just now
		// is left out.
		assertEquals(2, list(activity).getAdapter().getCount());
		assertEquals(NumberFormat.getNumberInstance().format(1000), text(row(activity, 0), R.id.speed));
		assertEquals(NumberFormat.getNumberInstance().format(4000), text(row(activity, 1), R.id.speed));

		// a day without records leaves the list as it is
		day.setTimeInMillis(System.currentTimeMillis());
		// A month ahead holds no records.
		day.add(Calendar.MONTH, 1);
		pickDay(activity, day);
		assertEquals(context.getString(R.string.workoutitem_no_record), ShadowToast.getTextOfLatestToast());
		assertEquals(2, list(activity).getAdapter().getCount());
	}

	/**
	 * Picks day in the calendar dialog of the menu: its arrows move from this month to the day's,
	 * then the day's cell is tapped in the grid of 8 rows (header, weekdays, six weeks from Sunday).
	 */
	private static void pickDay(Activity activity, Calendar day) {
		assertTrue(shadowOf(activity).clickMenuItem(R.id.action_calendar));
		idle();
		View calendar = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.calendar);
		// The calendar grid is 7 columns by 8 rows, so a row is an eighth of the view's height.
		float cellW = calendar.getWidth() / 7f, rowH = calendar.getHeight() / 8f;
		assertTrue(rowH > 0);
		Calendar today = Calendar.getInstance();
		// Months from this month to the day's: from March to January of next year is 1 × 12 + 0 −
		// 2 = 10.
		int months = (day.get(Calendar.YEAR) - today.get(Calendar.YEAR)) * 12 + day.get(Calendar.MONTH) - today.get(Calendar.MONTH);
		for (int i = 0; i < Math.abs(months); i++)
			tap(calendar, months < 0 ? cellW / 2 : cellW * 6.5f, rowH / 2);
		Calendar first = (Calendar) day.clone();
		first.set(Calendar.DAY_OF_MONTH, 1);
		// Index in the six-week grid: the weekday offset of the 1st from Sunday plus day − 1; a
		// month starting on Wednesday (offset 3) puts the 10th at 12, column 5 of the second week.
		int cell = first.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY + day.get(Calendar.DAY_OF_MONTH) - 1;
		// Rows 0 and 1 hold the header and weekdays, so week n is row 2 + n, tapped at the cell's
		// centre.
		tap(calendar, cellW * (cell % 7 + 0.5f), rowH * (2 + cell / 7 + 0.5f));
	}

	@Test
	public void zoneDialogSwitchesRowsToZones() {
		items.insertTuple(13, now - DAY, 0, 0, 0, 0, "150");
		WorkoutItemActivity activity = open(13, 0);
		// 150 bpm falls in the high band while zones are off.
		assertEquals(context.getString(R.string.high), text(row(activity, 0), R.id.calorie));

		assertTrue(shadowOf(activity).clickMenuItem(R.id.action_hrz));
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((Switch) dialog.findViewById(R.id.switch1)).setChecked(true);
		// With the switch on and confirmed, rows show a zone range and the third page's bars are
		// named by zone, resting first.
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);

		assertEquals(Utility.heartRateZoneRange("150"), text(row(activity, 0), R.id.calorie2));
		assertEquals(context.getString(R.string.HRZ_resting), bars(activity, 2).get(0).getName());
	}

	@Test
	public void deletingKeepsTheWorkoutTotalsOfEachKind() {
		// Squat and weight rows counted in the totals, the newer of each inserted last.
		record(0, now - 2 * DAY, 120, 20, 0, "", 20, 0);
		record(0, now - DAY, 150, 30, 0, "", 30, 0);
		record(8, now - 2 * DAY, 0, 0, 0, "80.0", 0, 80);
		record(8, now - DAY, 0, 0, 0, "78.0", 0, 78);

		WorkoutItemActivity squat = open(0, 0);
		// Deleting row 0 removes the newest squat set, 30 reps in 150 s, leaving 20 reps and 120
		// s.
		deleteRow(squat, 0);
		WorkoutDBTuple reps = workouts.getTuple(0);
		assertEquals(1, reps.getTotalWorkout());
		assertEquals(20, reps.getTotalRep(), 0);
		assertEquals(120, reps.getTotalTime());

		WorkoutItemActivity weight = open(8, 0);
		// Deleting the newest weight, 78 kg, leaves 80 kg as the total.
		deleteRow(weight, 0);
		WorkoutDBTuple kg = workouts.getTuple(8);
		assertEquals(1, kg.getTotalWorkout());
		assertEquals(80, kg.getTotalDist(), 0.01);
		assertEquals(1, list(weight).getAdapter().getCount());
	}

	private static void deleteRow(WorkoutItemActivity activity, int position) {
		ListView listView = list(activity);
		// The listener is called directly, with a null view and the position given as both
		// position and id.
		listView.getOnItemLongClickListener().onItemLongClick(listView, null, position, position);
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void screenBranches() {
		// OK on the heart rate dialog before a measurement finished hands over 0: nothing is stored
		record(13, now - DAY, 0, 0, 0, "60", 60, 0);
		WorkoutItemActivity heart = open(13, 0);
		assertTrue(shadowOf(heart).clickMenuItem(R.id.action_heartrate));
		idle();
		// OK is pressed before any measurement has finished.
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, list(heart).getAdapter().getCount());
		assertEquals(1, items.getTopNTuples(13).size());
		assertEquals(1, workouts.getTuple(13).getTotalWorkout());
		// Nothing was stored, so numUpdate is 0.
		assertEquals(0, result(heart).getIntExtra("numUpdate", -1));

		// an empty weight stores nothing
		WorkoutItemActivity weight = open(8, 0);
		assertTrue(shadowOf(weight).clickMenuItem(R.id.action_weight));
		// OK is pressed with the weight field left empty.
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, items.getTopNTuples(8).size());
		assertEquals(0, result(weight).getIntExtra("numUpdate", -1));

		// reaching the end of the list brings the next, older records, until none are left
		for (int k = 20; k >= 1; k--) items.insertTuple(2, now - k * 3600, 60, k, 0, 5, "");
		// Counts run 20 down to 1 from oldest to newest, so the newest-first list starts at count
		// 1 and row 15 shows 16.
		WorkoutItemActivity pushUp = open(2, 0);
		ListView listView = list(pushUp);
		assertEquals(Config.topN, listView.getAdapter().getCount());
		// Selecting the last loaded row counts as reaching the end and loads the older rows, up to
		// all 20.
		listView.setSelection(Config.topN - 1);
		idle();
		assertEquals(20, listView.getAdapter().getCount());
		assertEquals("16", text(row(pushUp, 15), R.id.score));
		// Reaching the end again with nothing older left keeps the count at 20.
		listView.setSelection(19);
		idle();
		assertEquals(20, listView.getAdapter().getCount());

		// a bar of an activity without routes or places only bounces when tapped (no meta to read)
		ViewPager pager = (ViewPager) pushUp.findViewById(R.id.pager);
		pager.setCurrentItem(2, false);
		idle();
		View bars = pager.findViewWithTag("myview_tag2").findViewById(R.id.graph1);
		// Taps the first bar of page 2; the test passes as long as the tap throws nothing.
		tap(bars, bars.getWidth() / 12f, bars.getHeight() / 2f);
	}
}
