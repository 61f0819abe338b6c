/*
 * Exercises the day-bound totals, the place and venue detection, the goals dialog, the restore
 * dialog and the sleep speech through the screens and the SensorListenerService that use them.
 * Rows go in through WorkoutItemDBUtil with times counted from now, or from at() for given days
 * and hours. Activities are driven by Robolectric, and idle() runs the main-looper work that
 * broadcasts, results and dialogs post. The venue test holds AsyncTask work in a list so that
 * answers can arrive in any order. tearDown destroys the service and resets the Config statics and
 * the AsyncTask executor that the tests change.
 */
package com.obdenor.fitnessmate2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import standin.VenueServer;

/**
 * Rules of the days' totals, places, goals, restore and speech, each through the job that
 * rests on it. Rows are dated from now, since SQLite's 'now' decides which rows are today's
 * and this week's.
 */
@RunWith(RobolectricTestRunner.class)
public class DaysPlacesAndGoalsTest {

	/**
	 * The application context that the database helpers and the service share.
	 */
	private Application app;
	private SharedPreferences prefs;
	/**
	 * Workout item rows: the first argument of insertTuple is the type, the second the start time
	 * in seconds, the third the duration in seconds, and the last the meta text.
	 */
	private WorkoutItemDBUtil items;
	/**
	 * Kept so tearDown can destroy a started service.
	 */
	private ServiceController<SensorListenerService> service;
	/**
	 * Set once per test, so the rows inserted in a test share the same "today".
	 */
	private long now; // seconds

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		items = new WorkoutItemDBUtil(app);
		now = System.currentTimeMillis() / 1000;
		Config.isKm = false;
		// -1 stands for no home known; nightsMakeAPlaceHomeOnlyWhenReachedAfterThree checks that
		// it stays so.
		Config.homeLat = Config.homeLng = -1;
	}

	@After
	public void tearDown() {
		if (service != null) service.destroy();
		// Undoes overrideExecutor so later tests run AsyncTasks normally.
		ShadowPausedAsyncTask.reset();
		Config.homeLat = Config.homeLng = -1;
		Config.language = 0;
		// Config statics survive between tests; these are the values the tests start from.
		Config.walkGoal = 7500;
		Config.fitnessGoal = 30;
		Config.isNotiEnabled = Config.isForegroundEnabled = false;
	}

	/* The weekly page numbers the current week as SQLite numbers the rows' weeks. */
	@Test
	public void theWeeklyPageLabelsThisWeek() {
		// 1200 s is a 20-minute swim, dated now so it falls in this week.
		items.insertTuple(15, now, 1200, 0, 0, 0, "");

		// 30 is passed as the second argument of getViewTuples.
		AllTuples swims = items.getViewTuples(15, 30, app);

		// Index 1 of the weekly series is the current week.
		assertEquals(app.getString(R.string.this_week), swims.name2[1]);
		assertEquals(20, swims.values2.get(1), 0.01f); // minutes this week
	}

	/* At midnight the fitness tab's rows 15-19 start a new day, and yesterday's fitness
	 * total goes into the all-time totals with its distance. */
	@Test
	public void midnightStartsTheFitnessTabsDayAndAddsUpTheDaysFitness() {
		// Type 12 is the fitness total row; it holds 2400 s and 1609 m for today.
		long swim = items.insertTuple(15, now, 1800, 0, 0, 250, "");
		long total = items.insertTuple(12, now, 2400, 0, 1609, 350, "");
		service = Robolectric.buildService(SensorListenerService.class).create();
		MainActivity main = startMain();
		// Field 2 of a fitness row is the day's set count.
		assertEquals("1", fitnessRow(main, 15)[2]); // one swim today

		// the day passes: today's rows become yesterday's
		items.updateTupleSleep(swim, at(-1, 12), 1800, 0, 250);
		// Moving both rows to yesterday noon is what makes them yesterday's.
		items.updateTupleSleep(total, at(-1, 12), 2400, 1609, 350);
		// The same broadcast the service sends at midnight.
		app.sendBroadcast(new Intent("resetWorkoutUI"));
		idle();

		assertEquals("0", fitnessRow(main, 15)[2]);
		// The all-time totals table, read by type 12.
		WorkoutDBTuple fitness = new WorkoutDBUtil(app).getTuple(12);
		assertEquals(2400, fitness.getTotalTime());
		assertEquals(1609, fitness.getTotalDist(), 1);
	}

	/* Back from an exercise's records, the list's sets are summed into today's fitness
	 * total: distances of distance exercises only, and never into an older day's total. */
	@Test
	public void theFitnessListSumsItsSetsIntoTodaysTotalOnly() {
		items.insertTuple(15, now, 1800, 0, 0, 250, ""); // 30 min swim
		items.insertTuple(6, now, 600, 0, 1609.34f, 100, ""); // a mile on the treadmill
		// A total two days old, which must stay unchanged.
		long older = items.insertTuple(12, at(-2, 12), 900, 0, 5, 80, "");
		MainActivity main = startMain();

		backFromRecords(main, 15);
		WorkoutItemDBTuple kept = items.getTuple(older);
		// After the first return there is no today total, and the old total keeps its 900 s and 5
		// m.
		assertEquals(900, kept.getDuration());
		assertEquals(5, kept.getDistance(), 0.01f);

		// With a today total present, the sum lands in it.
		long today = items.insertTuple(12, now, 1800, 0, 0, 250, "");
		backFromRecords(main, 15);
		WorkoutItemDBTuple total = items.getTuple(today);
		// 1800 s of swimming plus 600 s on the treadmill is 2400 s.
		assertEquals(2400, total.getDuration());
		assertEquals(1609.34f, total.getDistance(), 1);
	}

	/* A goal slider touched and let go where it was keeps its goal; a moved one takes its
	 * new position. */
	@Test
	public void aGoalSliderLetGoWhereItWasKeepsItsGoal() {
		MainActivity main = startMain();
		Config.walkGoal = 10000;
		Config.fitnessGoal = 30;
		// Opens the info dialog; textView4 opens the goals dialog.
		shadowOf(main).clickMenuItem(R.id.action_info);
		ShadowDialog.getLatestDialog().findViewById(R.id.textView4).performClick();
		AlertDialog goals = (AlertDialog) ShadowDialog.getLatestDialog();

		SeekBar walk = goals.findViewById(R.id.seekBar1);
		SeekBar.OnSeekBarChangeListener walkListener = shadowOf(walk).getOnSeekBarChangeListener();
		walkListener.onStartTrackingTouch(walk);
		// Touched and released with no move: the walk goal stays at 10000.
		walkListener.onStopTrackingTouch(walk);
		SeekBar fitness = goals.findViewById(R.id.seekBar2);
		SeekBar.OnSeekBarChangeListener fitnessListener = shadowOf(fitness).getOnSeekBarChangeListener();
		fitnessListener.onStartTrackingTouch(fitness);
		// Step 6 on the fitness slider is a 60-minute goal, 10 minutes a step.
		fitness.setProgress(6);
		fitnessListener.onStopTrackingTouch(fitness);
		goals.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		assertEquals(10000, Config.walkGoal);
		assertEquals(60, Config.fitnessGoal);
		assertEquals(10000, prefs.getInt("walkGoal", 10000));
		// Setting goals by hand turns the automatic goal off.
		assertFalse(prefs.getBoolean("automaticGoal", true));
	}

	/* A restore with nothing backed up takes its wait dialog down. */
	@Test
	public void aFailedRestoreTakesItsWaitDialogDown() throws Exception {
		MainActivity main = startMain();
		shadowOf(main).clickMenuItem(R.id.action_backup);
		// button2 of the backup dialog starts a restore, which shows the wait dialog.
		ShadowDialog.getLatestDialog().findViewById(R.id.button2).performClick();
		Dialog wait = ShadowDialog.getLatestDialog();
		assertTrue(wait.isShowing());

		idle(); // connected: the restore runs on its own thread
		// Polls up to 1000 × 10 ms while the restore thread finishes, running the UI work it
		// posts.
		for (int i = 0; i < 1000 && wait.isShowing(); i++) {
			Thread.sleep(10);
			idle();
		}
		assertFalse(wait.isShowing());
	}

	/* A place begun from fixes gathered while the last one was ending keeps their mean
	 * accuracy and its own venue, even when the earlier place's venue answer comes late. */
	@Test
	public void aLateVenueForAnEarlierPlaceNamesOnlyThatPlace() throws Exception {
		// A local venue server: the cafe sits at the first fix, and the gym about 1 km north.
		VenueServer venues = new VenueServer()
				.add("Corner Cafe", "Coffee Shop", 37.4001, -122.1001, 900, "1 Main St", "Town")
				.add("Town Gym", "Gym", 37.4091, -122.1001, 900, "9 High St", "Town");
		venues.start();
		// Kept so the finally block can put the service URL back.
		String venueUrl = Config.foursquareUrl;
		try {
			Config.foursquareUrl = venues.getBaseUrl();
			List<Runnable> lookups = new ArrayList<Runnable>();
			// AsyncTasks go into lookups instead of running, so the test chooses the order of the
			// answers.
			ShadowPausedAsyncTask.overrideExecutor(lookups::add);
			// Notifications on, so the place notification can be checked.
			prefs.edit().putBoolean("prefNotification", true).commit();
			shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
					.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
			service = Robolectric.buildService(SensorListenerService.class).create();

			long t = System.currentTimeMillis();
			// The first network fix starts a place, type 11, at the cafe.
			fix(37.4000, -122.1000, 10, t - 55 * 60000); // at the cafe
			long cafe = items.getLastTupleId(11);
			fix(37.4090, -122.1000, 40, t - 20 * 60000); // 1 km on
			// Two 40 m fixes 0.009° north, 10 minutes apart, end the cafe and begin a new place.
			fix(37.4090, -122.1000, 40, t - 10 * 60000); // there for 10 min: a new place
			long gym = items.getLastTupleId(11);
			assertNotEquals(cafe, gym);
			// One venue lookup per place, queued in order: cafe, then gym.
			assertEquals(2, lookups.size());

			lookups.get(1).run(); // the gym's answer
			idle();
			lookups.get(0).run(); // the cafe's answer, late
			idle();

			assertTrue(items.getTuple(cafe).getMeta().endsWith(",Corner Cafe,Coffee Shop"));
			String[] gymMeta = items.getTuple(gym).getMeta().split(",");
			// Meta fields are lat, lng, mean accuracy, name and category; the gym's accuracy is
			// the mean of its two 40 m fixes.
			assertEquals(40, Double.parseDouble(gymMeta[2]), 0.01);
			assertEquals("Town Gym", gymMeta[3]);
			Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
					.getNotification(1);
			// The notification shows the latest place, not the one answered last.
			assertTrue(shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("@ Town Gym : "));
		} finally {
			Config.foursquareUrl = venueUrl;
			venues.stop();
		}
	}

	/* A night counts for the place reached after it only when it is reached at 3:00 or
	 * later; eight such nights make it home. */
	@Test
	public void nightsMakeAPlaceHomeOnlyWhenReachedAfterThree() {
		// Arrivals at 2:00 come before 3:00, so none of the eight nights count.
		nights(2);
		AllTuples places = items.getViewTuples(11, 30, app);
		assertNotEquals(app.getString(R.string.home_name), places.name1[0]);
		assertEquals(-1, Config.homeLat, 0);

		// Clears the places so the second run starts from no history.
		items.deleteAllTuples(11);
		// Arrivals at 7:00 count, and eight nights make 37.4 the home.
		nights(7);
		places = items.getViewTuples(11, 30, app);
		assertEquals(app.getString(R.string.home_name), places.name1[0]);
		assertEquals(37.4, Config.homeLat, 0.0001);
	}

	/* Venues sort by score even when their scores are less than 1 apart. */
	@Test
	public void venuesSortByScoreEvenWhenClose() {
		// Two venues whose scores differ by only 0.3.
		FoursquareVenue near = venue(600, 20); // score 30
		FoursquareVenue busier = venue(1000, 33); // score 30.3
		List<FoursquareVenue> list = new ArrayList<FoursquareVenue>(Arrays.asList(near, busier));
		Collections.sort(list);
		assertSame(busier, list.get(0));
	}

	/* The sleep comparison is spoken in UK English too. */
	@Test
	public void theSleepComparisonIsSpokenInUkEnglish() {
		Config.language = 1; // ENGLISH(UK)
		// The expected text is built from sleepTimeTTS, so the check pins the sentence around the
		// duration.
		assertEquals(" " + Config.sleepTimeTTS(3 * 3600, 1) + " more than usual.",
				Config.sleepTimeTTS2(3 * 3600, Config.language));
	}

	/* ---- helpers ---- */

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The main screen on its fitness tab. */
	private MainActivity startMain() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Tab 2 is the fitness tab.
		main.getActionBar().setSelectedNavigationItem(2);
		idle();
		return main;
	}

	private ListView fitnessList(MainActivity main) {
		FitnessFragment tab = (FitnessFragment) main.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":2");
		return (ListView) tab.getView().findViewById(R.id.listView1);
	}

	/** The fitness list's row for an exercise, split into its fields. */
	private String[] fitnessRow(MainActivity main, int fitnessID) {
		return ((String) fitnessList(main).getAdapter().getItem(position(main, fitnessID))).split(";");
	}

	private int position(MainActivity main, int fitnessID) {
		ListAdapter rows = fitnessList(main).getAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			Object row = rows.getItem(i);
			// Rows are ';'-separated strings starting with the fitness id; other row objects are
			// skipped.
			if (row instanceof String && ((String) row).startsWith(fitnessID + ";")) return i;
		}
		throw new AssertionError("no row for " + fitnessID);
	}

	/** Taps an exercise's row, and its records screen comes back having changed a record. */
	private void backFromRecords(MainActivity main, int fitnessID) {
		ListView list = fitnessList(main);
		int position = position(main, fitnessID);
		// Tapping the row starts the records screen for a result.
		list.performItemClick(null, position, list.getAdapter().getItemId(position));
		ShadowActivity.IntentForResult records = shadowOf(main).getNextStartedActivityForResult();
		assertNotNull(records);
		// numUpdate 1 says one record changed; fitnessIdx names the exercise.
		Intent result = new Intent().putExtra("numUpdate", 1).putExtra("fitnessIdx", fitnessID);
		shadowOf(main).receiveResult(records.intent, Activity.RESULT_OK, result);
		idle();
	}

	/** A network fix at the given time. */
	private void fix(double lat, double lng, float accuracy, long time) {
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setAccuracy(accuracy);
		location.setTime(time);
		// Elapsed time in nanoseconds, from the millisecond time.
		location.setElapsedRealtimeNanos(time * 1000000L);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		idle();
	}

	/** Eight evenings out from 19:00 to 22:00, each followed by a stay from arrivalHour to 18:00. */
	private void nights(int arrivalHour) {
		// d from 9 down to 2 gives eight evenings, each ending with an arrival on the next day.
		for (int d = 9; d >= 2; d--) {
			// Three hours out, 19:00 to 22:00, at a place 0.1° north of the stay.
			items.insertTuple(11, at(-d, 19), 3 * 3600, 0, 0, 0, "37.5,-122.1,20,MAP");
			long arrival = at(-d + 1, arrivalHour);
			// The stay lasts from arrivalHour to 18:00 the same day.
			items.insertTuple(11, arrival, at(-d + 1, 18) - arrival, 0, 0, 0, "37.4,-122.1,20,MAP");
		}
	}

	/** Seconds at hour:00 on today's date plus dayOffset. */
	private static long at(int dayOffset, int hour) {
		// Local time, the same calendar the day boundaries are judged in.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, dayOffset);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis() / 1000;
	}

	private static FoursquareVenue venue(int checkins, double distance) {
		FoursquareVenue v = new FoursquareVenue();
		// Only checkins and distance are set; the other stats and the position stay zero.
		v.setStats(checkins, 0, 0);
		v.setLoc(0, 0, distance);
		return v;
	}
}
