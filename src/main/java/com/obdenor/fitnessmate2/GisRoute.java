/*
 * Detects trips from timed location fixes and summarises them. routeTest keeps an anchor fix and
 * estimates the speed from the anchor to each new fix. A speed above 8 km/h starts a trip, walking
 * speeds while idle are buffered as a possible earlier start, and moving speeds extend the
 * distance, the speed range and the waypoints. A speed at or below 4 km/h ends the trip. The end
 * step may cancel a short out-and-back or replace an implausible path with the straight line. The
 * getters and the mode tests then classify the summary by maximum and average speed.
 */
package com.obdenor.fitnessmate2;

import java.util.ArrayList;
import java.util.List;

public class GisRoute {

	private static final long MIN_WAYPOINT_DURATION = 9*60*1000;
	private static final long MAX_WAYPOINT_DURATION = 36*60*1000;
	  /**
	   * The bounds are in milliseconds. 5 × MAX_FIX_DURATION, 1850000 ms, is the long gap after
	   * which high raw speeds are accepted.
	   */
	  private static final long MIN_FIX_DURATION = 170000;
	  private static final long MAX_FIX_DURATION = 370000;
	  private static final int  MIN_FIX_ACCURACY = 150;
	
	private static final int SPEED_WALK = 4;
	private static final int SPEED_TRANSPORT = 8;
	
	private static final int SPEED_CAR = 20;
	private static final int SPEED_TRAIN = 150;
	private static final int SPEED_AIRPLANE = 500;
	private static final int SPEED_MAX = 200;//faster than train is abnormal
	
	private static final float CAR_AVG_MEAN = 18;
	private static final float CAR_MAX_MEAN = 54;
	
	private static final float CAR_AVG_STD = 8.28f;
	private static final float CAR_MAX_STD = 18;
	
	private static final float BIKE_AVG_MEAN = 12.6f;
	private static final float BIKE_MAX_MEAN = 18;
	
	private static final float BIKE_AVG_STD = 3.6f;
	private static final float BIKE_MAX_STD = 4.68f;
	

	private long startTime;
	private long endTime;
	private double startLat, endLat;
	private double startLng, endLng;
	private double totalDist, maxDist; 
	private double maxSpeed, minSpeed;

	private boolean started;
	/**
	 * Accurate fixes saved along an active trip; some are dropped when it ends.
	 */
	private List<LocationPlace> waypoints;
	/**
	 * Anchors passed at walking speed before a trip starts, used to move the start earlier.
	 */
	private List<LocationPlace> buffer;
	/**
	 * The anchor is the last fix the speed is measured from, and anchorPrev is its value before
	 * the current fix.
	 */
	private LocationPlace anchor;
	private LocationPlace anchorPrev;
	private long maxWaypointDuration;

	public GisRoute() {
		started = false;
		endTime = 0;
		buffer = new ArrayList<LocationPlace>();
		waypoints = new ArrayList<LocationPlace>();
		anchor =new LocationPlace();
		anchorPrev =new LocationPlace();
	}
	
	/**
	 * The string is startTime,startLat,startLng,endTime,endLat,endLng with times in milliseconds.
	 * The trip resumes with its end as the anchor, and maxSpeed is set to the straight-line
	 * average up to now.
	 */
	public void routeInit(String routeString){
		String[] str = routeString.split(",");
		startTime = Long.parseLong(str[0]);
		startLat = Double.parseDouble(str[1]);
		startLng = Double.parseDouble(str[2]);
		endTime = Long.parseLong(str[3]);
		endLat = Double.parseDouble(str[4]);
		endLng = Double.parseDouble(str[5]);
		anchor.set(endTime, endLat, endLng, 100);
		totalDist = GisMath.getDistMeter(startLat, startLng, endLat, endLng);
		maxSpeed = 3600.0 * totalDist / 1000.0 / 
			((System.currentTimeMillis()-startTime)/1000);
		started = true;
		maxWaypointDuration = MIN_WAYPOINT_DURATION;
	}
	
	public void routeInit2(WorkoutItemDBTuple placeLast) {//same with placeInit
		// The saved times are in seconds; the last place's end is fed in as an ordinary fix.
		long placeEndTime = (placeLast.getStartTime()+placeLast.getDuration())*1000;
		String[] strs = placeLast.getMeta().split(",");
		if(strs.length>2){
			double placeEndLat = Double.parseDouble(strs[0]);
			double placeEndLng = Double.parseDouble(strs[1]);
			double placeEndAcc = Double.parseDouble(strs[2]);
			routeTest(placeEndTime, placeEndLat, placeEndLng, placeEndAcc);
		}
		
	}
	
	private double speedCal(long timeDiff, double distDiff, double accSum){
		// Returns km/h from metres and milliseconds, for example 1000 m over 300000 ms gives 12.
		// It returns -1 for gaps of 170000 ms or less, for non-positive gaps, and for speeds over
		// 200 unless the gap reaches 1850000 ms.
		double speed = 3600.0 * distDiff / 1000.0 / (timeDiff/1000);
		if(timeDiff <=0)     speed = -1.0;
		else if(speed > SPEED_MAX
				&& timeDiff < 5*MAX_FIX_DURATION) speed = -1.0;
		else if(timeDiff <= MIN_FIX_DURATION) speed = -1.0;
		return speed;
	}
	
	public int routeTest(long time, double lat, double lng, double acc){
		//0 means normal, 1 means started, 2 means ended, 3 means waypoint insert, 
		//4 means new waypoint forced, 5 means trip cancelled
		int resultCode = 0;
		
		// The first fix only sets the anchor and returns 0.
		if(anchor.isEmpty()) anchor.set(time, lat, lng, acc);
		else {
			long timeDiff = time-anchor.getTime();
			double distDiff = GisMath.getDistMeter(anchor.getLatitude(), anchor.getLongitude(), lat, lng);
			double accSum = anchor.getAccuracy() + acc;
			double speed = -1;
			anchorPrev.set(anchor.getTime(), anchor.getLatitude(), anchor.getLongitude(), anchor.getAccuracy());
			
			// Fixes with an accuracy of 150 m or worse move the anchor only when the distance
			// exceeds twice the combined error.
			if(acc < MIN_FIX_ACCURACY){
				if(anchor.getAccuracy() < MIN_FIX_ACCURACY){ 
					speed = speedCal(timeDiff, distDiff, accSum);
					if(speed!=-1) anchor.set(time, lat, lng, acc);
					
				} else {
					if(distDiff > accSum*2) 
						speed = speedCal(timeDiff, distDiff, accSum);
					// m/ms × 3600 is km/h; the anchor moves to the accurate fix unless this raw
					// speed is implausibly high.
					int speedTemp = (int) (3600.0 * distDiff / timeDiff);
					if(speedTemp <= SPEED_MAX
							|| timeDiff >= 5*MAX_FIX_DURATION) anchor.set(time, lat, lng, acc);
				}
				
			} else{
				if( distDiff > accSum*2 ){
					speed = speedCal(timeDiff, distDiff, accSum);
					if(speed != -1) anchor.set(time, lat, lng, acc);
				} else {//anchor is not accurate
					if(started){
						// The speed is measured only if moving twice the error margin over this
						// gap would still be below walking speed, or if the gap is long.
						if( speedCal(timeDiff, accSum*2, 0) < SPEED_WALK ){
							speed = speedCal(timeDiff, distDiff, accSum); 
						} else if(timeDiff > 5*MAX_FIX_DURATION){
							speed = speedCal(timeDiff, distDiff, accSum);
						}
					} else {
						// While idle, only the anchor's time moves forward, so the next speed uses
						// a shorter gap.
						if(timeDiff > 0) anchor.setTime(time);
					}
				}
			}
			/******
			 * Speed Test
			 ******/
			
			if(speed == -1 ){ 
				//if speed faster than normal transport, do not change things
				int speedTemp = (int) (3600.0 * distDiff / timeDiff);
				// With no valid speed, an accurate fix may still be stored as a waypoint.
				if(speedTemp <= SPEED_MAX
						|| timeDiff >= 5*MAX_FIX_DURATION){
					waypointTest(time, lat, lng, (float) acc);	
				}
					
			} else if( speed > SPEED_TRANSPORT ) {
				if(!started){
					started = true;
					totalDist = distDiff;
					maxDist = Math.max(0, distDiff);
					minSpeed = Math.min(100000, speed);
					maxSpeed = Math.max(0, speed);
					// The trip start moves back to the oldest buffered fix, or to the newest one
					// if the buffer spans more than 1850000 ms, provided the leg to it is at
					// walking speed.
					if(buffer.size()!=0) {
						LocationPlace temp = buffer.get(0);
						if(buffer.get(buffer.size()-1).getTime()-buffer.get(0).getTime()>5*MAX_FIX_DURATION)
						 temp = buffer.get(buffer.size()-1);
						double tempDist = GisMath.getDistMeter(anchorPrev.getLatitude(), anchorPrev.getLongitude(), 
								temp.getLatitude(), temp.getLongitude());
						long tempTime = (anchorPrev.getTime()-temp.getTime());
						double tempSpeed = speedCal(tempTime, tempDist, anchorPrev.getAccuracy()+temp.getAccuracy());
						if(tempSpeed <= SPEED_TRANSPORT
								&& tempSpeed != -1){
							totalDist += tempDist;
							maxDist = Math.max(maxDist, tempDist);
							minSpeed = Math.min(minSpeed, tempSpeed);
							maxSpeed = Math.max(maxSpeed, tempSpeed);
							anchorPrev.set(temp.getTime(), temp.getLatitude(), temp.getLongitude(), temp.getAccuracy());
						}
						buffer.clear();
					}
					startTime = anchorPrev.getTime();
					startLat = anchorPrev.getLatitude();
					startLng = anchorPrev.getLongitude();
					endTime = time;
					endLat = lat;
					endLng = lng;
					resultCode = 1;
					maxWaypointDuration = MIN_WAYPOINT_DURATION;
					if(acc<20) waypoints.add(new LocationPlace(time, lat, lng, acc));
				} else {
					resultCode = 3;
					// The accuracy needed for a waypoint tightens with speed. When the fix is too
					// coarse and the gap since the last waypoint or the start exceeds the current
					// limit, code 4 is returned.
					if(acc < accThresholdBySpeed(speed)) 
						waypoints.add(new LocationPlace(time, lat, lng, acc));
					else if(waypoints.size()>0) {
						long timeDiffWP = time - waypoints.get(waypoints.size()-1).getTime();
						// Code 4 requests a forced waypoint. The allowed gap doubles from 9 to 18
						// to 36 minutes and is reset to 9 minutes when a route starts or is restored.
						if(timeDiffWP > maxWaypointDuration) {
							resultCode = 4;
							maxWaypointDuration = Math.min(MAX_WAYPOINT_DURATION, maxWaypointDuration*2);
						}
					} else{
						long timeDiffWP = time - startTime;
						if(timeDiffWP > maxWaypointDuration) {
							resultCode = 4;
							maxWaypointDuration = Math.min(MAX_WAYPOINT_DURATION, maxWaypointDuration*2);
						}
					}
					endTime = time;
					endLat = lat;
					endLng = lng;
					totalDist += distDiff;
					maxDist = Math.max(maxDist, distDiff);
					minSpeed = Math.min(minSpeed, speed);
					maxSpeed = Math.max(maxSpeed, speed);
					
				}
			} else if (speed > SPEED_WALK) {
				if(!started){
					buffer.add(new LocationPlace(anchorPrev.getTime(), anchorPrev.getLatitude(), 
							anchorPrev.getLongitude(), anchorPrev.getAccuracy()));
				} else {
					if(acc < accThresholdBySpeed(speed)){
						waypoints.add(new LocationPlace(time, lat, lng, acc));
					}
					endTime = time;
					endLat = lat;
					endLng = lng;
					totalDist += distDiff;
					maxDist = Math.max(maxDist, distDiff);
					minSpeed = Math.min(minSpeed, speed);
					maxSpeed = Math.max(maxSpeed, speed);
					resultCode = 3;
					
				}
			} else {//stopped
				// A stop ends the trip and drops any buffered pre-start fixes.
				buffer.clear();
				if(started){
					started = false;
					// The current fix becomes the end only if it is accurate, far from the anchor
					// and soon after it; otherwise the end is the anchor it replaced.
					if(distDiff>MIN_FIX_ACCURACY && timeDiff<MAX_FIX_DURATION && acc<MIN_FIX_ACCURACY){
						endTime = time;
						endLat = lat;
						endLng = lng;
					}else {
						endTime = anchorPrev.getTime(); 
						endLat = anchorPrev.getLatitude(); 
						endLng = anchorPrev.getLongitude();
					}
					// The last waypoint is dropped if it is coarse and within 300 m of the end, or
					// if it is not before the end.
					if(waypoints.size()>0) {
						if(GisMath.getDistMeter(waypoints.get(waypoints.size()-1).getLatitude(), 
								waypoints.get(waypoints.size()-1).getLongitude(),
								  endLat, endLng )<300 
								&& waypoints.get(waypoints.size()-1).getAccuracy()>20)
								waypoints.remove(waypoints.size()-1);
							else if(waypoints.get(waypoints.size()-1).getTime()>=endTime){
								waypoints.remove(waypoints.size()-1);
							}
					}
					double vectorDist = GisMath.getDistMeter(startLat, startLng, endLat, endLng);
					if(vectorDist < 700){
					// When the end is within 700 m of the start, the trip is cancelled if one leg
					// covers over 47.5% of the distance, or if the first waypoint is near the end.
					if(2*maxDist/totalDist > 0.95f) {
						waypoints.clear(); resultCode = 5;}//cancel trip if one way way
					else if(waypoints.size()>0&&
							GisMath.getDistMeter(endLat, endLng, waypoints.get(0).getLatitude(), 
									waypoints.get(0).getLongitude())<700) {
							waypoints.clear(); resultCode = 5;
					}
					}
					else if (totalDist>100000){//if car and fast, things are hard										
						resultCode = 2;
						// Over 100 km in under 1850000 ms: below 20 km of straight-line distance
						// the path is replaced by it, otherwise the trip is cancelled. Longer
						// trips have the distance clamped when it is more than three times the
						// straight line.
						if(getDuration() < 5*MAX_FIX_DURATION){
							if(vectorDist < 20000){
								waypoints.clear();
								totalDist = vectorDist;
								maxSpeed = 3600.0 * totalDist / 1000.0 / (getDuration()/1000);
							} else {
								waypoints.clear();
								resultCode = 5;
							}
						}else if(totalDist/vectorDist > 3)
							totalDist = vectorDist;
					} else resultCode = 2;
				}
			}
			
		}
		
		return resultCode;
	}


	public String totalDistString() {
		return String.format("%.1f ",Config.DistK((float) totalDist))+Config.getDistUnit();
	}
	public String getDurationString() {
		return Long.toString((endTime - startTime) / 1000 / 60) + " minutes";
	}
	
	public double avgSpeed(){return speedCal(getDuration(), totalDist, 0);}

	private float accThresholdBySpeed(double speed) {
		// This is 60 m below 5 km/h and 20 m above 30 km/h, and linear between them; for example
		// 20 km/h gives 68 − 32 = 36 m.
		return (float) ((speed<5)? 60 : ((speed >30)? 20 : 68 - 1.6*speed));
	}
	
	public List<LocationPlace> getWaypoints() {
		return waypoints;
	}
	
	public float getStartLat() {
		return (float) startLat;
	}
	public float getStartLng() {
		return (float) startLng;
	}
	public float getEndLat() {
		return (float) endLat;
	}
	public float getEndLng() {
		return (float) endLng;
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

	public float getTotalDist() {
		return (float) totalDist;
	}

	public int getMaxSpeed() {
		return (int) maxSpeed;
	}

	public int getMinSpeed() {
		return (int) minSpeed;
	}

	public boolean isStarted() {
		return started;
	}

	public boolean needWayPoint() {
		// Returns true for a trip of over 1 km that has no waypoint yet.
		return waypoints.size()<=0 && totalDist>1000;
	}
	
	public boolean waypointTest(long time, double lat, double lng, float acc) {
		if(acc<20	&& started && time>startTime){
			waypoints.add(new LocationPlace(time, lat, lng, acc));
			return true;
		}
		return false;
	}
	

	public int getTransportMode2(int routeModeTemp) {
		int routeMode = routeModeTemp;
		// An airplane result overrides any mode; a bike mode turns into car when maxSpeed is above
		// 35.
		if(isAirplane()) routeMode = Config.MOT_AIRPLANE;
		else if(routeModeTemp==Config.MOT_BIKE){
			if(isBike()) routeMode = Config.MOT_BIKE;
			else routeMode = Config.MOT_CAR;
		}
		return routeMode;
	}

	public boolean isBike() {
		return maxSpeed>35?false:true;
	}
	public boolean isAirplane() {
		// Over 300 km/h needs more than 100 km between the endpoints, and over 150 km/h needs more
		// than 1000 km.
		if(maxSpeed>300){
			if(GisMath.getDistMeter(startLat, startLng, endLat, endLng)>100000)
				return true;
			else return false;
		}
		if(maxSpeed>SPEED_TRAIN){
			if(GisMath.getDistMeter(startLat, startLng, endLat, endLng)>1000000)
				return true;
			else return false;
		}
		return false;
	}

	
	public int getTransportMode() {
		int resultCode = 0;
		// The codes are 3 for airplane speed, 2 over 20, 1 over 8 and 0 otherwise; an average
		// above 150 later changes the code to 4.
		if(maxSpeed > SPEED_AIRPLANE) resultCode = 3;
		else if(maxSpeed > SPEED_CAR) resultCode = 2;
		else if(maxSpeed > SPEED_TRANSPORT ) resultCode = 1;
		
		// Gaussian likelihoods of the max and average speeds for car and bike
		double PROB_CAR_MAX = (1/Math.sqrt(2*Math.PI*CAR_MAX_STD*CAR_MAX_STD))*
				Math.exp(-(maxSpeed -CAR_MAX_MEAN)*(maxSpeed -CAR_MAX_MEAN)/(2*CAR_MAX_STD*CAR_MAX_STD));
		double PROB_BIKE_MAX = (1/Math.sqrt(2*Math.PI*BIKE_MAX_STD*BIKE_MAX_STD))*
				Math.exp(-(maxSpeed -BIKE_MAX_MEAN)*(maxSpeed -BIKE_MAX_MEAN)/(2*BIKE_MAX_STD*BIKE_MAX_STD));
		
		
		double PROB_CAR_AVG = (1/Math.sqrt(2*Math.PI*CAR_AVG_STD*CAR_AVG_STD))*
				Math.exp(-(avgSpeed() -CAR_AVG_MEAN)*(avgSpeed() -CAR_AVG_MEAN)/(2*CAR_AVG_STD*CAR_AVG_STD));
		double PROB_BIKE_AVG = (1/Math.sqrt(2*Math.PI*BIKE_AVG_STD*BIKE_AVG_STD))*
				Math.exp(-(avgSpeed() -BIKE_AVG_MEAN)*(avgSpeed() -BIKE_AVG_MEAN)/(2*BIKE_AVG_STD*BIKE_AVG_STD));
		
		double PROB_CAR = PROB_CAR_MAX * PROB_CAR_AVG;
		double PROB_BIKE = PROB_BIKE_MAX * PROB_BIKE_AVG;
		// The car and bike likelihoods are only printed and do not change the code. avgSpeed is -1
		// for trips of 170000 ms or less.
		if(getDuration()> 16*60*1000
				&& PROB_BIKE>PROB_CAR) {
			double conf = Math.abs(PROB_CAR-PROB_BIKE)/(PROB_CAR+PROB_BIKE);
			System.out.println(String.format("%.5f",PROB_CAR)+","+String.format("%.5f",PROB_BIKE)+","+
					String.format("%.2f",conf));
		}
		
		if(avgSpeed() > SPEED_TRAIN) resultCode = 4;
		
		return resultCode;
	}

}
