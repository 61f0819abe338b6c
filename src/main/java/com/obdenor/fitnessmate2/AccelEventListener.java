/*
 * Turns accelerometer samples into repetition counts and sleep and wakeup events, all sent to an
 * OnAccelListener. While isActive is false, onSensorChanged runs wakeupDetector. It tracks slow
 * per-axis means and, over seven-sample windows, decides whether enough samples deviate to become
 * active; on waking it seeds the repetition filter. While active, sleepDetector goes back to sleep
 * after 25 s without a positive peak, checking once every 50 samples. Meanwhile repDetector
 * low-passes and differentiates the squared magnitude and counts alternating peaks.
 * setFreqParameters should run before samples arrive, to fit the filters to the sample rate and
 * set the starting means and times.
 */
package com.obdenor.fitnessmate2;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

public class AccelEventListener implements SensorEventListener {

    // acceleromter
    private long timestamp = 0;
    private float xAxis, yAxis, zAxis; // sensor values

    //parameters for step detection
    private float peakTh = Config.defaultPeakTh;
    private float alpha = 0.3f;
    private float beta = 0.7f;
    private long timeDuration = 0;
    private long negativePeakTime = 0;
    /**
     * -1 means no run is in progress; the first accepted peak only arms the detector by raising it
     * to 0.
     */
    private int peakCount = -1;
    private boolean started = false;

    // For the fast start, we show the step right after the first step is catched but not updated (by 4)
    private int startCount = 0;
    private int returnVal = 0;
    private long elpasedTime = 0;
    private long stepCount = 0;

    // for repetition counter
    private float y = 0;
    /**
     * Ring buffer of the five latest smoothed magnitudes, newest at index 0.
     */
    private float[] x = new float[5];
    private long positivePeakTime = 0;
    private float avgNorm2;
    private float diffY;
    private float prevDiffY;
    private float prevY;

    //for sleep detection
    private long lastWakeupTime = 0;
    /**
     * Sample counter shared by both detectors: wakeupDetector wraps it at minSleepCount and
     * sleepDetector at minSleepCheckCount, and each state change leaves it at 0.
     */
    private int sleepCount = 0;
    private float instNorm = 0;
    private float instNorm2 = 0;
    private float normSum = 0;
    private float avgX, avgY, avgZ;
    public boolean isActive = false; //Active=true means the user is training now

    private float alpha2 =  0.2f;
    private float beta2 = 0.8f;

    /**
     * Windows are in samples and thresholds in squared acceleration units; minSleepTime is in
     * nanoseconds, the other two times in milliseconds.
     */
    private static final int minSleepCount = 7;
    private static final int minSleepCheckCount = 50;
    private static final float activeNormTh = 3.0f;
    private static final float passiveNormTh = 2.0f;
    private static final long minSleepTime = 25000000000L;  //25s
    private static final long minPeakDuration = 250L;   // ms
    private static final long stopTimeDefault = 3500L;

    private long stateChangeEvent;

    private OnAccelListener mMotionListener;

    public void setOnAccelListener(OnAccelListener motionListener) {
        mMotionListener = motionListener;
    }

    public interface OnAccelListener {
        public void onStep(long stepCount, long duration);
        public void onSleep(long duration);
        public void onWakeup(long wakeupTime);
        public void onPause();
    }

    public AccelEventListener(Context context2) {
    }

    public void setFreqParameters(float sampleFreq, long positivePeakTime2, float curAvgX, float curAvgY, float curAvgZ) {
        // Cutoff near 3.5 Hz: at 50 Hz alpha = 1 - exp(-0.44) = 0.356, while at 100 Hz the formula
        // gives 0.197 and is clamped to 0.28.
        alpha = Math.max(0.28f, 1.0f - (float)Math.exp(-2.0 * Math.PI * 3.5 / sampleFreq));
        beta = 1.0f - alpha;
        double omega = 2.0 * Math.PI * 0.25 / sampleFreq;
        // Much slower mean for wakeup: at 50 Hz omega is 0.0314 and alpha2 about 0.031.
        alpha2 =  1.0f - (float)Math.exp(-omega);
        beta2 = 1.0f - alpha2;
        avgX = curAvgX;
        avgY = curAvgY;
        avgZ = curAvgZ;

        // Both clocks start here, so the first sleep timeout and onWakeup duration count from this
        // time; wakeupDetector never fires while positivePeakTime is 0.
        positivePeakTime = positivePeakTime2;
        lastWakeupTime = positivePeakTime2;
    }

    @Override
    public void onAccuracyChanged(Sensor arg0, int arg1) {
    }

    public long getSensorTime() {
        return timestamp;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        timestamp = event.timestamp;
        // The device z value is stored as xAxis, x as yAxis and y as zAxis; the starting means
        // given to setFreqParameters must follow this order.
        xAxis = event.values[2]; //If the replace the y, z values for x axis for the next session
        yAxis = event.values[0];
        zAxis = event.values[1];

        if(!isActive){
            wakeupDetector();
        }
        else {
            sleepDetector();

            // Any nonzero result forwards stepCount, which is 5 on the confirming peak and 1 after
            // it.
            stateChangeEvent = repDetector();
            if (stateChangeEvent != 0) {
                mMotionListener.onStep(stepCount, timeDuration);
            }
        }
    }


    public int repDetector(){
        returnVal = 0;
        //Instate by the normalized x
        instNorm2 = xAxis*xAxis+yAxis*yAxis+zAxis*zAxis;
        // With alpha 0.36, a jump of the squared magnitude from 96 to 196 moves the average from
        // 96 to 132 at once.
        avgNorm2 = alpha*instNorm2+beta*avgNorm2;
        x[0] = avgNorm2;
        //Derivative
        y = 2.0f*x[0] + x[1] - x[3] - 2.0f*x[4];

        //Update ringbuffer
        x[4] = x[3];
        x[3] = x[2];
        x[2] = x[1];
        x[1] = x[0];

        //Peak detection
        diffY = y-prevY;
        // A turning point above the threshold, found from the sign change of consecutive
        // differences of y.
        if((y>peakTh) && (diffY*prevDiffY<0.0f)) { //Find a peak
            if(peakCount==-1){
                peakCount++;
            }
            else { //Check Peak interval
                timeDuration = (timestamp-positivePeakTime)/1000;
                timeDuration = timeDuration/1000;

                // A peak counts only if over 250 ms have passed and a negative peak came in
                // between, so one swing is not counted twice.
                if ((timeDuration > minPeakDuration) && (negativePeakTime > positivePeakTime)) {
                    peakCount++;

                    // Tested before the start block, so the confirming peak reports 5 and not 1.
                    if(started) {
                        stepCount = 1;
                        returnVal = 2;
                    }

                    if(peakCount>0 && !started){
                        startCount++;
                        // The arming peak plus four counted peaks give the 5 reported at once.
                        if(startCount >= 4) {
                            stepCount = 5;
                            returnVal = 1;
                            peakTh = Config.relaxedPeakTh;
                            started = true;
                            startCount = 0;
                        }
                    }
                }
            }
            // Set for every candidate above the threshold, rejected ones included, so interval and
            // stop checks run from the latest candidate.
            positivePeakTime = timestamp;
        }
        //check for negative peak
        else if((y<-peakTh) && (diffY*prevDiffY<0.0f)){
            negativePeakTime = timestamp;
        }

        //Session stop detection
        if(peakCount > -1) {
            // 3500 ms without a candidate ends the run; a run stopping with startCount at 3 still
            // reports 4 (arming plus three).
            elpasedTime = (timestamp - positivePeakTime) / 1000 / 1000;
            if (elpasedTime > stopTimeDefault) {
                if(startCount == 3) {
                    mMotionListener.onStep(4, timeDuration);
                }
                peakCount = -1;
                peakTh = Config.defaultPeakTh;
                started = false;
                startCount = 0;
            }
        }

        prevY = y;
        prevDiffY = diffY;
        return returnVal;
    }

    public long getPositivePeakTime() {
        return positivePeakTime;
    }

    private void sleepDetector(){
        sleepCount++;
        if(sleepCount == minSleepCheckCount) {
            // Over 25 s since the last candidate peak or wakeup sends onSleep with the ms since
            // the last wakeup. It then seeds the axis means from this sample for wakeupDetector.
            if (timestamp - positivePeakTime > minSleepTime) {
                mMotionListener.onSleep((timestamp - lastWakeupTime) / 1000000L);
                avgX = xAxis;
                avgY = yAxis;
                avgZ = zAxis;
                isActive = false;
            }
            sleepCount = 0;
        }
    }

    public void forceWakeup(){
        // A sum of 3 exceeds passiveNormTh, so the next window end wakes if the latest deviation
        // is also above 2; the sum is cleared there either way.
        normSum = 3.0f;
    }

    private void wakeupDetector(){

        // Only the third to seventh samples of each window update the means and tally deviations
        // above 3, so normSum can reach 5.
        if(sleepCount > 1) {
            avgX = alpha2 * xAxis + beta2 * avgX;
            avgY = alpha2 * yAxis + beta2 * avgY;
            avgZ = alpha2 * zAxis + beta2 * avgZ;
            instNorm = (xAxis - avgX) * (xAxis - avgX) + (yAxis - avgY) * (yAxis - avgY) + (zAxis - avgZ) * (zAxis - avgZ);

            if(instNorm > activeNormTh){
                normSum = normSum + 1.0f;
            }
        }

        sleepCount++;
        if(sleepCount == minSleepCount){
            // Needs at least three deviating samples, a latest deviation above 2, and a nonzero
            // positivePeakTime.
            if(normSum > passiveNormTh && instNorm>passiveNormTh && positivePeakTime !=0){
                // Reports ms since the last candidate peak, then restarts both clocks so the sleep
                // timeout counts from now.
                mMotionListener.onWakeup((timestamp-positivePeakTime)/1000000L);
                lastWakeupTime = timestamp;
                positivePeakTime = timestamp;
                isActive = true;

                // Seeds the smoothed magnitude and the derivative history with the current sample,
                // so the derivative starts at 0.
                avgNorm2 = xAxis*xAxis+yAxis*yAxis+zAxis*zAxis;
                x[0] = x[1] = x[2] = x[3] = x[4] = avgNorm2;
            }
            normSum = 0;
            sleepCount = 0;

            // Each window that ends still inactive sends onPause.
            if(!isActive){
                mMotionListener.onPause();
            }
        }

    }

}
