/*
 * Holds a named candidate place with position, accuracy, timestamp, total time, an order value and
 * sleep and work counters. It sorts so that newer places come first and, among equal times, those
 * with more total time. A zero time marks an empty entry, which is what the no-argument
 * constructor leaves.
 */
package com.obdenor.fitnessmate2;

class LocationPlaceTemp implements Comparable<Object> {
    private double lat;
    private double lng;
    private double acc;
    private long time;
    private long totalTime;
    private String name;
    private long order;
    private int sleepCount=0;
    private int workCount=0;
        
    // constructor
    public LocationPlaceTemp() {
    	this.time=0;
    }
    public LocationPlaceTemp(long time, double lat, double lng, double acc,String name,long order) {
        this.time=time;
        this.lat=lat;
        this.lng=lng;
        this.acc=acc;
        this.name=name;
        this.order = order;
    }
    public LocationPlaceTemp(long time, double lat, double lng, double acc,String name,long order,long totalTime) {
        this.time=time;
        this.lat=lat;
        this.lng=lng;
        this.acc=acc;
        this.name=name;
        this.order = order;
        this.totalTime=totalTime;
    }

    public void incSleepCount() {
    	sleepCount++;
    }
    public void incWorkCount() {
    	workCount++;
    }
    public int getSleepCount() {
    	return sleepCount;
    }
    public int getWorkCount() {
    	return workCount;
    }
    
    // getters and setters
    public long getTime() { return time; }
    public long getTotalTime() { return totalTime; }
    public double getLatitude() { return lat; }
    public double getLongitude() { return lng; }
    public double getAccuracy() { return acc; }
    public String getName() { return name; }
    public long getOrder() { return order; }
    public void setName(String name) { this.name=name; }

    public boolean isEmpty() {
    	return (this.time==0);
    }
    
    public void set(long time, double lat, double lng, double acc) {
    	this.time=time;
        this.lat=lat;
        this.lng=lng;
        this.acc=acc;
    }

    /**
     * The overload is chosen by the fourth argument's type. An int or long selects this version,
     * which sets order and keeps accuracy, while a float or double selects the one that sets
     * accuracy and keeps order.
     */
    public void set(long time, double lat, double lng, long order) {
    	this.time=time;
        this.lat=lat;
        this.lng=lng;
        this.order = order;
    }
    
    public void set(long time, double lat, double lng, long order,long totalTime) {
    	this.time=time;
        this.lat=lat;
        this.lng=lng;
        this.order = order;
        this.totalTime=totalTime;
    }
        
    @Override
	public int compareTo(Object another) {
    	// More recent comes first
    	// If tie, more total time comes first

    	int retval = (int) (((LocationPlaceTemp) another).getTime()-this.time);
    	
    	if (retval==0) {
    		retval = (int) (((LocationPlaceTemp) another).getTotalTime()-this.totalTime);
    	}
    	
    	
    	return retval;
    }

}
