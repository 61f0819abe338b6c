/*
 * Checks Utility and WorkoutItemDBUtil on fixed inputs: history rows are inserted with insertTuple
 * and read back through getViewTuples, and the helpers for sleep sums, heart-rate and BMI bands,
 * goals, saved places and venues are called directly. Every test runs in Seoul's zone, and
 * tearDown restores the zone and the Config statics the tests set so unit and place state never
 * leak.
 */
package com.obdenor.fitnessmate2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Utility's history histograms as the history screens get them, then the rules its helpers hold.
 * Hours of day are Seoul's (no daylight saving), whatever the machine's zone.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilityTest {

	/**
	 * One hour in ms.
	 */
	private static final long H = 3600000L;

	private Application app;
	private TimeZone zone;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Seoul"));
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(zone);
		Config.isKm = false;
		// -1 is the unsaved value that isHome and isWork must reject.
		Config.homeLat = Config.homeLng = Config.workLat = Config.workLng = -1;
	}

	/** Local time in ms, days from today. */
	private static long at(int day, int hour, int minute) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, day);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	/** A night stored as the service stores it: start is the wake-up in s, distance hours*1000. */
	private static void night(WorkoutItemDBUtil items, long bedMs, float hours) {
		// Example: bed at 22:30 for 8 h stores a wake-up of 06:30 the next morning, in s.
		long wake = (bedMs + (long) (hours * H)) / 1000;
		items.insertTuple(9, wake, (long) (hours * 3600), 0, hours * 1000, 0, "");
	}

	@Test
	public void historyHistogramsBandDailyStepsBedtimesAndWakeups() {
		WorkoutItemDBUtil items = new WorkoutItemDBUtil(app);
		int[] steps = {1000, 6000, 6500, 11000, 13000};
		for (int i = 0; i < steps.length; i++)
			items.insertTuple(7, at(-2 - i, 12, 0) / 1000, 3600, steps[i], steps[i] * 0.737f, 0, "");
		AllTuples walk = items.getViewTuples(7, 30, app);
		assertEquals(walk.name3.length, walk.values3.size());
		// Six bands in order: 1000 falls alone in the first, the second is empty, and 6000 and
		// 6500 share the third.
		assertEquals(Arrays.asList(1f, 0f, 2f, 0f, 1f, 1f), walk.values3);

		night(items, at(-6, 20, 0), 9);		// < 9pm, up before 6am
		night(items, at(-5, 22, 30), 8);	// 11pm band, up 6:30
		night(items, at(-4, 23, 30), 8);	// 12pm band, up 7:30
		night(items, at(-2, 0, 30), 7);		// 1am band, up 7:30
		night(items, at(-1, 2, 30), 9);		// last band, up 11:30
		AllTuples sleep = items.getViewTuples(9, 30, app);
		// One value per night, in hours, in date order.
		assertEquals(Arrays.asList(9f, 8f, 8f, 7f, 9f), sleep.values1);
		assertEquals(sleep.name2.length, sleep.values2.size());
		assertEquals(Arrays.asList(1f, 0f, 1f, 1f, 1f, 1f), sleep.values2);
		assertEquals(sleep.name3.length, sleep.values3.size());
		// Wake-ups: 05:00 in the first band, 06:30 in the second, both 07:30s in the third, 11:30
		// in the last.
		assertEquals(Arrays.asList(1f, 1f, 2f, 0f, 0f, 1f), sleep.values3);
	}

	@Test
	public void deletingTheLastSampleNamesEachRecordUntilTheLogIsEmpty() {
		UtilityFile log = new UtilityFile();
		log.initFile("samples.txt", false);
		log.openWriteFile();
		log.writeToFile("start,1,2,squat,1.0,3");
		log.writeToFile("0.1,0.2,0.3");
		log.writeToFile("start,1,2,lunge,1.0,3");
		log.writeToFile("0.4,0.5,0.6");
		log.closeWriteFile();
		// Each call removes the last record, headed by a "start" line with the name in its fourth
		// field, and returns that name; null once none is left.
		assertEquals("lunge", log.deleteLastSample());
		assertEquals("squat", log.deleteLastSample());
		assertEquals(null, log.deleteLastSample());
	}

	@Test
	public void sleepAndWakeupSumsTellANightFromANap() {
		// SensorListenerService: still time is sleep when cusum > 4.2e6 and cusum/duration > 0.3,
		// and the night ends when the wake-up sums pass 70000
		double night = Utility.sleepCUSUM(at(-1, 23, 0), 8 * H);
		// Eight hours from 23:00 passes both limits; two hours from 14:00 and four from 13:00 fail
		// one, and a lone hour at 2:00 falls short of the sum, so length counts as well as the
		// hour.
		assertTrue(night > 4.2e6 && night / (8 * H) > 0.3);
		double nap = Utility.sleepCUSUM(at(-1, 14, 0), 2 * H);
		assertFalse(nap > 4.2e6 && nap / (2 * H) > 0.3);
		double afternoon = Utility.sleepCUSUM(at(-1, 13, 0), 4 * H);
		assertFalse(afternoon > 4.2e6 && afternoon / (4 * H) > 0.3);
		double hourAt2am = Utility.sleepCUSUM(at(-1, 2, 0), H);
		assertFalse(hourAt2am > 4.2e6);

		// The same 90000-ms span ends the night at 07:30 but not at 03:00.
		assertTrue(Utility.wakeupCUSUM(at(-1, 7, 30), 90000) > 70000);
		assertTrue(Utility.wakeupCUSUM(at(-1, 3, 0), 90000) < 70000);
	}

	@Test
	public void heartRateZonesFollowAgeAndBpm() {
		Config.age = 37; // HRmax 183
		// Bounds are 80, 70, 60 and 50% of 183, rounded: 146.4 → 146, 128.1 → 128, 109.8 → 110,
		// 91.5 → 92.
		assertArrayEquals(new String[] {"> 146", "128-146", "110-128", "92-110", "< 92"}, Utility.heartRateZoneRangeInfo(37));
		assertEquals("> 146", Utility.heartRateZoneRange("147"));
		// A bound belongs to the lower band: 146 is "128-146", 147 is "> 146".
		assertEquals("128-146", Utility.heartRateZoneRange("146"));
		assertEquals("< 92", Utility.heartRateZoneRange("80"));
		assertEquals(app.getString(R.string.HRZ_fatburnzone) + " 115", Utility.heartRateZoneNoColor(app, "115"));
		String peak = Utility.heartRateZone(app, "170");
		assertTrue(peak, peak.matches("<font color=#[0-9A-Fa-f]{6}>" + app.getString(R.string.HRZ_peak) + "</font>"));

		// 60 and 90 are both normal; low ends at 59 and high starts at 91.
		assertEquals(app.getString(R.string.low) + " 59", Utility.getHBStat(app, "59"));
		assertEquals(app.getString(R.string.normal) + " 60", Utility.getHBStat(app, "60"));
		assertEquals(app.getString(R.string.normal) + " 90", Utility.getHBStat(app, "90"));
		assertEquals(app.getString(R.string.high) + " 91", Utility.getHBStat(app, "91"));
	}

	@Test
	public void bmiBandsAndTheirWeightsFollowTheUnitOnShow() {
		// Each band includes its lower bound: 18.5 is normal, 25 high, 30 obese.
		assertEquals(app.getString(R.string.low), Utility.getBMIStat(app, "18.4"));
		assertEquals(app.getString(R.string.normal), Utility.getBMIStat(app, "18.5"));
		assertEquals(app.getString(R.string.high), Utility.getBMIStat(app, "25"));
		assertEquals(app.getString(R.string.obese), Utility.getBMIStat(app, "30"));
		assertEquals("18.5-25", Utility.getBMIStatRange("24.9"));
		assertEquals("25-30", Utility.getBMIStatRange("29.9"));

		Config.isKm = true;
		// For 178: 30 × 1.78² ≈ 95.05 → 95.1, 25 × 1.78² ≈ 79.2, 18.5 × 1.78² ≈ 58.6 in kg; with
		// isKm false the same bounds come in pounds, 95.05 × 2.2046 ≈ 209.6.
		assertArrayEquals(new String[] {"> 95.1", "79.2-95.1", "58.6-79.2", "< 58.6"}, Utility.BMIZoneRangeInfo(178));
		Config.isKm = false;
		assertArrayEquals(new String[] {"> 209.6", "174.6-209.6", "129.2-174.6", "< 129.2"}, Utility.BMIZoneRangeInfo(178));
	}

	@Test
	public void idealGoalsOfTheDefaultUserFollowTheUnit() {
		Config.weight = 80;
		assertEquals(2300, Utility.getIdealCal());
		Config.isKm = true;
		assertEquals(70, Utility.getIdealWeightForGoal(178));
		Config.isKm = false;
		// 70 kg is about 154 lb, so the goal follows the unit flag.
		assertEquals(154, Utility.getIdealWeightForGoal(178));
	}

	@Test
	public void homeAndWorkMatchOnlyNearbyOnceSaved() {
		// Unsaved places never match, through both the numeric and string overloads.
		assertFalse(Utility.isHome(-1, -1));
		assertFalse(Utility.isWork("-1.0", "-1.0"));
		Config.homeLat = 37.4;
		Config.homeLng = -122.1;
		assertTrue(Utility.isHome(37.4005, -122.1));	// 56 m
		assertTrue(Utility.isHome("37.4005", "-122.1"));
		assertFalse(Utility.isHome(37.41, -122.1));		// 1.1 km
		assertFalse(Utility.isWork(37.4, -122.1));
	}

	@Test
	public void findPOINamesTheNearestVenueFoursquareStored() {
		assertEquals("", Utility.findPOI(37.4, -122.1, app));
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("POI", "37.4,-122.1,Corner Cafe,Coffee Shop;37.4006,-122.1,Book Nook,Bookstore;").commit();
		// The stored "POI" value holds lat,lng,name,category entries ending in ";"; 37.4001 is 11
		// m from the cafe and 56 m from the bookshop, 37.4005 the reverse, so the nearer entry's
		// name and category come back.
		assertEquals("Corner Cafe,Coffee Shop", Utility.findPOI(37.4001, -122.1, app));
		assertEquals("Book Nook,Bookstore", Utility.findPOI(37.4005, -122.1, app));
		// About 1 km from both entries, so nothing matches and the result is empty.
		assertEquals("", Utility.findPOI(37.41, -122.1, app));
	}
}
