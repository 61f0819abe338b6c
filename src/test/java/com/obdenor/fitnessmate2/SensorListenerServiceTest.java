/*
 * Drives SensorListenerService and its listeners as the phone would: gyroscope, step-counter and
 * accelerometer samples, network fixes, alarms and broadcasts, with the main looper's clock moved
 * between them. Each scenario starts the service with startAt and feeds events through the helpers
 * at the bottom. It then reads what the service left in WorkoutItemDBUtil and LocationDBUtil rows,
 * preferences, TextToSpeech output, notifications, alarms and the "updateNow" broadcasts caught in
 * setUp. Config's static flags and the geocoder's answer are shared across tests, so tearDown puts
 * them back.
 */
package com.obdenor.fitnessmate2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Polyline;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import standin.VenueServer;

/**
 * SensorListenerService's jobs, each from the host's sensor, location and alarm events to what the
 * service stores, says and shows. The app's package is instrumented so that the service's clock
 * is the looper's: the tests move it with the events. Days are today's date (SQLite's 'now'
 * decides which rows are today's).
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(instrumentedPackages = {"com.obdenor.fitnessmate2"}, shadows = {SensorListenerServiceTest.AddressBook.class})
public class SensorListenerServiceTest {

	/** The host's geocoder, answering every position with the address set here. */
	@Implements(Geocoder.class)
	public static class AddressBook {
		/**
		 * Shared by every test and read on each lookup; tearDown empties it so one test's address
		 * never reaches the next.
		 */
		static List<Address> answer = Collections.emptyList();

		/**
		 * Ignores the position and maxResults: every lookup gets the same list, which may be
		 * empty.
		 */
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			return answer;
		}
	}

	private Application app;
	private SensorManager sensors;
	private Sensor gyro, stepCounter;
	private SharedPreferences prefs;
	private WorkoutItemDBUtil items;
	private ServiceController<SensorListenerService> service;
	// The "method" extra of each "updateNow" local broadcast, in arrival order.
	private final List<String> nowCalls = new ArrayList<String>();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
		stepCounter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
		shadowOf(sensors).addSensor(gyro);
		shadowOf(sensors).addSensor(stepCounter);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER, true);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// not a first run: no welcome, places start after a stay
		app.getSharedPreferences("com.obdenor.fitnessmate2", 0).edit().putInt("runcount", 5).commit();
		prefs.edit().putLong("positivePeakTime", 1).commit();
		items = new WorkoutItemDBUtil(app);
		Config.isActivityOn = false; // no screen: the service runs in the background
		// lookups (venue search, geocoder) run as they are started; their results come on the looper
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				nowCalls.add(intent.getStringExtra("method"));
			}
		}, new IntentFilter("updateNow"));
	}

	@After
	public void tearDown() {
		// Null when a test has already destroyed the service itself, so it is never destroyed
		// twice.
		if (service != null) service.destroy();
		AddressBook.answer = Collections.emptyList();
		Config.isActivityOn = true;
	}

	// Gyroscope samples come 10 ms apart through gyro, so still(250) is 2.5 s, turning(12) 0.12 s
	// and squats(12) 3120 samples, 31.2 s. The "DutyCycle" alarm can only be fired once the
	// service has scheduled it, since fire fails otherwise.
	@Test
	public void exerciseIsDetectedCountedSpokenAndStored() {
		prefs.edit().putBoolean("isFitnessStarted", true).commit();
		startAt(0, 10, 0);
		still(250); // the service's rate estimate
		fire("DutyCycle"); // wakes the gyroscope listener
		turning(12); // picked up
		squats(12);
		still(600);

		String name = app.getString(R.string.squat);
		List<String> spoken = spoken();
		assertTrue(spoken.toString(), spoken.contains(name + " " + app.getString(R.string.detected)));
		WorkoutItemDBTuple set = items.getLastTuple(0);
		// Every rep fed must be counted; the calorie check below works out to 12 × 5 × 80 × 2.6 /
		// 3600 ≈ 3.47, with 0.05 of slack.
		assertEquals(12, set.getCount());
		assertTrue(spoken.contains(Integer.toString(set.getCount())));
		// The stop message is rebuilt with the same Config.getStopTxt call and stored count, so
		// the test follows its wording.
		assertTrue(spoken.contains(Config.getStopTxt(0, name, false, set.getCount(), 0, 0)));
		// MET 5 at the default 80 kg for each 2.6-s rep
		assertEquals(12 * 5 * 80 * 2.6f / 3600, set.getCalorie(), 0.05f);
		// the day's fitness total
		assertEquals(1, (int) items.getTodaySum(12, 4));
		assertEquals(set.getCount(), (int) items.getTodaySum(12, 2));
		assertTrue(nowCalls.contains("initUI") && nowCalls.contains("updateUI"));
	}

	// The counter reports a running total: 1000 is the baseline, and the readings 3000, 5000, 7000
	// and 9000, each 1000 s apart, add 8000 steps over 4000 s.
	@Test
	public void stepsFillTheDaysWalkRowAndMeetTheGoal() {
		startAt(0, 9, 0);
		steps(1000);
		for (int i = 1; i <= 4; i++) {
			idle(Duration.ofSeconds(1000)); // 2000 steps of 0.5 s
			steps(1000 + 2000 * i);
		}
		WorkoutItemDBTuple walk = items.getLastTuple(7);
		assertEquals(8000, walk.getCount());
		// Steps times Config.stride divided by 100, within one unit.
		assertEquals(8000 * Config.stride / 100, walk.getDistance(), 1);
		assertEquals(4000, walk.getDuration());
		assertTrue(title(0).startsWith(app.getString(R.string.walk_goal_met)));
	}

	// The 77 steps above the reading of 1000 are still pending when the service is destroyed; a
	// later "onResume" broadcast must not write them, so the row keeps the count read before
	// destroy.
	@Test
	public void aStoppedServiceNoLongerWritesItsStepsWhenTheScreenResumes() {
		startAt(0, 9, 0);
		steps(1000);
		idle(Duration.ofSeconds(60));
		steps(1077); // pending: the service writes steps a hundred at a time in the background
		int stored = items.getLastTuple(7).getCount();
		service.destroy();
		service = null;

		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("onResume"));
		// Runs any receiver work the broadcast queued before the row is read again.
		idle(Duration.ZERO);
		assertEquals(stored, items.getLastTuple(7).getCount());
	}

	// From 22:00 yesterday: 2.5 s still, 1 s turning, 22 s still, then nine idle hours bring the
	// clock to about 07:00:25; the 15000 turning samples are 150 s of movement after the alarm.
	@Test
	public void aNightBetweenWakeupsIsStoredSpokenAndNotified() {
		startAt(-1, 22, 0);
		still(250);
		fire("DutyCycle");
		turning(100); // awake
		still(2200); // the phone is put down: the listener goes to sleep
		idle(Duration.ofHours(9)); // 7:00
		fire("DutyCycle");
		turning(15000); // up and about: the gyroscope wakes and sleeps every 20 s

		WorkoutItemDBTuple night = items.getLastTuple(9);
		assertNotNull(night);
		// Whole hours by integer division, so any stored night from 9:00:00 to 9:59:59 passes.
		assertEquals(9, night.getDuration() / 3600);
		// Seven more seconds of looper time before the saved sleep time, the speech and the
		// notification are read.
		idle(Duration.ofSeconds(7));
		long sleepSeconds = prefs.getLong("sleepTime", 0);
		assertEquals(night.getDuration(), sleepSeconds);
		assertTrue(spoken().contains(Config.sleepTimeTTS(sleepSeconds, 0)));
		assertEquals(app.getString(R.string.sleep) + ": " + Utility.normalTime(sleepSeconds), title(0));
	}

	// The local VenueServer answers the venue search and the geocoder shadow answers with one
	// street address; both are put back in finally even when an assertion fails.
	@Test
	public void staysBecomePlacesWithAVenueOrAnAddress() throws Exception {
		VenueServer venues = new VenueServer().add("Corner Cafe", "Coffee Shop", 37.4001, -122.1002, 900, "1 Main St", "Town");
		venues.start();
		String url = Config.foursquareUrl;
		try {
			Config.foursquareUrl = venues.getBaseUrl();
			Address address = new Address(Locale.US);
			address.setAddressLine(0, "12 Quiet Road");
			AddressBook.answer = Collections.singletonList(address);
			startAt(0, 10, 0);

			// Fixes at 10:05 through 10:30, about 20 m from the venue's coordinates; the stay's
			// stored duration is first to last fix, 25 min.
			for (int i = 0; i < 6; i++) fix(37.4000, -122.1000, 30, 5); // 25 min at the cafe
			WorkoutItemDBTuple cafe = items.getLastTuple(11);
			assertTrue(cafe.getMeta(), cafe.getMeta().endsWith(",Corner Cafe,Coffee Shop"));

			// 37.4180 is 0.018° north, about 2.0 km, reached after an hour.
			idle(Duration.ofMinutes(60)); // a slow walk of 2 km
			for (int i = 0; i < 3; i++) fix(37.4180, -122.1000, 30, 5);
			WorkoutItemDBTuple home = items.getLastTuple(11);
			// A new place row must be opened rather than the cafe's extended, and with no venue
			// near, its meta ends with the geocoder's address.
			assertNotEquals(cafe.getId(), home.getId());
			assertTrue(home.getMeta(), home.getMeta().endsWith(",12 Quiet Road"));
			// Read again by id so the duration is the one stored after the stay ended.
			assertEquals(25 * 60, items.getTuple(cafe.getId()).getDuration());
		} finally {
			Config.foursquareUrl = url;
			venues.stop();
		}
	}

	@Test
	public void aBikeRideIsStoredAsARouteWithItsWaypoints() throws Exception {
		// Each 0.0135° of latitude is about 1.5 km: fixes at 14:00, 14:05, 14:10 and 14:15 cover
		// 4.5 km in 15 min, and the fix at 14:20 on the same spot ends the ride.
		startAt(0, 14, 0);
		fix(37.4000, -122.1000, 10, 0);
		fix(37.4135, -122.1000, 10, 5); // 1.5 km in 5 min: the trip starts
		// activity recognition through the client and ActivityRecognitionService
		PendingIntent updates = PendingIntent.getService(app, 0, new Intent(app, ActivityRecognitionService.class),
				PendingIntent.FLAG_NO_CREATE);
		// FLAG_NO_CREATE gives null unless this PendingIntent already exists, so it proves
		// activity updates to ActivityRecognitionService were requested when the service started.
		assertNotNull(updates);
		Intent result = new Intent();
		new ActivityRecognitionResult(new DetectedActivity(DetectedActivity.ON_BICYCLE, 90)).writeTo(result);
		updates.send(app, 0, result);
		// Sending the PendingIntent only records a started service; the IntentService is then
		// built and run by hand on that intent.
		Intent started = shadowOf(app).getNextStartedService();
		Robolectric.buildIntentService(ActivityRecognitionService.class, started).create().handleIntent();
		idle(Duration.ZERO);
		assertEquals(Config.MOT_BIKE, prefs.getInt("routeMode", 0));

		fix(37.4270, -122.1000, 10, 5);
		fix(37.4405, -122.1000, 10, 5);
		fix(37.4405, -122.1000, 10, 5); // stopped

		WorkoutItemDBTuple ride = items.getLastTuple(14);
		assertNotNull(ride);
		assertEquals(15 * 60, ride.getDuration());
		assertEquals(4500, ride.getDistance(), 50);
		// The ride's meta starts with the location ids of its first and last fix; the two fixes
		// between them must be stored as waypoints.
		String[] ends = ride.getMeta().split(",");
		LocationDBUtil locations = new LocationDBUtil(app);
		assertEquals(2, locations.getWaypointMarker(Long.parseLong(ends[0]), Long.parseLong(ends[1])).size());
		assertEquals(37.4000, locations.getTuple(Long.parseLong(ends[0])).getLat(), 0.0001);
		assertEquals(37.4405, locations.getTuple(Long.parseLong(ends[1])).getLat(), 0.0001);
		assertEquals(1, (int) items.getTodaySum(12, 4)); // a ride counts as fitness
	}

	@Test
	public void theMidnightAlarmRollsTheDayOver() {
		// Yesterday's walk row is captured first; 1000 is the baseline, 1250 adds 250 at 23:52:05,
		// and 8 min 1 s more pass midnight before the reset alarm fires.
		startAt(-1, 23, 50);
		WorkoutItemDBTuple yesterday = items.getLastTuple(7);
		steps(1000);
		idle(Duration.ofSeconds(125));
		steps(1250); // pending, under the 100-step flush
		idle(Duration.ofMinutes(8).plusSeconds(1)); // 00:00:06
		fire("resetWorkoutUI");

		// The pending 250 must land in yesterday's row and in the WorkoutDBUtil total for type 7,
		// while today's new row starts at zero.
		assertEquals(250, items.getTuple(yesterday.getId()).getCount());
		assertEquals(250, new WorkoutDBUtil(app).getTuple(7).getTotalRep());
		WorkoutItemDBTuple today = items.getLastTuple(7);
		assertNotEquals(yesterday.getId(), today.getId());
		assertEquals(0, today.getCount());
		// The reset alarm must be set again about a day ahead, with one second of slack.
		assertTrue(scheduled("resetWorkoutUI") >= ShadowSystem.currentTimeMillis() + AlarmManager.INTERVAL_DAY - 1000);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void theNowPageDrawsTheWalkOnItsMap() throws Exception {
		// Page 3 of the pager is shown and the looper run before any event, so its views are in
		// place to be updated.
		startAt(0, 16, 0);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(3);
		idle(Duration.ZERO);

		steps(1000);
		fix(37.4000, -122.1000, 30, 0);
		idle(Duration.ofMinutes(5));
		// Readings 1000, 1600 and 2200 give 1200 steps in all, the value TextView021 must show.
		steps(1600); // 600 steps of 0.5 s
		// 0.0036° of latitude is about 400 m; the map must end with one polyline of two points
		// whose second is the last fix.
		fix(37.4036, -122.1000, 30, 0);
		idle(Duration.ofMinutes(5));
		steps(2200);
		fix(37.4072, -122.1000, 30, 0);

		assertEquals("1200", ((TextView) main.findViewById(R.id.TextView021)).getText().toString());
		Field lines = GoogleMap.class.getDeclaredField("polylines");
		lines.setAccessible(true);
		List<Polyline> route = (List<Polyline>) lines.get(((MapView) main.findViewById(R.id.map)).getMap());
		assertEquals(1, route.size());
		assertEquals(2, route.get(0).getPoints().size());
		assertEquals(37.4072, route.get(0).getPoints().get(1).latitude, 1e-9);
	}

	@Test
	public void bootAndUpdateStartTheService() {
		// Each broadcast goes to the app's manifest receivers; getNextStartedService removes the
		// intent it returns, so each action is checked against the start it caused.
		for (String action : new String[] {Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED}) {
			app.sendBroadcast(new Intent(action));
			idle(Duration.ZERO);
			Intent started = shadowOf(app).getNextStartedService();
			assertNotNull(action, started);
			assertEquals(SensorListenerService.class.getName(), started.getComponent().getClassName());
		}
	}

	@Test
	public void trainingModeRecordsEachWindowForTheTools() throws Exception {
		GyroEventListener listener = new GyroEventListener(app);
		listener.setOnMotionListener(new GyroEventListener.OnMotionListener() {
			public void onUpdate(boolean updated, long timeDuration) {}
			public void onStart(int fitnessID, int startCount) {}
			public void onStop() {}
			public void onPause() {}
			public void onSleep(long sleepTime) {}
			public void onWakeup(long wakeupTime) {}
		});
		Config.isFitnessStarted = true;
		Config.traingFitnessIdx = 3;
		listener.enableTrainMode();
		try {
			listener.setFreqParameters(100, 1);
			long time = 1000000000L;
			for (int i = 0; i < 1000; i++) {
				time += 10000000L;
				listener.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(gyro).setTimestamp(time)
						.setValues(hoop(i * 0.01)).build());
			}
		} finally {
			Config.isTraining = false;
			Config.isFitnessStarted = false;
		}

		UtilityFile input = new UtilityFile();
		input.initFile("input.txt", true);
		List<DataModel> windows = input.readFromFile();
		assertTrue("windows " + windows.size(), windows.size() >= 8);
		for (DataModel window : windows) {
			assertEquals(app.getString(R.string.hula_hoop), window.getName());
			assertEquals(3, Utility.LinearRegression(window, new ResultList()));
		}
		// Rebuilds the tool files from what was recorded; the last line of featureAll.arff must
		// end with the hula-hoop label, whitespace removed.
		Tool.generateToolFileAll(app);
		List<String> arff = Files.readAllLines(new File(Environment.getExternalStorageDirectory(), "FitnessMate/featureAll.arff").toPath());
		assertTrue(arff.get(arff.size() - 1).endsWith("," + app.getString(R.string.hula_hoop).replaceAll("\\s+", "")));
	}

	@Test
	public void theAccelerometerCountsEachStepAfterItWakes() {
		AccelEventListener listener = new AccelEventListener(app);
		final long[] steps = {0};
		listener.setOnAccelListener(new AccelEventListener.OnAccelListener() {
			public void onStep(long stepCount, long duration) { steps[0] += stepCount; }
			public void onSleep(long duration) {}
			public void onWakeup(long wakeupTime) {}
			public void onPause() {}
		});
		listener.setFreqParameters(50, 1, SensorManager.GRAVITY_EARTH, 0, 0);
		Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// picked up in 0.14 s, held still for half a second, then ten steps of 0.5 s
		for (int i = 0; i < 7 + 25 + 250; i++) {
			double up = i < 7 ? 6 : i < 32 ? 0 : 4 * Math.sin(2 * Math.PI * (i - 32) / 25.0);
			listener.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(accel).setTimestamp(1000000000L + i * 20000000L)
					.setValues(new float[] {0, 0, (float) (SensorManager.GRAVITY_EARTH + up)}).build());
		}
		assertTrue(listener.isActive);
		assertEquals(10, steps[0]);
	}

	@Test
	public void aHulaHoopEasingToAGentleTurnIsDetected() {
		GyroEventListener listener = new GyroEventListener(app);
		final List<Integer> starts = new ArrayList<Integer>();
		listener.setOnMotionListener(new GyroEventListener.OnMotionListener() {
			public void onUpdate(boolean updated, long timeDuration) {}
			public void onStart(int fitnessID, int startCount) { starts.add(fitnessID); }
			public void onStop() {}
			public void onPause() {}
			public void onSleep(long sleepTime) {}
			public void onWakeup(long wakeupTime) {}
		});
		Config.isFitnessStarted = true;
		try {
			listener.setFreqParameters(100, 1);
			// two brisk turns, then easing over two turns to one whose yaw peaks near 0.5 rad/s
			for (int i = 0; i < 800; i++) {
				float[] v = hoop(i * 0.01);
				// Example: sample 310 gives 0.9 − 100 × 0.23 / 200 = 0.785.
				float a = (float) Math.max(0.67, Math.min(0.9, 0.9 - (i - 210) * 0.23 / 200));
				listener.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(gyro).setTimestamp(1000000000L + i * 10000000L)
						.setValues(new float[] {a * v[0], a * v[1], a * v[2]}).build());
			}
		} finally {
			Config.isFitnessStarted = false;
		}
		assertEquals(Collections.singletonList(3), starts);
	}

	/* ---- the host's events ---- */

	/** Starts the service at hh:mm on today's date plus dayOffset. */
	private void startAt(int dayOffset, int hour, int minute) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, dayOffset);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		// Set before the service is created, so everything it schedules counts from hh:mm.
		SystemClock.setCurrentTimeMillis(c.getTimeInMillis());
		// No flags and start id 1, after create, as the system would call it.
		service = Robolectric.buildService(SensorListenerService.class).create().startCommand(0, 1);
		// Runs what onCreate and onStartCommand posted to the main looper.
		idle(Duration.ZERO);
	}

	private void idle(Duration d) {
		// Runs every task due within d and leaves the clock d later; Duration.ZERO runs only what
		// is due now.
		shadowOf(Looper.getMainLooper()).idleFor(d);
	}

	/** One 10-ms gyroscope sample: rates in rad/s. */
	private void gyro(float[] values) {
		// Advancing first keeps samples 10 ms apart on the same clock the timestamps are read
		// from.
		idle(Duration.ofMillis(10));
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gyro)
				.setTimestamp(SystemClock.elapsedRealtimeNanos()).setValues(values).build(), gyro);
	}

	private void still(int samples) {
		for (int i = 0; i < samples; i++) gyro(new float[] {0, 0, 0});
	}

	private void turning(int samples) {
		for (int i = 0; i < samples; i++) gyro(new float[] {0.3f, 0.1f, 0.4f});
	}

	/** A hoop turn a second: yaw and pitch go round, with a small wobble in roll. */
	private static float[] hoop(double t) {
		return new float[] {(float) (0.817 * Math.sin(2 * Math.PI * t)), (float) (0.043 * Math.sin(4 * Math.PI * t)),
				(float) (0.86 * Math.cos(2 * Math.PI * t))};
	}

	/** Squats of 2.6 s: the phone tips forward going down and back coming up. */
	private void squats(int reps) {
		// Each rep is 260 samples, 2.6 s; s and r sum over all reps, so the tails of neighbouring
		// reps' bumps add in.
		for (int i = 0; i < reps * 260; i++) {
			double s = 0, r = 0;
			for (int rep = 0; rep < reps; rep++) {
				double t = i / 100.0 - 2.6 * rep;
				// s rises 0.65 s into a rep and falls back at 2.34 s; r follows each 0.3 s later.
				s += bump(t - 0.65) - bump(t - 2.34);
				r += bump(t - 0.95) - bump(t - 2.64);
			}
			gyro(new float[] {(float) (0.6 * s), (float) (0.4 * r), (float) (2 * s)});
		}
	}

	private static double bump(double t) {
		// A Gaussian of height 1 at t = 0 with a width of 0.25 s; at t = ±0.5 it is e^−2 ≈ 0.135.
		return Math.exp(-0.5 * (t / 0.25) * (t / 0.25));
	}

	private void steps(float total) {
		// The value is the counter's total, not a delta, so callers pass running totals.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(stepCounter)
				.setTimestamp(SystemClock.elapsedRealtimeNanos()).setValues(new float[] {total}).build(), stepCounter);
		idle(Duration.ZERO);
	}

	/** A network fix after minutesLater minutes. */
	private void fix(double lat, double lng, float accuracy, int minutesLater) {
		idle(Duration.ofMinutes(minutesLater));
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setAccuracy(accuracy);
		// Both times come from the shadow clock, so the fix carries the moment the clock was moved
		// to.
		location.setTime(ShadowSystem.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		idle(Duration.ZERO);
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	private ShadowAlarmManager.ScheduledAlarm alarm(String action) {
		for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms()) {
			// Skips alarms with no PendingIntent and matches on the saved intent's action; the
			// first match wins.
			if (a.operation != null && action.equals(shadowOf(a.operation).getSavedIntent().getAction())) return a;
		}
		// fail throws, so the null below is never returned.
		fail("no alarm " + action);
		return null;
	}

	private void fire(String action) {
		alarms().fireAlarm(alarm(action));
		idle(Duration.ZERO);
	}

	private long scheduled(String action) {
		return alarm(action).triggerAtTime;
	}

	private List<String> spoken() {
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// Empty when no TextToSpeech has been created yet, so callers can test contains directly.
		return tts == null ? Collections.<String>emptyList() : shadowOf(tts).getSpokenTextList();
	}

	private String title(int id) {
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
		// Fails naming the id rather than throwing on a missing notification.
		assertNotNull("notification " + id, n);
		return n.extras.getString(Notification.EXTRA_TITLE);
	}
}
