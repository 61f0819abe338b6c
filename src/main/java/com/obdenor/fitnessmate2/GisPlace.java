/*
 * Tracks a stay at one location from a stream of timed fixes. Each fix goes through placeTest,
 * which keeps a running centre (sums over a count), adds fixes near that centre and keeps a
 * one-sided cumulative sum of distance beyond 200 m, so a short run of far fixes ends the stay.
 * Far fixes are buffered, and reStart pulls the ones near the new centre back in to move the next
 * stay's start earlier. placeInit and placeInitInstant seed the state from a saved record or from
 * a single fix.
 */
package com.obdenor.fitnessmate2;

import java.util.ArrayList;
import java.util.List;

public class GisPlace {
	private static final long MIN_STAY_TIME = 9*60*1000;
	private static final long MAX_LOCATION_GAP_TIME = 10*60*60*1000;
	private static final int AVG_TH = 200;
	private static final int CUSUM_TH = 400;
	private static final int OUTLINE_TH = 300;
	
	private long startTime;
	private long endTime;
	private double sumLat, sumLng, sumAcc;
	private double cusum;
	private int sumCount;
	private String addr;
	
	/**
	 * Fixes 500 m or more from the centre; reStart consumes them and then clears the list.
	 */
	private List<LocationPlace> buffer;

	private boolean started;

	public GisPlace() {
		started = false;
		endTime = 0;
		addr = "Unknown Place";
		buffer = new ArrayList<LocationPlace>();
	}
	
	public void placeReset(){
		started = false;
		endTime = 0;
		addr = "Unknown Place";
		buffer.clear();
	}
	
	public void reStart(long time, double lat, double lng, double acc){
		sumLat = lat; sumLng = lng; sumAcc = acc; sumCount = 1;
		cusum = 0;
		// The previous end is kept so the backward walk only takes fixes newer than the last stay.
		long cachedTime = endTime;
		endTime = time;
		started = false;
		addr = "Unknown Place";
		
		// The new place starts at this fix, or at an earlier buffered fix near it.
		startTime = time;
		if(buffer.size()!=0){
			for(int i=buffer.size()-1; i>=0; i--){
				LocationPlace m = buffer.get(i);
				if(m.getTime() <= cachedTime ) break;//break if time is before the last place 
				// The centre already includes fixes added in earlier passes of this loop, so it
				// drifts as the walk goes back in time.
				if(GisMath.getDistMeter(avgLat(), avgLng(), 
						m.getLatitude(), m.getLongitude() ) < AVG_TH){
					sumLat += m.getLatitude(); sumLng += m.getLongitude(); sumAcc += m.getAccuracy();
					sumCount++;
					startTime = m.getTime();
				}
			}
			buffer.clear();
		}
	}
	public void append(long time, double lat, double lng, double acc){
		sumLat += lat; sumLng += lng; sumAcc += acc; sumCount++;
		endTime = time;
	}
	
	public boolean isSignficant(){
		return getDuration() >= MIN_STAY_TIME;
	}

	public boolean placeTest(long time, double lat, double lng, double acc) {
		//return false if returned to the place or other place. true if it's on the same place
		if(endTime == 0){
			reStart(time, lat, lng, acc);
			return true;
		} else if(time-endTime > MAX_LOCATION_GAP_TIME){
			return false;
		} else{
			double distDiff = GisMath.getDistMeter(avgLat(), avgLng(), 
							 lat, lng );
			// Each fix adds its distance beyond 200 m, capped at 300, and the total never drops
			// below zero. Example: a fix 600 m away adds 300; a second one brings the sum to 600,
			// which is above 400, so the stay ends; a fix 100 m away subtracts 100.
			cusum = Math.max(0, cusum + Math.min(distDiff - AVG_TH, OUTLINE_TH));
			if(distDiff - AVG_TH>=OUTLINE_TH)
				buffer.add(new LocationPlace(time, lat, lng, acc));
		
			if(cusum > CUSUM_TH)
				return false;
			if(distDiff - AVG_TH<OUTLINE_TH)
				append(time, lat, lng, acc);
			
			return true;
		}
	}

	public boolean extendDetect(long time) {//just to know the place is being started
			return started;
	}

	public boolean startDetect(long time) {
		long timeDiff = time - startTime;
		// This returns true once per stay, after nine minutes with no far fixes pending.
		if(buffer.size()==0 && timeDiff >= MIN_STAY_TIME && !started){
			started = true;
			return true;
		} else
			return false;
	}
	
	public boolean endDetect(long time){
		if(isSignficant()){
			return true;
		}
		return false;
	}
	
	public void printPlace(){
		System.out.println(Utility.dateString(startTime)+"~"
				+Utility.getStartTimeString(getEndTime()/1000)+","+(getDuration()/1000/60)+"min");
	}
	
	public long getStartTime() {
		return startTime;
	}
	public long getEndTime() {
		return endTime;
	}
	public long getDuration() {
		return endTime - startTime;
	}
	public long getDurationSafe() {
		return Math.max(0, endTime - startTime);
	}
	
	public double avgLat() {
		return sumLat / sumCount;}

	public double avgLng() {
		return sumLng / sumCount;}

	public double avgAcc() {
		return sumAcc / sumCount;}
	
	public String getDurationString() {
		return Long.toString((endTime - startTime) / 1000 / 60) + " minutes";
	}

	public void placeInit(WorkoutItemDBTuple placeLast) {
		this.startTime = placeLast.getStartTime()*1000;
		this.endTime = (placeLast.getStartTime()+placeLast.getDuration())*1000;
		String[] strs = placeLast.getMeta().split(",");
		
		// Duration is in seconds here, as the times above show. The integer division gives 600 →
		// 120 × 60 = 7200, and that weight keeps new fixes from moving the restored centre much.
		sumCount = (int) Math.max(1, placeLast.getDuration()/5*60);
		sumLat = Double.parseDouble(strs[0])*sumCount;
		sumLng = Double.parseDouble(strs[1])*sumCount;
		sumAcc = Double.parseDouble(strs[2])*sumCount;
		// Meta holds lat,lng,acc and, optionally, a fourth field that is used as the address
		// unless it is MAP.
		if(strs.length>3) if(!strs[3].equalsIgnoreCase("MAP")) addr = Utility.addressParse((strs[3])); else addr = "Unknown Place";
		else addr = "Unknown Place";
		started = true;
		cusum = 0;
	}
	public void placeInitInstant(long time, double lat, double lng, double acc){
		startTime = time;
		endTime = time + 1000;
		sumCount = 1;
		sumLat = sumCount * lat;
		sumLng = sumCount * lng;
		sumAcc = sumCount * acc;
		started = true;
		cusum = 0;
	}

	public void setStartTime(long currentTimeMillis) {
		this.startTime = currentTimeMillis;
		
	}
	public void setEndTime(long currentTimeMillis) {
		this.endTime = currentTimeMillis;
		
	}
	public void setAddr(String addr) {
		this.addr = Utility.addressParse(addr);
	}
	public String getAddr() {
		return this.addr;
	}

}
