/*
 * Holds one venue's name, location, distance and check-in, user and tip counts as filled in by
 * Foursquare.parseFoursquare, and orders venues by a score of check-ins per meter of distance.
 */
package com.obdenor.fitnessmate2;

/**
 * Sorted by descending score.
 */
public class FoursquareVenue implements Comparable<Object>{
	private String name = "";
	private String city = "";
	private String category;
	private double distance;
	private double lat;
	private double lng;
	private int checkinCount;	// Check-in Count
	private int userCount;		// User Count
	private int tipCount;		// Tip Count
	public int getCheckin() {
		return checkinCount;
	}
	public int getUserCount() {
		return userCount;
	}
	public int getTipCount() {
		return tipCount;
	}
	
    public double getScore() {
    	// Check-ins divided by meters: 600 check-ins at 30 m score 20; a distance of 0 gives
    	// infinity.
    	return checkinCount/distance;
    }

    @Override
    public int compareTo(Object another) {
        // The arguments are swapped so higher scores sort first; an argument that is not a
        // FoursquareVenue fails the cast.
        return Double.compare(((FoursquareVenue) another).getScore(), this.getScore());
    }
	
	private String id;
	public void setStats (int checkin, int user, int tip) {
		checkinCount = checkin;
		userCount = user;
		tipCount = tip;
	}
	public void setId (String id) {
		this.id = id;
		return; 
	}
	public String getId () {
		return id;
	}
	public void setLoc (double lat, double lng, double distance) {
		this.lat = lat; this.lng = lng; this.distance = distance; return; 
	}
	public int getDist () {
		// Truncates toward zero, so 69.9 m reads as 69.
		return (int)distance;
	}
	public double getLat() {
		return lat;
	}
	public double getLng() {
		return lng;
	}
	public FoursquareVenue(){
		this.setCategory("");
	}
	public String getCity () {
		return city;
	}
	public void setCity(String tempCity) {
		// A null argument leaves the previous city in place; otherwise every round parenthesis is
		// stripped.
		if (tempCity != null)
			city = tempCity.replaceAll("\\(", "").replaceAll("\\)", "");
	}
	public void setName(String tempName) {
		name = tempName;
	}
	public String getName() {
		return name;
	}
	public String getCategory() {
		return category;
	}
	public void setCategory(String category) {
		this.category = category;
	} 	

}
