/*
 * Checks GisMath's distance on a 6371 km sphere and the GisPlace and GisRoute detectors that feed
 * it fixes. The tests step millisecond times by minutes or 200 s legs, and move north by metres
 * through north(), which turns metres into degrees of latitude. Each detector is fed fixes through
 * placeTest or routeTest, and its results are read from the getters afterwards.
 */
package com.obdenor.fitnessmate2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * GisMath's great-circle distance, which the place and route detectors (GisPlace, GisRoute) and
 * the home/work checks measure every fix with.
 */
public class GisMathTest {

	/** One degree of latitude on the 6371 km sphere, in metres. */
	private static final double DEGREE = 111194.9266;
	/**
	 * A mid-latitude point that the place and route tests start from.
	 */
	private static final double LAT = 37.5, LNG = 127.0;
	private static final long MIN = 60 * 1000;

	/**
	 * Moves north by a number of metres, using DEGREE metres for each degree of latitude.
	 */
	private static double north(double metres) {
		return LAT + metres / DEGREE;
	}

	@Test
	public void distanceMatchesKnownArcs() {
		// At the equator a degree of longitude equals a degree of latitude.
		assertEquals(DEGREE, GisMath.getDistMeter(0, 0, 1, 0), 0.01);
		assertEquals(DEGREE, GisMath.getDistMeter(0, 10, 0, 11), 0.01);
		// A quarter of a meridian, 6371000 × π/2.
		assertEquals(10007543.4, GisMath.getDistMeter(0, 0, 90, 0), 0.1);
		// east-west shrinks with latitude: at 60 degrees one degree is about half
		assertEquals(55596.93, GisMath.getDistMeter(60, 5, 60, 6), 0.01);
		assertEquals(GisMath.getDistMeter(LAT, LNG, 40, -74), GisMath.getDistMeter(40, -74, LAT, LNG), 1e-6);
		// The distance is symmetric and zero for the same point.
		assertEquals(0, GisMath.getDistMeter(LAT, LNG, LAT, LNG), 0);
		// the 200 m home and work radius
		assertEquals(150, GisMath.getDistMeter(LAT, LNG, north(150), LNG), 0.01);
	}

	@Test
	public void placeEndsWhenFixesStayFarFromItsMean() {
		GisPlace place = new GisPlace();
		long t0 = 1000000000000L;
		// The first fix starts the place.
		assertTrue(place.placeTest(t0, LAT, LNG, 10));
		// 150 m off is still the same place and moves its mean
		assertTrue(place.placeTest(t0 + MIN, north(150), LNG, 10));
		// The mean of 0 m and 150 m is 75 m.
		assertEquals(north(75), place.avgLat(), 1e-9);

		// fixes 600 m away (525 m from the mean) are held back; the second one ends the place
		assertTrue(place.placeTest(t0 + 2 * MIN, north(600), LNG, 10));
		// The second far fix gives false, and the place ends.
		assertFalse(place.placeTest(t0 + 3 * MIN, north(600), LNG, 10));
		// The duration runs to the last fix that was in the place, t0 + MIN.
		assertEquals(MIN, place.getDuration());

		// the next place starts at the first of the fixes held back
		place.reStart(t0 + 3 * MIN, north(600), LNG, 10);
		assertEquals(t0 + 2 * MIN, place.getStartTime());
		assertEquals(north(600), place.avgLat(), 1e-9);
	}

	@Test
	public void aPlaceStartsAtItsOwnFixWhenNoHeldBackFixIsNearIt() {
		GisPlace place = new GisPlace();
		long t0 = 1000000000000L;
		place.placeTest(t0, LAT, LNG, 10);
		// one fix 600 m north is held back, then one 400 m south ends the place
		assertTrue(place.placeTest(t0 + MIN, north(600), LNG, 10));
		// 400 m south of the start is 1000 m from the held fix, so the two do not join.
		assertFalse(place.placeTest(t0 + 2 * MIN, north(-400), LNG, 10));
		place.reStart(t0 + 2 * MIN, north(-400), LNG, 10);
		assertEquals(t0 + 2 * MIN, place.getStartTime());
		// The new place has only one fix, so startDetect gives false.
		assertFalse(place.startDetect(t0 + 2 * MIN));
	}

	@Test
	public void routeStartsAboveTransportSpeedAndEndsWhenStopped() {
		GisRoute route = new GisRoute();
		long t0 = 1000000000000L;
		long leg = 200 * 1000; // more than the 170 s a fix must be apart
		assertEquals(0, route.routeTest(t0, LAT, LNG, 10));
		// 1510 m in 200 s is 27 km/h: started
		assertEquals(1, route.routeTest(t0 + leg, north(1510), LNG, 10));
		assertEquals(3, route.routeTest(t0 + 2 * leg, north(3020), LNG, 10));
		// standing still ends it at the last moving fix
		assertEquals(2, route.routeTest(t0 + 3 * leg, north(3020), LNG, 10));

		assertFalse(route.isStarted());
		assertEquals(3020, route.getTotalDist(), 0.1);
		assertEquals(t0, route.getStartTime());
		assertEquals(2 * leg, route.getDuration());
		assertEquals(27, route.getMaxSpeed());
		assertEquals(1, route.getWaypoints().size());
		// a bike ride stays a bike ride at this speed
		assertEquals(Config.MOT_BIKE, route.getTransportMode2(Config.MOT_BIKE));
	}

	@Test
	public void aFixTooFastToBeTrueNeitherMovesTheAnchorNorAddsAWaypoint() {
		GisRoute route = new GisRoute();
		long t0 = 1000000000000L;
		long leg = 200 * 1000;
		// from a 500 m network fix, an accurate one 20 km off 200 s later is a jump, not a trip
		route.routeTest(t0, LAT, LNG, 500);
		// 20 km in 200 s is 360 km/h.
		assertEquals(0, route.routeTest(t0 + leg, north(20000), LNG, 10));
		// so 1.5 km from the start 400 s in is 13.5 km/h: started, with its first waypoint
		assertEquals(1, route.routeTest(t0 + 2 * leg, north(1500), LNG, 10));
		// another jump of 28.5 km in 200 s adds none
		assertEquals(0, route.routeTest(t0 + 3 * leg, north(30000), LNG, 10));
		assertEquals(1, route.getWaypoints().size());
	}

	@Test
	public void aRestoredRouteAsksForAWaypointOnlyAfterNineMinutes() {
		GisRoute route = new GisRoute();
		long t0 = 1000000000000L;
		long leg = 200 * 1000;
		// Comma-separated time,lat,lng triples; the trailing comma ends the last one.
		route.routeInit(t0 + "," + LAT + "," + LNG + "," + (t0 + leg) + "," + north(1510) + "," + LNG + ",");
		assertEquals(3, route.routeTest(t0 + 2 * leg, north(3020), LNG, 30));
		// At t0 + 600 s the route is past nine minutes (540 s), and it returns 4.
		assertEquals(4, route.routeTest(t0 + 3 * leg, north(4530), LNG, 30));
	}
}
