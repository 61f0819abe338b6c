/*
 * Exercises the app's stores against one another. Sets go in through MainActivity.addFitness, and
 * the test reads back the per-exercise totals from WorkoutDBUtil and the per-day rows from
 * WorkoutItemDBUtil, including the FITNESS row that sums each day. Deletion is checked on
 * WorkoutDBUtil alone, with the new totals worked out by the test as the caller passes them.
 * Stored routes in LocationDBUtil are read back as a waypoint string, markers and end coordinates.
 * Config.isKm is static and shared, so it is set before use and put back to miles after each test.
 */
package com.obdenor.fitnessmate2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Calendar;

/**
 * The running totals (WorkoutDBUtil) and the route fixes (LocationDBUtil) as the app writes and
 * reads them, with the day's records (WorkoutItemDBUtil) they go with.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkoutDBTest {

	/**
	 * Exercise indexes used as the first argument of every store call below; FITNESS names the
	 * per-day summary row that addFitness maintains.
	 */
	private static final int SQUAT = 0, TREADMILL = 6, WALK = 7, WEIGHT = 8, FITNESS = 12, HEART_RATE = 13;

	@After
	public void tearDown() {
		// The unit flag is a static field that outlives the test, and the mile-based expectations
		// in this class depend on it.
		Config.isKm = false;
	}

	@Test
	public void addedSetsGrowTheTotalsAndTodaysFitnessRow() {
		// addFitness is an instance method of MainActivity, so a fully set-up activity is built
		// first, and the DB utils use it as their context.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		WorkoutDBUtil workouts = new WorkoutDBUtil(main);
		WorkoutItemDBUtil items = new WorkoutItemDBUtil(main);
		// today's noon, so that the sets fall on today whenever the test runs
		Calendar noon = Calendar.getInstance();
		noon.set(Calendar.HOUR_OF_DAY, 12);
		// Epoch seconds, the unit every stored time uses here; the two squat sets sit two minutes
		// and one minute before this noon.
		long today = noon.getTimeInMillis() / 1000;
		// yesterday's fitness row, which today's sets must leave alone
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DATE, -1);
		yesterday.set(Calendar.HOUR_OF_DAY, 12);
		// Inserted before any set, so the count of 10 checked later shows that addFitness left
		// another day's FITNESS row as it was.
		long yesterdayId = items.insertTuple(FITNESS, yesterday.getTimeInMillis() / 1000, 600, 10, 0, 50, "");

		// Set here as well because the treadmill distance below is given in miles and checked in
		// metres only under this setting.
		Config.isKm = false;
		main.addFitness(SQUAT, 0, 1, 12, today - 120);
		main.addFitness(SQUAT, 0, 2, 15, today - 60);
		main.addFitness(TREADMILL, 0, 30, 5, today); // 5 miles

		WorkoutDBTuple squat = workouts.getTuple(SQUAT);
		assertEquals(2, squat.getTotalWorkout());
		assertEquals(2, squat.getUncheckCount());
		// 180 seconds: the assertion ties the third arguments 1 and 2 to minutes, 60 + 120.
		assertEquals(180, squat.getTotalTime());
		assertEquals(27, squat.getTotalRep());
		assertEquals(15, squat.getMaxRep());
		// Sum of squared reps, 144 + 225 = 369, compared exactly.
		assertEquals(12 * 12 + 15 * 15, squat.getSSRep(), 0);
		// The totals point at the newest SQUAT history row and its start time, today - 60, not at
		// the earlier set.
		assertEquals(items.getLastTuple(SQUAT).getId(), squat.getLastHistTuple());
		assertEquals(today - 60, squat.getLastTupleTime());
		// 5 miles at 1609.34 m each is 8046.7 m, so the distance is stored in metres whatever unit
		// is on show.
		assertEquals(8046.7f, workouts.getTuple(TREADMILL).getTotalDist(), 0.1f);
		// the fitness list puts the latest exercises first
		assertEquals(Arrays.asList(TREADMILL, SQUAT, FITNESS), workouts.getSortedTuples().subList(0, 3));

		assertEquals(2, (int) items.getTodaySum(SQUAT, 4));
		// The expected 27 is 12 + 15 from the two sets, the same figure the FITNESS row must reach
		// below.
		assertEquals(27, (int) items.getTodaySum(SQUAT, 2));
		// the first set of the day opens today's fitness row, later ones add to it
		assertEquals(1, (int) items.getTodaySum(FITNESS, 4));
		assertEquals(27, (int) items.getTodaySum(FITNESS, 2));
		// 180 seconds of squats plus the treadmill's 30, which arrives as 1800 seconds.
		assertEquals(180 + 1800, (int) items.getTodaySum(FITNESS, 1));
		assertEquals(8046.7f, items.getTodaySum(FITNESS, 3), 0.1f);
		// The FITNESS total points at today's summary row as its last history row, yet its own
		// workout count stays 0.
		assertEquals(items.getLastTupleId(FITNESS), workouts.getTuple(FITNESS).getLastHistTuple());
		assertEquals(0, workouts.getTuple(FITNESS).getTotalWorkout());
		// Yesterday's row keeps the count it was inserted with and stays the single FITNESS row of
		// that day.
		assertEquals(10, items.getTuple(yesterdayId).getCount());
		assertEquals(1, (int) items.getYesterdaySum(FITNESS, 4));
	}

	@Test
	public void aSetAddedForAnotherDayCountsInThatDaysFitnessRow() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		WorkoutItemDBUtil items = new WorkoutItemDBUtil(main);
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DATE, -1);
		yesterday.set(Calendar.HOUR_OF_DAY, 12);
		// Noon of yesterday in seconds; both sets are dated from it although they are added today.
		long start = yesterday.getTimeInMillis() / 1000;

		main.addFitness(SQUAT, 0, 10, 20, start); // opens that day's row
		main.addFitness(SQUAT, 0, 5, 10, start + 3600); // adds to it
		// The returned value is used as a row id, so 0 would mean no FITNESS row exists for that
		// day.
		long id = items.getDaySum(FITNESS, 4, start);
		assertNotEquals(0, id);
		WorkoutItemDBTuple total = items.getTuple(id);
		// 900 = (10 + 5) × 60 seconds and 30 = 20 + 10; the row keeps the first set's start time,
		// not the later one's.
		assertEquals(900, total.getDuration());
		assertEquals(30, total.getCount());
		assertEquals(start, total.getStartTime());
		assertEquals(1, (int) items.getYesterdaySum(FITNESS, 4));
		// Today has no FITNESS row because both sets were dated yesterday.
		assertEquals(0, (int) items.getTodaySum(FITNESS, 4));
	}

	@Test
	public void theDaysWeightAndHeartRateAreItsNewestValues() {
		// No MainActivity is needed because the rows are inserted directly; weight and heart rate
		// keep their reading as meta text.
		WorkoutItemDBUtil items = new WorkoutItemDBUtil(RuntimeEnvironment.getApplication());
		Calendar noon = Calendar.getInstance();
		noon.set(Calendar.HOUR_OF_DAY, 12);
		long today = noon.getTimeInMillis() / 1000;
		items.insertTuple(WEIGHT, today - 60, 0, 0, 0, 0, "78.2");
		items.insertTuple(WEIGHT, today, 0, 0, 0, 0, "77.1");
		items.insertTuple(HEART_RATE, today - 60, 0, 0, 0, 0, "60");
		items.insertTuple(HEART_RATE, today, 0, 0, 0, 0, "72");
		// The newer of the two readings wins for each kind, and it comes back parsed from meta
		// into the calorie field as a float.
		assertEquals(77.1f, items.getLastTupleDay(WEIGHT).getCalorie(), 0.001f);
		assertEquals(72f, items.getLastTupleDay(HEART_RATE).getCalorie(), 0);
		assertEquals("2", items.getLastTupleDay(WEIGHT).getMeta()); // the day's count
	}

	@Test
	public void deletingASetTakesItOutOfTheTotals() {
		// The totals are built with appendTuple directly, so no history rows exist and only the
		// totals table is exercised.
		WorkoutDBUtil workouts = new WorkoutDBUtil(RuntimeEnvironment.getApplication());

		// counted exercise: reps and time go, as WorkoutItemActivity passes them recomputed
		workouts.appendTuple(1, SQUAT, 60, 12, 0, 1000);
		// Each call gives history id, exercise, seconds, reps, distance and time; the later call
		// sets the last-history pointer to 2 and 2000.
		workouts.appendTuple(2, SQUAT, 90, 15, 0, 2000);
		WorkoutDBTuple total = workouts.getTuple(SQUAT);
		// The caller passes the new count, the new rep total (27 − 15 = 12), the max and the
		// seconds to remove (90); the tuple is read only to work these out.
		workouts.deleteTupleFit(SQUAT, total.getTotalWorkout() - 1, total.getTotalRep() - 15, total.getMaxRep(), 90);
		WorkoutDBTuple squat = workouts.getTuple(SQUAT);
		assertEquals(1, squat.getTotalWorkout());
		assertEquals(1, squat.getUncheckCount());
		assertEquals(12, squat.getTotalRep());
		assertEquals(60, squat.getTotalTime());
		// Deleting leaves the last-history pointer and time on the deleted set's id 2 and time
		// 2000.
		assertEquals(2, squat.getLastHistTuple());
		assertEquals(2000, squat.getLastTupleTime());
		// time never goes below zero
		workouts.deleteTupleFit(SQUAT, 0, 0, 15, 600);
		assertEquals(0, workouts.getTuple(SQUAT).getTotalTime());

		// distance exercise: distance goes, reps stay untouched
		workouts.appendTuple(3, TREADMILL, 600, 0, 2000, 3000);
		workouts.appendTuple(4, TREADMILL, 900, 0, 3000, 4000);
		total = workouts.getTuple(TREADMILL);
		// 5000 − 3000 leaves 2000 m, and 1500 − 900 leaves 600 s.
		workouts.deleteTupleFit(TREADMILL, total.getTotalWorkout() - 1, total.getTotalDist() - 3000, total.getMaxDist(), 900);
		WorkoutDBTuple treadmill = workouts.getTuple(TREADMILL);
		assertEquals(1, treadmill.getTotalWorkout());
		assertEquals(2000, treadmill.getTotalDist(), 0.01f);
		assertEquals(600, treadmill.getTotalTime());

		// steps are kept in totalRep; the walked distance stays
		workouts.appendTuple(5, WALK, 3600, 5000, 3500, 5000);
		workouts.appendTuple(6, WALK, 1800, 3000, 2100, 6000);
		total = workouts.getTuple(WALK);
		// deleteTuple takes no seconds; 8000 − 3000 steps leave 5000, while the distance stays at
		// 3500 + 2100 = 5600.
		workouts.deleteTuple(WALK, total.getTotalWorkout() - 1, total.getTotalRep() - 3000, total.getMaxRep());
		WorkoutDBTuple walk = workouts.getTuple(WALK);
		assertEquals(1, walk.getTotalWorkout());
		assertEquals(5000, walk.getTotalRep());
		assertEquals(5600, walk.getTotalDist(), 0.01f);
	}

	@Test
	public void routeFixesComeBackAsWaypointsAndEnds() {
		Context app = RuntimeEnvironment.getApplication();
		LocationDBUtil locations = new LocationDBUtil(app);
		// stored as the service stores a route: start, the fixes on the way, end
		long start = locations.insertTuple(1000, 37.5f, 127.25f, 0, 0, 0);
		// Latitudes step by 0.125, which a float holds exactly, so the printed coordinates match
		// the expected strings digit for digit.
		for (int i = 1; i <= 8; i++)
			locations.insertTuple(1000 + 60 * i, 37.5f + i * 0.125f, 127.25f, 0, 10, 0);
		long end = locations.insertTuple(2000, 38.625f, 127.25f, 0, 0, 0);

		// at most six, in the form the directions request takes
		assertEquals("37.625,127.25%7C37.75,127.25%7C37.875,127.25%7C38.0,127.25%7C38.125,127.25%7C38.25,127.25",
				locations.getWaypoints(start, end));
		// Markers cover all eight intermediate rows, unlike the waypoint string, which stops after
		// six.
		assertEquals(8, locations.getWaypointMarker(start, end).size());
		// Split from the same "start,end" text that transport history rows carry as meta.
		String[] ids = (start + "," + end).split(",");
		// false yields start then end, each as latitude and longitude; true swaps the two ends.
		assertArrayEquals(new Double[] { 37.5, 127.25, 38.625, 127.25 }, locations.getLatLng(ids, false));
		assertArrayEquals(new Double[] { 38.625, 127.25, 37.5, 127.25 }, locations.getLatLng(ids, true));

		// a route with nothing between its ends
		long start2 = locations.insertTuple(3000, 37.5f, 127.25f, 0, 0, 0);
		long end2 = locations.insertTuple(4000, 37.75f, 127.25f, 0, 0, 0);
		assertEquals("", locations.getWaypoints(start2, end2));
		assertEquals(0, locations.getWaypointMarker(start2, end2).size());
		// An id one past the last inserted row has no row, and getTuple answers null.
		assertNull(locations.getTuple(end2 + 1));
	}

	@Test
	public void aPastDaysPlaceCountsItsOwnStay() {
		WorkoutItemDBUtil items = new WorkoutItemDBUtil(RuntimeEnvironment.getApplication());
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DATE, -1);
		yesterday.set(Calendar.HOUR_OF_DAY, 12);
		// A 5400-second stay recorded at yesterday's noon, with meta in the comma form place rows
		// use.
		items.insertTuple(11, yesterday.getTimeInMillis() / 1000, 5400, 0, 0, 0, "37.4,-122.1,10,Home");
		// Unlike the other calls here, getTupleRequestedDay2 is bracketed by an explicit open and
		// close of the store.
		items.open();
		WorkoutItemDBTuple place = items.getTupleRequestedDay2(11, 1);
		items.close();
		// the activity tab shows the stay's end: its start plus this count
		assertEquals(5400, place.getCount());
	}
}
