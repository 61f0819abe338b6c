/*
 * Holds one timestamped position with its accuracy, where a time of zero means nothing has been
 * recorded yet: the no-argument constructor sets that and isEmpty tests it.
 */
package com.obdenor.fitnessmate2;

class LocationPlace {
    private double lat;
    private double lng;
    private double acc;
    private long time;

    // constructor
    public LocationPlace() {
    	this.time=0;
    }
    public LocationPlace(long time, double lat, double lng, double acc) {
        this.time=time;
        this.lat=lat;
        this.lng=lng;
        this.acc=acc;
    }

    // getters and setters
    public void setTime(long time) { this.time=time; }
    public long getTime() { return time; }
    public double getLatitude() { return lat; }
    public double getLongitude() { return lng; }
    public double getAccuracy() { return acc; }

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
     * Updates the time and coordinates only, so the previous accuracy stays in place.
     */
    public void set(long time, double lat, double lng) {
    	this.time=time;
        this.lat=lat;
        this.lng=lng;
    }

}
