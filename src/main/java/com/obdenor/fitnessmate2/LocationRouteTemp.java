package com.obdenor.fitnessmate2;

/**
 * A cluster of trips with its start and end places and their mean distance in meters. The start
 * place's time holds the number of merged trips, and routes sort like their start places: most
 * trips first.
 */
class LocationRouteTemp implements Comparable<Object> {
    private LocationPlaceTemp start;
    private LocationPlaceTemp end;
    private float dist;

    // constructor
    public LocationRouteTemp(LocationPlaceTemp start, LocationPlaceTemp end, float dist) {
        this.start=start;
        this.end=end;
        this.dist=dist;
    }

    // getters and setters
    public LocationPlaceTemp getStart() { return start; }
    public LocationPlaceTemp getEnd() { return end; }
    public float getDist() { return dist; }
    public void setDist(float dist) { this.dist=dist; }

    /**
     * The argument must be a LocationRouteTemp, or the cast throws ClassCastException.
     */
    @Override
	public int compareTo(Object another) {
    	return this.start.compareTo(((LocationRouteTemp) another).getStart());
    }

}
