/*
 * Checks the transport and rating code against Robolectric's databases and services:
 * WorkoutItemDBUtil round trips across an upgrade, route clustering in getViewTuples, the route
 * tap in WorkoutItemActivity that fetches directions from a local DirectionsServer and draws them,
 * SensorListenerService switching to bike mode on recognised cycling, and the intents that follow
 * a rating. Trips are written by addTrip in the same two-table form the service uses, Location
 * rows first and then a Workoutitem row holding the ids of the first and last point. Tests that
 * change Config statics restore them in finally blocks, because statics outlive a test.
 */
package com.obdenor.fitnessmate2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioButton;

import com.echo.holographlibrary.BarGraph;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.obdenor.fitnessmate2.alertdialog.RatingCheckAlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import standin.DirectionsServer;

/**
 * The route jobs: Workoutitem.db's helper, the route clusters of the transport page, the
 * directions fetch and activity recognition; then the rating dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class RoutesAndRatingTest {

	/**
	 * The context whose databases and preferences all these tests write and read.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void workoutItemRowsComeBackByColumnAndSurviveAnUpgrade() {
		WorkoutItemDBUtil items = new WorkoutItemDBUtil(app);
		// Returns the row id used to read the row back; every column gets a distinct value so a
		// swapped column would show.
		long route = items.insertTuple(10, 1700000000L, 1260, 2, 5300.5f, 150.25f, "3,7");
		long heart = items.insertTuple(13, 1700003600L, 0, 0, 0, 0, "72");

		WorkoutItemDBHelper helper = new WorkoutItemDBHelper(app);
		// Upgrading from the current version to the next must leave both rows readable with every
		// column intact.
		helper.onUpgrade(helper.getWritableDatabase(), WorkoutItemDBHelper.DATABASE_VERSION,
				WorkoutItemDBHelper.DATABASE_VERSION + 1);
		helper.close();

		WorkoutItemDBTuple t = items.getTuple(route);
		assertEquals(route, t.getId());
		assertEquals(10, t.getFitnessID());
		assertEquals(1700000000L, t.getStartTime());
		assertEquals(1260, t.getDuration());
		assertEquals(2, t.getCount());
		assertEquals(5300.5f, t.getDistance(), 0);
		assertEquals(150.25f, t.getCalorie(), 0);
		assertEquals("3,7", t.getMeta());
		assertEquals("72", items.getTuple(heart).getMeta());
	}

	@Test
	public void transportPageShowsTheMostTravelledRoutesFirst() {
		// Kept so the finally block can restore them.
		double[] saved = {Config.homeLat, Config.homeLng, Config.workLat, Config.workLng};
		// Home and work sit exactly on the ends of the three-trip route, so that cluster is named
		// commute_to_work.
		Config.homeLat = 37.5;
		Config.homeLng = 127.0;
		Config.workLat = 37.625;
		Config.workLng = 127.125;
		try {
			// One day in seconds; start times are stored in seconds.
			long day = 86400, now = System.currentTimeMillis() / 1000;
			// five single trips, oldest first, then two trips of one route and three home to work
			for (int i = 0; i < 5; i++)
				addTrip(now - (12 - i) * day, 1000f, 36f + i * 0.125f, 128f, 36f + i * 0.125f, 128.125f);
			// Two trips on one route, 2000 and 4000 long, so the cluster's name shows their mean,
			// 3000.
			addTrip(now - 6 * day, 2000f, 37.25f, 126.75f, 37.375f, 126.875f);
			addTrip(now - 5 * day, 4000f, 37.25f, 126.75f, 37.375f, 126.875f);
			// Three home-to-work trips of 5000, 6000 and 7000: mean 6000, newest start one day
			// ago.
			addTrip(now - 3 * day, 5000f, 37.5f, 127f, 37.625f, 127.125f);
			addTrip(now - 2 * day, 6000f, 37.5f, 127f, 37.625f, 127.125f);
			long newest = now - day;
			addTrip(newest, 7000f, 37.5f, 127f, 37.625f, 127.125f);

			AllTuples t = new WorkoutItemDBUtil(app).getViewTuples(10, 30, app);

			// Six clusters come back, most trips first: the commute's 3, the shared route's 2,
			// then single trips.
			assertEquals(Arrays.asList(3f, 2f, 1f, 1f, 1f, 1f), t.values1);
			assertEquals(app.getString(R.string.commute_to_work), t.name1[0]);
			String mean = Config.DistKString(6000f) + " " + Config.getDistUnit();
			// name2 packs the start latitude, start longitude, end latitude, end longitude, newest
			// start time and mean distance, joined by commas.
			assertEquals("37.5,127.0,37.625,127.125," + newest + "," + mean, t.name2[0]);
			assertEquals(Config.DistKString(3000f) + " " + Config.getDistUnit(), t.name1[1]);
			assertTrue(t.name2[1].startsWith("37.25,126.75,37.375,126.875,"));
		} finally {
			Config.homeLat = saved[0];
			Config.homeLng = saved[1];
			Config.workLat = saved[2];
			Config.workLng = saved[3];
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	public void tappingARouteDrawsItsDirections() throws Exception {
		// Config.directionsUrl is pointed at this server and restored in the finally block.
		DirectionsServer server = new DirectionsServer();
		server.start();
		String url = Config.directionsUrl;
		Config.directionsUrl = server.getBaseUrl();
		// the task's background work runs on the test thread; its result still comes back posted
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		try {
			// Four points 0.015625° apart in each axis; addTrip stores them 120 s apart.
			float[] route = {37.5f, 127f, 37.515625f, 127.015625f, 37.53125f, 127.03125f, 37.546875f, 127.046875f};
			addTrip(System.currentTimeMillis() / 1000 - 3600, 6000f, route);
			WorkoutItemActivity activity = Robolectric.buildActivity(WorkoutItemActivity.class,
					new Intent(app, WorkoutItemActivity.class).putExtra("fitnessIdx", 10)).setup().get();

			tapFirstBar(activity);

			MapView mapView = (MapView) activity.findViewById(R.id.map);
			assertEquals(View.VISIBLE, mapView.getVisibility());
			// Reads what the route tap drew straight from the map's own lists.
			List<LatLng> points = ((List<Polyline>) field(mapView.getMap(), "polylines")).get(0).getPoints();
			// one straight leg from each point of the trip to the next, waypoints included
			assertEquals(6, points.size());
			for (int i = 0; i < points.size(); i++) {
				// For i = 0..5, p runs 0,1,1,2,2,3, because each leg's end point is repeated as
				// the next leg's start.
				int p = (i + 1) / 2;
				assertEquals(route[2 * p], points.get(i).latitude, 1e-5);
				assertEquals(route[2 * p + 1], points.get(i).longitude, 1e-5);
			}
			List<Marker> markers = (List<Marker>) field(mapView.getMap(), "markers");
			// Markers are titled with the first and last point to five decimals.
			assertEquals("37.50000,127.00000", markers.get(0).getTitle());
			assertEquals("37.54688,127.04688", markers.get(1).getTitle());
			double meters = 0;
			// The three legs are rounded to whole metres and summed; the toast must start with
			// that total in the current unit, and the text after the comma is not checked.
			for (int p = 0; p < 3; p++)
				meters += Math.round(GisMath.getDistMeter(route[2 * p], route[2 * p + 1], route[2 * p + 2], route[2 * p + 3]));
			assertTrue(ShadowToast.getTextOfLatestToast(),
					ShadowToast.getTextOfLatestToast().startsWith(Config.DistKString((float) meters) + " " + Config.getDistUnit() + ", "));

			// with no answer the task still calls back, and the screen says so
			server.stop();
			tapFirstBar(activity);
			assertEquals(app.getString(R.string.workoutitem_no_route), ShadowToast.getTextOfLatestToast());
		} finally {
			Config.directionsUrl = url;
			server.stop();
		}
	}

	@Test
	public void recognisedBicycleSetsTheBikeRouteMode() throws Exception {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		prefs.edit().putBoolean("isPlaceEnabled", false).commit();
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// The network provider must be enabled for the service's location requests to receive the
		// simulated fixes.
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// create() runs onCreate only, which is where the service starts listening.
		Robolectric.buildService(SensorListenerService.class).create();

		// 5 km in 5 minutes starts a route, and with it activity recognition
		long t = System.currentTimeMillis();
		shadowOf(lm).simulateLocation(fix(t, 37.5));
		// Moving the looper clock five minutes means the second fix arrives five minutes after the
		// first.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		shadowOf(lm).simulateLocation(fix(t + 300000, 37.545));
		shadowOf(Looper.getMainLooper()).idle();
		// A new route starts in car mode.
		assertEquals(Config.MOT_CAR, prefs.getInt("routeMode", 0));
		// FLAG_NO_CREATE returns null unless the service already made this PendingIntent, so a
		// non-null value shows recognition updates were requested.
		PendingIntent updates = PendingIntent.getService(app, 0, new Intent(app, ActivityRecognitionService.class),
				PendingIntent.FLAG_NO_CREATE);
		assertNotNull(updates);

		Intent action = new Intent("com.obdenor.fitnessmate2.ACTIVITY_RECOGNITION_DATA");
		// Standing still leaves car mode in place and the recognition receiver registered.
		recognise(updates, DetectedActivity.STILL);
		assertEquals(Config.MOT_CAR, prefs.getInt("routeMode", 0));
		assertTrue(shadowOf(app).hasReceiverForIntent(action));

		// Cycling switches to bike mode and unregisters the receiver.
		recognise(updates, DetectedActivity.ON_BICYCLE);
		assertEquals(Config.MOT_BIKE, prefs.getInt("routeMode", 0));
		assertFalse(shadowOf(app).hasReceiverForIntent(action));
	}

	@Test
	public void ratingOpensTheStorePageOrAnEmail() {
		// A count of 9 makes this start the tenth, which shows the rating dialog.
		app.getSharedPreferences("com.obdenor.fitnessmate2", 0).edit().putInt("runcount", 9).commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Cleared so the next started activity can only be one the rating leads to.
		shadowOf(app).clearNextStartedActivities();

		// the tenth start asks for a rating; four stars lead to the store page
		choose(R.id.g);
		Intent store = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(Uri.parse("market://details?id=com.obdenor.fitnessmate2"), store.getData());

		// Constructing the dialog shows it again; choose then picks it up as the latest dialog.
		new RatingCheckAlertDialog(main);
		choose(R.id.f);
		Intent mail = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());
		assertEquals(app.getString(R.string.rating_feedback_subject, app.getString(R.string.app_name), 3),
				mail.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	/** Checks a rating in the shown RatingCheckAlertDialog and accepts the dialog that follows. */
	private static void choose(int id) {
		AlertDialog check = ShadowAlertDialog.getLatestAlertDialog();
		((RadioButton) check.findViewById(id)).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog rating = ShadowAlertDialog.getLatestAlertDialog();
		// Picking a rating must close the check dialog, and the follow-up dialog becomes the
		// latest.
		assertFalse(check.isShowing());
		rating.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Delivers a detected activity as the device's recognition would, and runs the service it starts. */
	private void recognise(PendingIntent updates, int type) throws Exception {
		Intent result = new Intent();
		// writeTo puts the result into the intent's extras in the form recognition delivers, with
		// confidence 90.
		new ActivityRecognitionResult(new DetectedActivity(type, 90)).writeTo(result);
		// send fills the PendingIntent's intent with the result and starts
		// ActivityRecognitionService.
		updates.send(app, 0, result);
		Intent started;
		// Other services may have been started as well, so this skips ahead to the recognition
		// one; if there is none, started ends up null and the test fails.
		do {
			started = shadowOf(app).getNextStartedService();
		} while (!started.getComponent().getClassName().equals(ActivityRecognitionService.class.getName()));
		// create() runs only onCreate, so onHandleIntent is called directly with the started
		// intent.
		Robolectric.buildService(ActivityRecognitionService.class, started).create().get().onHandleIntent(started);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A network fix at this time and latitude, 50 m accurate, delivered now. */
	private static Location fix(long time, double lat) {
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setTime(time);
		// Stamped with the current elapsed time, so the fix counts as a current one.
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		l.setLatitude(lat);
		l.setLongitude(127.0);
		l.setAccuracy(50);
		return l;
	}

	/**
	 * Stores a trip the way the service does: its points in Location.db, then the Workoutitem row
	 * with the ids of its first and last point.
	 */
	private void addTrip(long startTime, float dist, float... latLng) {
		LocationDBUtil locations = new LocationDBUtil(app);
		long first = 0, last = 0;
		for (int i = 0; i < latLng.length; i += 2) {
			// Each point's time is startTime plus i*60 with i stepping by 2, so points land 120 s
			// apart.
			last = locations.insertTuple(startTime + i * 60, latLng[i], latLng[i + 1], 0, 0, 0);
			if (i == 0) first = last;
		}
		// Duration 1200, count 1; the meta links the row to its points as "first,last".
		new WorkoutItemDBUtil(app).insertTuple(10, startTime, 1200, 1, dist, 0, first + "," + last);
	}

	/** Taps the first bar of the route page, as a user picks the most travelled route. */
	private static void tapFirstBar(WorkoutItemActivity activity) {
		shadowOf(Looper.getMainLooper()).idle();
		// Each page carries its index in its tag; page 0 holds the most travelled routes.
		View page = activity.getWindow().getDecorView().findViewWithTag("myview_tag0");
		BarGraph bars = (BarGraph) page.findViewById(R.id.graph1);
		// A twelfth of the width lands inside the first bar, halfway up.
		float x = bars.getWidth() / 12f, y = bars.getHeight() / 2f;
		// A down and an up at the same point make the graph count a tap on that bar.
		bars.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		bars.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The map stand-in keeps what the app drew in package-private lists. */
	private static Object field(GoogleMap map, String name) throws Exception {
		// The fields are not public, so reflection opens them for reading.
		Field f = GoogleMap.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(map);
	}
}
