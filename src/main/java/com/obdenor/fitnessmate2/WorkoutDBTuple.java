package com.obdenor.fitnessmate2;

/**
 * In-memory copy of one Workout row. Keeping sums and squared sums lets averages and spread be
 * derived without reading history.
 */
class WorkoutDBTuple {
	  private long id;
	  private int fitnessID;
	  private long lastHistTuple;
	  private int uncheckCount;
	  private int totalWorkout;//total # of times
	  private long totalTime;
	  private int totalRep;
	  private float totalDist;
	  private int maxRep;
	  private float maxDist;
	  private float ssRep;
	  private float ssDist;
	  private long lastTupleTime;
	  
	  //record the last time a fitnessID is used.
	  public void setLastTupleTime(long lastTupleTime) {
		  this.lastTupleTime = lastTupleTime;
	  }
	  public long getLastTupleTime() {
		  return lastTupleTime;
	  }

	  
	  //sum of distance squared for each workout
	  public void setSSDist(float ssDist) {
		  this.ssDist = ssDist;
	  }
	  public float getSSDist() {
		  return ssDist;
	  }
	  
	  //sum of repetition squared for each workout
	  public void setSSRep(float ssRep) {
		  this.ssRep = ssRep;
	  }
	  public float getSSRep() {
		  return ssRep;
	  }
	  
	  //maximum distance within all workouts
	  public void setMaxDist(float maxDist) {
		  this.maxDist = maxDist;
	  }
	  public float getMaxDist() {
		  return maxDist;
	  }
	  
	  //maximum repetition within all workouts
	  public void setMaxRep(int maxRep) {
		  this.maxRep = maxRep;
	  }
	  public int getMaxRep() {
		  return maxRep;
	  }
	 
	  public void setTotalDist(float totalDist) {
		  this.totalDist = totalDist;
	  }
	  public float getTotalDist() {
		  return totalDist;
	  }
	  
	  //get total repetition within all workouts
	  public void setTotalRep(int totalRep) {
		  this.totalRep = totalRep;
	  }
	  public int getTotalRep() {
		  return totalRep;
	  }
	  
	  //get required standard deviation
	  public float getStdRep() {
		  // With zero workouts this returns 0 rather than dividing by zero.
		  if(totalWorkout != 0)
		  {
			  // Spread from running sums is sqrt(ssRep/n - mean^2). For reps 10 and 20, ssRep is
			  // 500 and n is 2, so sqrt(250 - 225) = 5.
			  return (float) Math.sqrt(ssRep/totalWorkout - (getAvgRep()*getAvgRep()));
		  }
		  else
		  {
			  return 0;
		  }
	  }
	  
	  //get required average repetition
	  public float getAvgRep() {
		  if(totalWorkout != 0)
		  {
			  // The float casts keep the fraction, so 7 reps over 2 workouts gives 3.5, not 3.
			  return (float)(totalRep)/(float)(totalWorkout);
		  }
		  else
		  {
			  return 0;
		  }
	  }
	  public String getAvgRepString() {
		  return String.format("%.0f", getAvgRep());
	  }
	  //get required average distance
	  public float getAvgDist() {
		  if(totalWorkout != 0)
		  {
			  return totalDist/totalWorkout;
		  }
		  else
		  {
			  return 0;
		  }
	  }
	  public String getAvgDistString() {
		  // Divides by 1000 and keeps one decimal, so 2500 shows as "2.5".
		  return String.format("%.1f", getAvgDist()/1000);
	  }
	  public String getMaxDistString() {
		  return String.format("%.1f", getMaxDist()/1000);
	  }
	  
	  public String getTotalDistString2() {
		  //we show values <100 upto 1 decimal point
		  //we show values >100 upto without any decimal point
		  if(Config.DistK(this.totalDist)<100) {
			  return String.format("%.1f", + Config.DistK(this.totalDist));
		  } else {
			  return String.format("%.0f", + Config.DistK(this.totalDist));
		  }
	  }
	  public String getAvgDistString2() {
		  //we show values <100 upto 1 decimal point
		  //we show values >100 upto without any decimal point
		  if(Config.DistK(this.getAvgDist())<100) {
			  return String.format("%.1f", + Config.DistK(this.getAvgDist()));
		  } else {
			  return String.format("%.0f", + Config.DistK(this.getAvgDist()));
		  }
	  }
	  public String getMaxDistString2() {
		  //we show values <100 upto 1 decimal point
		  //we show values >100 upto without any decimal point
		  if(Config.DistK(this.getMaxDist())<100) {
			  return String.format("%.1f", + Config.DistK(this.getMaxDist()));
		  } else {
			  return String.format("%.0f", + Config.DistK(this.getMaxDist()));
		  }
	  }

	  
	  public void setId(long id) {
		  this.id = id;
	  }
	  public long getId() {
	    return id;
	  }

	  public void setFitnessID(int fitnessID) {
		  this.fitnessID = fitnessID;
	  }
	  public int getFitnessID() {
		  return fitnessID;
	  }

	  //Info1: the most recent history tuple
	  public void setLastHistTuple(long lastHistTuple) {
		  this.lastHistTuple = lastHistTuple;
	  }
	  public long getLastHistTuple() {
		  return lastHistTuple;
	  }
	  
	  //Info2: length of unchecked tuples
	  public void setUncheckCount(int uncheckCount) {
		  this.uncheckCount = uncheckCount;
	  }
	  public int getUncheckCount() {
		  return uncheckCount;
	  }
	  
	  //total # of workout times
	  public void setTotalWorkout(int totalWorkout) {
		  this.totalWorkout = totalWorkout;
	  }
	  public int getTotalWorkout() {
		  return totalWorkout;
	  }
	  
	  //total time of all workouts
	  public void setTotalTime(long totalTime) {
		  this.totalTime = totalTime;
	  }
	  public long getTotalTime() {
		  return totalTime;
	  }
	  
	  //wrapper function
	  public String getTotalWorkoutString() {
		  return Integer.toString(totalWorkout);
	  }
	  public String getTotalTimeString() {
		  return Utility.durationSec2Str4(totalTime);
	  }
	  public String getAvgTimeString() {
		  if(totalWorkout != 0)
		  {
			  // Integer division truncates the average seconds. With no workouts, a bare "0"
			  // is returned instead of a durationSec2Str4 result.
			  return  Utility.durationSec2Str4 (totalTime / totalWorkout);
		  }
		  else
		  {
			  return "0";
		  }
	  }
	  public String getTotalTimeUnitString() {
		  return Utility.durationSec2Str4Unit(totalTime);
	  }
	  
	  //max. score, it returns REPS or DIST depending on fitness
	  public String getMaxScore() {
		  // fitnessID indexes Config.FITNESS_SCORE, so it must lie within that array. "DIST"
		  // fitnesses show max distance through Config.DistK; all others show max reps.
		  if(	Config.FITNESS_SCORE[fitnessID].equalsIgnoreCase("DIST")	)
		  {
			  return String.format("%.1f", Config.DistK(getMaxDist()));
		  }
		  else
		  {
			  return String.format("%d", getMaxRep());
		  }
	  }

	  /**
	   * Numeric form of getMaxScore; it must follow the same DIST/REPS choice.
	   */
	  public float getMaxScoreValue() {
		  if(	Config.FITNESS_SCORE[fitnessID].equalsIgnoreCase("DIST")	)
		  {
			  return Config.DistK(getMaxDist());
		  }
		  else
		  {
			  return getMaxRep();
		  }
	  }
	  
	  //average score, it returns REP or DIST depending on fitness
	  public String getAvgScore() {
		  if(	Config.FITNESS_SCORE[fitnessID].equalsIgnoreCase("DIST")	)
		  {
			  return String.format("%.1f", Config.DistK(getAvgDist()));
		  }
		  else
		  {
			  return String.format("%.0f", getAvgRep());
		  }
	  }
	  
	  //total repetition of all workouts
	  public String getTotalRepString() {
		  return Integer.toString(totalRep);
	  }
	  
	  //maximum repetition within all workouts
	  public String getMaxRepString() {
		  return Integer.toString(maxRep);
	  }
	  
}
