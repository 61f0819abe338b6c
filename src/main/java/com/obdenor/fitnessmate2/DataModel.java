/*
 * Turns a stream of (yaw, pitch, roll) samples into summary features for one motion segment. The
 * constructor or reset sets the segment's metadata: sample count, sequence number, a scale factor
 * maxNorm and a duration in milliseconds. addSample then updates running sums and counters for
 * each sample, and the getters derive features from them on every call. featureVec formats eleven
 * of these features as text. The getters divide by the numSample passed in, not by how many
 * samples were actually added.
 */
package com.obdenor.fitnessmate2;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Accumulates features from gyro samples
 */
class DataModel {
	public DataModel(){	} // constructor

	/**
	 * Call only after every sample is added, since each getter recomputes from the running sums;
	 * tbCount prints as an integer and the rest with two decimals.
	 */
	public String featureVec(){
		float time = getTimeDuration();
		float normMax = getMaxNorm();
		float normMin = getMinNorm();
		float normSum = getSumNorm();
		float normAvg = getAvgNorm();
		float normStd = getStdNorm();
		float avgRatio = getAvgRatio();
		float stdRatio = getStdRatio();
		int tbCount = getTremble();
		float pause = getPause();
		float smooth = getSmoothness();
		
		return "time=" + String.format("%.2f\n", time)
				+ "normMax=" + String.format("%.2f\n", normMax)
				+ "normMin=" + String.format("%.2f\n", normMin)
				+ "normSum=" + String.format("%.2f\n", normSum)
				+ "normAvg=" + String.format("%.2f\n", normAvg)
				+ "normStd=" + String.format("%.2f\n", normStd)
				+ "avgRatio=" + String.format("%.2f\n", avgRatio)
				+ "stdRatio=" + String.format("%.2f\n", stdRatio)
				+ "tbCount=" + String.format("%d\n", tbCount)
				+ "pause=" + String.format("%.2f\n", pause)
				+ "smooth=" + String.format("%.2f\n", smooth);
	}
	
	// reset the various counters, values, flags
	public void reset(int numSample, int seqNum, float maxNorm, long timeDuration){
		// Reuses the object for a new segment, converting the duration to seconds (2500 ms becomes
		// 2.5). name, lineNum and classConf are kept, and firstYaw, prevYaw and normPrev are
		// overwritten by the next samples before they are read.
		this.numSample=numSample;
		this.seqNum=seqNum;
		this.maxNorm=maxNorm;
		this.timeDuration=(float)timeDuration/1000.0f;
		
		// fitness features
		cursor=0;
		sumNorm=0f;
		ssumNorm=0f;
		// Starting at 1 means only norms below 1 are recorded as a minimum; getMinNorm multiplies
		// the result by maxNorm.
		minNorm=1.0f;
		rollSSum=0f;
		pitchSSum=0f;
		yawSSum=0f;
		rollSum=0f;
		pitchSum=0f;
		yawSum=0f;
		trembleCount=0;
		pauseCount=0;
		prevDiff=0f;
		diff=0;
		prevVal=0;
		zeroCross=0;
		date=0;
		smoothness=0;
	}
	
	/**
	 * Same initial state as reset, plus the segment name.
	 */
	public DataModel(String name, int numSample, int seqNum, float maxNorm, long timeDuration){
		this.name=name;
		this.numSample=numSample;
		this.seqNum=seqNum;
		this.maxNorm=maxNorm;
		this.timeDuration=(float)timeDuration/1000.0f;
		
		// fitness base feature
		cursor=0;
		sumNorm=0f;
		ssumNorm=0f;
		minNorm=1.0f;
		rollSSum=0f;
		pitchSSum=0f;
		yawSSum=0f;
		rollSum=0f;
		pitchSum=0f;
		yawSum=0f;
		trembleCount=0;
		pauseCount=0;
		prevDiff=0f;
		diff=0;
		prevVal=0;
		zeroCross=0;
		date=0;
		smoothness=0;
	}
	
	// add a sample data into fitnessBase feature extractor
	public void addSample(float yawIn, float pitchIn, float rollIn){
		cursor++;
		float norm=(float)Math.sqrt(yawIn*yawIn+pitchIn*pitchIn+rollIn*rollIn);
		sumNorm+=norm;
		ssumNorm+=norm*norm;
		if(norm<minNorm)
			minNorm=norm;
		yawSum+=yawIn;
		pitchSum+=pitchIn;
		rollSum+=rollIn;
		yawSSum+=yawIn*yawIn;
		pitchSSum+=pitchIn*pitchIn;
		rollSSum+=rollIn*rollIn;
		
		// count local extrema of roll
		diff=rollIn-prevVal;
		// A sign change in the roll difference marks a local extremum. Requiring cursor>2 skips
		// the first two samples, whose differences start from a zeroed prevVal. For example, roll
		// 0.1, 0.3, 0.2 gives differences +0.2 then -0.1, so the third sample adds one tremble.
		if((cursor>2)&&(diff*prevDiff<0))
			trembleCount++;
		prevVal=rollIn;
		prevDiff=diff;
		
		// pause
		if(norm<.1f)
			pauseCount++;
		
		// first yaw, then largest change in norm between samples
		if(cursor==1){
			firstYaw=yawIn;
		}else{
			// diff is reused here for the norm step, so prevDiff must already hold the roll
			// difference, which is why it is saved above.
			diff=Math.abs(norm-normPrev);
			if(diff>smoothness)
				smoothness=diff;
		}
		normPrev=norm;
		
		// count zero cross of yaw
		if((cursor>1)&&(prevYaw*yawIn<0)&&(Math.abs(yawIn-prevYaw)*maxNorm>0.045))
			zeroCross++;
		prevYaw=yawIn;
	}
	
	// first yaw value, scaled by maxNorm
	public float getFirstYaw(){
		return this.firstYaw*maxNorm;
	}
	
	public float getFreq(){
		// Samples per second; for example, 100 samples over 2.5 s gives 40.
		return (float)numSample/timeDuration;
	}
	public int getTremble(){
		// Below 40 Hz the count is scaled up to a 40 Hz equivalent; for example, 10 extrema at 20
		// Hz gives round(400/20) = 20.
		if(getFreq()<40) // fall short on samples, need to upscale
			return (int)Math.round((float)(trembleCount*40)/((float)numSample/timeDuration));
		return trembleCount;
	}
	public float getSmoothness(){ // scaled by the sampling frequency
		// For example, a largest step of 0.2 at 25 Hz gives 0.2*25/50 = 0.1.
		return smoothness*((float)numSample/timeDuration)/50;
	}
	public int getZeroCross(){ // how many times the yaw changed direction
		return zeroCross;
	}
	public float getPause(){ // fraction of samples with a near-zero norm
		return (float)pauseCount/(float)numSample;
	}
	public float getAvgRatio(){
		// Compares the magnitude of the mean vector to the mean magnitude. The result is 1 when
		// every sample points the same way and falls toward 0 when the samples cancel out.
		return (float)(Math.sqrt(yawSum*yawSum+pitchSum*pitchSum+rollSum*rollSum)/(float)numSample)/getAvgNorm();
	}
	
	public float getStdRatio(){
		// Each axis variance is computed as the mean of squares minus the squared mean, and their
		// summed root is divided by the norm's standard deviation.
		float yawAvg=yawSum/numSample;
		float yawVar=yawSSum/numSample-yawAvg*yawAvg;
		float pitchAvg=pitchSum/numSample;
		float pitchVar=pitchSSum/numSample-pitchAvg*pitchAvg;
		float rollAvg=rollSum/numSample;
		float rollVar=rollSSum/numSample-rollAvg*rollAvg;
		return (float)Math.sqrt(yawVar+pitchVar+rollVar)/getStdNorm();
	}
	
	public float getMinNorm(){
		return maxNorm*minNorm;
	}
	
	public float getTimeDuration(){
		return this.timeDuration;
	}
	
	public float getMaxNorm(){
		return this.maxNorm;
	}
	
	public float getAvgNorm(){
		// Unlike getMinNorm and getSumNorm, this value is not multiplied by maxNorm.
		return sumNorm/numSample;
	}

	public float getSumNorm(){
		// Approximates the norm integrated over time, in degrees scaled by maxNorm. For example,
		// 100 samples with norm 0.5 over 2 s and maxNorm 1 give 50 * 0.02 * 57.29578 ≈ 57.3.
		float dT=timeDuration/numSample*57.29578f; // radians to degrees
		return sumNorm*dT*maxNorm;
	}
	
	public float getStdNorm(){
		return (float)Math.sqrt((ssumNorm/numSample)-(getAvgNorm()*getAvgNorm()));
	}
	
	public float getYaw(int cursorIn){
		return 0.0f;
	}
	
	public float getPitch(int cursorIn){
		return 0.0f;
	}
	
	public float getRoll(int cursorIn){
		return 0.0f;
	}

	public void setDate(long date){ // date of activity/fitness in milliseconds
		this.date=date;
	}
	
	public String getDate(){ // date in formal string of activity/fitness
		// Shows only the time of day, on a 12-hour clock with no AM/PM marker, using the default
		// time zone.
		DateFormat formatter = new SimpleDateFormat("h:mm:ss");
		return formatter.format(new Date(this.date));
	}

	public void setLineNum(int lineNum){
		this.lineNum=lineNum;
	}
	
	public int getLineNum(){
		return this.lineNum;
	}
	
	public int getNumSample(){
		return numSample;
	}
	
	public int getSeqNum(){
		return this.seqNum;
	}
	
	public String getName(){
		return this.name;
	}
	
	public void setConf(float score){
		this.classConf=score;
	}
	
	public float getConf(){
		return this.classConf;
	}
	
	/*****************************************
	 * internal variables
	 *****************************************/

	// fitness base features
	private String name;
	/**
	 * Counts addSample calls since the last reset; the derived features use numSample instead.
	 */
	private int cursor;
	private float sumNorm;
	private float ssumNorm;
	private float minNorm;
	private float rollSSum;
	private float pitchSSum;
	private float yawSSum;
	private float rollSum;
	private float pitchSum;
	private float yawSum;
	private int trembleCount;
	private int pauseCount;
	private float prevDiff;
	/**
	 * Scratch value shared by the roll-extremum and smoothness steps in addSample.
	 */
	private float diff;
	private float prevVal;
	private long date;
	private int lineNum;
	private int seqNum;
	private float classConf;
	private int numSample;
	private float timeDuration;
	private float maxNorm;
	private int zeroCross;
	private float prevYaw;
	private float firstYaw;
	private float smoothness;
	private float normPrev;
}
