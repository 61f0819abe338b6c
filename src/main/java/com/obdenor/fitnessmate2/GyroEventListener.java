package com.obdenor.fitnessmate2;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

/**
 * Gyroscope listener with two modes. While isActive is false it only looks for wake-up motion.
 * Otherwise it checks for sleep and, when Config.isFitnessStarted, counts repetitions from yaw
 * peaks. setOnMotionListener must be called before events arrive, because the listener is called
 * without a null check.
 */
public class GyroEventListener implements SensorEventListener{
    
    public static interface OnMotionListener{
        public void onUpdate(boolean updated, long timeDuration);
        public void onStart(int fitnessID, int startCount);
        public void onStop();
        public void onPause();
        public void onSleep(long sleepTime);
        public void onWakeup(long wakeupTime);
    }
    
    private long timestamp = 0;
    private long lastWakeupTime = 0;
    private float pitch, roll, yaw;         // decreasing -> away from ground (pitch oposite direction from right/left), clockwise roation (-)
    private float gyroNorm;
    private int sleepCount = 0;   // interval=10ms, sleepCount=50 (500ms)
    private float instNorm = 0.0f;
    private float normSum = 0.0f;
    public boolean isActive = false;
    
    private static final int zeroCrossTh = 2;
    private static final float defaultPeakTh = 0.6f;
    private static final float rejectStopProb = 0.3f;
    
    private static final int minSleepCheckCount = 50;
    private static final int minSleepCount = 12;
    private static final long minSleepTime = 20000000000L;  // 20 s in ns
    private static final float passiveNormTh = 0.06f;
    private static final float activeNormTh = 0.08f;
    private static final float maxPeakDuration = 3.5f;
    private static final long minPeakDuration = 300;  // 300 ms
    private static final float cutoffProb = 0.1f;
    private static final float rejectProb = 0.4f;
    private static final float rejectConf = 0.6f;
    private static final long stopTimeDefault = 4000;
    
    /**
     * These three tables are indexed by fitnessID, so they must keep the same length and every id
     * used must fall inside them.
     */
    private static final float[] peakThParams = {1.1f, 1.1f, 1.0f, 0.4f, 0.8f, 0.8f, 0.8f};
    private static final int[] startCountHyst = {3, 3, 2, 4, 5, 4, 7};
    private static final long[] stopTimeHyst = {4000, 4000, 5000, 3000, 3000, 8000, 8000};
    
    private float alpha = 0.2f, beta = 0.8f;
    private long timeDuration = 0; 
    private int countSample = 0;
    private float maxGyroNorm = 0.0f;
    private long positivePeakTime = 0;
    private long negativePeakTime = 0;
    private int peakCount = -1;
    private boolean started = false;
    private boolean stopped = false;
    private boolean updated = true;
    private int startCount = 0;
    private long stopTime = 0;
    private int fitnessID = -1;
    private int minNumSample = 10; 
    private int startCountMargin;
    private float peakTh = defaultPeakTh;
        
    private float yawPrev, yawDiffPrev, yawDiff;
    private int stateChangeEvent;
    private float rejectProbUpdate, probCache;
    /**
     * At 10 ms per sample, 1500 rows hold 15 s. Once full, the last row is overwritten instead of
     * growing.
     */
    private float[][] bufferGyro = new float[1500][3];   //for storing data every 10ms
    private OnMotionListener mMotionListener;
    private int returnVal = 0;
    private long elpasedTime = 0; 
    private long workoutEndTime = stopTimeDefault;
    
    // training mode test
    private UtilityFile dataFile = new UtilityFile();
    private Context context;
    
    // TEST
    private ResultList resultList = new ResultList(); 
    private DataModel dataModelTemp = new DataModel();
    
    public void setOnMotionListener(OnMotionListener listener){
        mMotionListener = listener;
    }
    
    public GyroEventListener(Context con){
        context = con;
    }
    
    public void setFreqParameters(float _freq, long p_time){ 
        // Keeps the smoothing time constant fixed across sample rates: 50 Hz gives beta =
        // 0.8^(20/19.9) ≈ 0.799, and 100 Hz gives 0.8^(10/19.9) ≈ 0.894.
        beta = (float) Math.exp( Math.log(.8f)*(1000f/_freq)/19.9f );
        alpha = 1.0f - beta;
        // About 0.3 s of samples, e.g. 15 at 50 Hz and 30 at 100 Hz.
        minNumSample = (int) Math.round( 15.1*_freq/50.3 );    // need to change
        // p_time must be on the same nanosecond clock as event.timestamp, because the first sleep
        // and wake-up durations are measured from it.
        positivePeakTime = p_time;     // should be peak time here
        lastWakeupTime = p_time;
    }
    
    public void enableTrainMode(){
        Config.isTraining = true;
        boolean isAppend = true;
        dataFile.initFile("input.txt", isAppend);
    }
    
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        
    }
    
    public long getSensorTime(){
        return timestamp;
    }
    
    @Override
    public void onSensorChanged(SensorEvent event){
        // Nanoseconds. Every duration below is divided by 1,000,000 to get ms.
        timestamp = event.timestamp;
        yaw = event.values[2];
        pitch = event.values[0];
        roll = event.values[1];
        
        if( !isActive ){
            wakeupDetector();
        } else{
            sleepDetector();
            if( Config.isFitnessStarted ){
                stateChangeEvent = repDetector();
                if( stateChangeEvent != 0 ){
                    if( stateChangeEvent == 1 ){
                        // fitnessID is -1 here only when ten peaks passed without a recognized
                        // exercise, so onStart gets no count.
                        if( fitnessID == -1 ){
                            mMotionListener.onStart(-1, 0);
                        } else{
                            mMotionListener.onStart(fitnessID, startCountHyst[fitnessID]+1+startCountMargin);
                        }
                    } else if( stateChangeEvent == 2 ){
                        mMotionListener.onUpdate(updated, timeDuration);
                    } else if( stateChangeEvent == -1 ){
                        mMotionListener.onStop();
                    }
                }
            }
        }
    }
    
    /**
     * Checks only every 50 samples. Sleep is entered only when no rep sequence is armed (peakCount
     * -1) and more than 20 s passed since the last positive peak or wake-up. onSleep receives ms
     * since the last wake-up.
     */
    private void sleepDetector(){
        // sleepCount is shared with wakeupDetector. Each detector resets it to 0 before switching
        // mode, so the other starts with a fresh window.
        if( ++sleepCount == minSleepCheckCount ){
            if( peakCount == -1 ){
                if( (timestamp-positivePeakTime) > minSleepTime ){
                    mMotionListener.onSleep((timestamp-lastWakeupTime)/1000000);
                    isActive = false;                    
                }
            }
            sleepCount = 0;
        }
    }
    
    /**
     * Works in windows of 12 samples. The first two samples of a window are not counted, so
     * normSum reaches at most 10. Waking needs at least 3 of them above activeNormTh and the last
     * sample above passiveNormTh.
     */
    private void wakeupDetector(){
        if( sleepCount > 1 ){                 
            // This is a squared magnitude, so the thresholds are squared too: 0.08 corresponds to
            // about 0.28 and 0.06 to about 0.245.
            instNorm = yaw*yaw + pitch*pitch + roll*roll;   // because empty sensor yaw> 1.5          
            if( instNorm > activeNormTh ){   // [FIXME] issues even when proper hold a device
                normSum += 1.0f;           // pitch, roll, yaw are already close to zero, in sleep mode => sleep condition
            }
        }
        if( ++sleepCount == minSleepCount ){
            if( normSum > 2.0f && instNorm > passiveNormTh ){    // to prevent false wake up
                // [FIXME] need isWorn check here***
                mMotionListener.onWakeup((timestamp-positivePeakTime)/1000000); //from last detected peak time
                lastWakeupTime = timestamp; // from wake up time
                isActive = true;
                // The low-pass then starts from the current reading rather than from averages left
                // over from the last active period.
                avgYaw = yaw;
                avgPitch = pitch;
                avgRoll = roll;
                // Restarts the 20 s sleep timer from the wake-up instant.
                positivePeakTime = timestamp;//should be ignored
                countSample = 0;
                maxGyroNorm = 0.0f;
            }
            normSum = 0.0f;
            sleepCount = 0;
            
            // onPause fires at the end of every 12-sample window that did not wake up.
            if( !isActive ){
                mMotionListener.onPause();
            }

        }
    }

    public long getPositivePeakTime(){
        return positivePeakTime;
    }
    
    private float avgPitch, avgRoll, avgYaw;
    
    /**
     * Returns 1 on start, 2 on a rep update, -1 on stop and 0 otherwise.
     */
    public int repDetector(){
        
        returnVal = 0;
        
        avgYaw = alpha*yaw + beta*avgYaw;   // for normal repetitive motion maximum want to be 3.14/4 = 0.78 rad, pitch movement
        yawDiff = (avgYaw-yawPrev);   // changing peakTh to 0.1 for pushup (0.84?)
        avgPitch = alpha*pitch + beta*avgPitch;
        avgRoll = alpha*roll + beta*avgRoll; // half should be sufficient
        bufferGyro[countSample][0] = avgYaw;  // 10ms->300 samples 
        bufferGyro[countSample][1] = avgPitch;
        bufferGyro[countSample][2] = avgRoll;
        countSample++;
        if ( countSample == bufferGyro.length ) countSample = bufferGyro.length-1; // no shaking issue to 10nd 'A' after 20th 'A'
        // Squared norm. dataLogging takes the square root once per window.
        gyroNorm = avgYaw*avgYaw + avgPitch*avgPitch + avgRoll*avgRoll;
        if( gyroNorm > maxGyroNorm){ maxGyroNorm = gyroNorm; }
        
        // The product of two successive differences is negative only when the slope of the
        // smoothed yaw flips.
        if( avgYaw > peakTh && yawDiff*yawDiffPrev < 0f ){      // [FIXME] avgYaw > peakTh is needed
            
            // The first peak after a reset only arms the detector. The window before it did not
            // begin at a peak, so it is neither logged nor classified.
            if( peakCount == -1 ){
                peakCount++;      // to prevent data logging A->S->B
            } else{
                // [FIXME] 300ms to avoid simple shaking during sleep, update rejection algo with timeDuration & count difference but finger snap does not have such peaks 
                timeDuration = (timestamp-positivePeakTime)/1000/1000;     // calc timeDuration even if not started -> if a rep is longer than 3.5 sec, the next peak could not detect
                
                // A rep needs more than 300 ms since the previous positive peak and a negative
                // peak in between. A peak failing this still restarts the window below.
                if( timeDuration > minPeakDuration && negativePeakTime > positivePeakTime ){  // Removing shake noise: timeDuration > 80 is fine but 300 is safer (fake peak cause weiredly small timeDuration)
                    
                    peakCount++;
                    dataLogging();
                    if( started ){
                        stopHystTest();
                        updateHystTest();
                        if( !stopped ){    // if not stopped, data should be used for update
                            returnVal = 2;
                        }
                        if( Config.isTraining ){
                            returnVal = 2;
                            updated = true;
                        }
                    } else if( peakCount > 0 && !started ){  // Peak threshold test
                        // [FIXME] start update (what about add or subsutruct)*******
                        startHystTest(classification());
                        if( started ){
                            returnVal = 1;  // started = true
                        } else{
                            // Reported only once, at exactly the tenth peak, when nothing was
                            // recognized.
                            if( fitnessID == -1 && peakCount == 10 ){
                                returnVal = 1; // started = false when peakcount = 10
                            }
                        }
                    }
                }
            }
            // Every positive peak, accepted or not, restarts the peak time, the buffer and the max
            // norm.
            positivePeakTime = timestamp;
            countSample = 0;  // bufferGyro.length/2 when from negative peak, 0 when from normal positive peak
            maxGyroNorm = 0f;
            
        } else if( avgYaw < -peakTh && yawDiff*yawDiffPrev < 0f ){
            negativePeakTime = timestamp;            
        }
        
        //stopped time update
        if( peakCount > -1 ){
            // Once started, silence is measured from stopTime, which stopHystTest advances
            // according to rep probability. Before that, it is measured from the last positive
            // peak.
            if( started && !Config.isTraining ){
                elpasedTime = (timestamp-stopTime)/1000/1000;    // stopTime is updatinged every peak after start
            } else{
                elpasedTime = (timestamp-positivePeakTime)/1000/1000;   // not start
            }
            if( fitnessID != -1 && !Config.isTraining ){
                workoutEndTime = stopTimeHyst[fitnessID];
            } else{
                workoutEndTime = stopTimeDefault;   // doing nothing with fast miss discrimination
            }
            
            // Stop condition
            if( elpasedTime > workoutEndTime ){
                // The stop condition resets the whole sequence. -1 is returned only if a start had
                // been returned; otherwise the armed peaks are dropped silently.
                if( started ){
                    returnVal = -1;
                }
                peakCount = -1; //never increase greater than 0 then
                peakTh = defaultPeakTh;
                started = false;
                startCount = 0;
                stopped = false;
                updated = true;
                fitnessID = -1;
            }
        }
        
        // Saved last so the next call compares against this sample.
        yawPrev = avgYaw;
        yawDiffPrev = yawDiff;
        return returnVal; 
        
    }
    
    
    /**
     * The acceptance bar rises linearly with ms since stopTime. For id 0 (4000 ms), 2000 ms gives
     * 2000*0.1/4000 + 0.1 = 0.15. Must run after stopHystTest, which sets probCache and may move
     * stopTime.
     */
    private void updateHystTest(){
        rejectProbUpdate = ( (timestamp-stopTime)/1000/1000 * cutoffProb/stopTimeHyst[fitnessID] ) + cutoffProb;     
        if( probCache < rejectProbUpdate ){ // if updated, shouldn't use current probCache here
            updated = false;
        } else{
            updated = true;
        }
    }
    
    private void stopHystTest(){
        // rejection test
        if( dataModelTemp.getZeroCross() > zeroCrossTh || dataModelTemp.getTimeDuration() > maxPeakDuration || countSample < minNumSample ){   
            probCache = 0f;
        } else{
            probCache = Utility.HypothesisTest(dataModelTemp, fitnessID);
        }
        
         // Stop test
        if( probCache > rejectStopProb ){         
            // Above 0.3 the stop clock restarts, and below 0.1 it is left alone. In between,
            // stopTime moves part way, e.g. probCache 0.2 moves it halfway to now.
            stopTime = timestamp;
        } else if( probCache < cutoffProb ){      
            stopTime += 0;
        } else{
            stopTime += (long)(((probCache-cutoffProb)/(rejectStopProb-cutoffProb))*(timestamp-stopTime));
        }
        
        // Once set, stopped stays true until repDetector resets the sequence. While stopped, peaks
        // return 0 unless training.
        if( (timestamp-stopTime)/1000/1000 >= stopTimeHyst[fitnessID]  ){
            stopped = true;
        }    
    }
    
    
    /**
     * A recognized id raises startCount, and a different id restarts it at 1. A rejected peak
     * lowers it, never below 0, and clears fitnessID at 0.
     */
    private void startHystTest(int fitnessIDInst){
        
        if( fitnessIDInst != -1 ){
            ++startCount;
            if( fitnessID != fitnessIDInst ){
                startCount = 1; //if false positive appears switch to false positive exercise, because the former one would be reset to 0
                fitnessID = fitnessIDInst;
            }
        } else{
            startCount = Math.max(startCount - 1, 0); // this is because -1 should be supress to 0
            if( startCount == 0 ){
                fitnessID = -1;
            }
        }
        
        if( fitnessID != -1 ){
            if( !Config.isVolumOn ){ 
                startCountMargin = 2;
            } else{
                startCountMargin = 0;
            }
            
            // When Config.isVolumOn is false two more are required, e.g. id 3 starts at startCount
            // 6 instead of 4.
            if( startCount >= startCountHyst[fitnessID]+startCountMargin ){
                started = true;
                stopTime = timestamp;
            }
        }
        
        // Lower peakTh
        if( fitnessID == -1 ){
            peakTh = defaultPeakTh;
        } else{
            peakTh = peakThParams[fitnessID];
        }
        
        // idx 5-6
        if( fitnessID > 4 && startCount < 3 ){
            peakTh = defaultPeakTh;
        }
        
    }
    
    
    /**
     * Returns -1 for a window that is too short or fails the shape checks, or whose regression
     * result has confidence below 0.6 or probability below 0.4. Training mode skips all but the
     * length check.
     */
    private int classification(){
        
        int fitenssIDInst;
        if ( countSample < minNumSample ){
            fitenssIDInst = -1;
        } else{
            if( !Config.isTraining ){
                // possible rejection
                if( dataModelTemp.getZeroCross() > zeroCrossTh || dataModelTemp.getTimeDuration() > maxPeakDuration || dataModelTemp.getFirstYaw() < 0.3f ){
                    fitenssIDInst = -1;
                } else{
                    fitenssIDInst = Utility.LinearRegression(dataModelTemp, resultList);
                    probCache = Utility.HypothesisTest(dataModelTemp, fitenssIDInst);   // only for stopTimeHyst
                    if( dataModelTemp.getConf() < rejectConf ){
                        fitenssIDInst = -1;
                    } else if( probCache < rejectProb ){
                        fitenssIDInst = -1;
                    }
                }
            } else{
                fitenssIDInst = Config.traingFitnessIdx;
            }
        }
        
        return fitenssIDInst; 
    }
    
    /**
     * Windows shorter than minNumSample leave dataModelTemp holding the previous window. Both
     * consumers reject such a window on countSample.
     */
    private void dataLogging(){
        if( countSample >= minNumSample ){
            // Normalizing by the window's peak magnitude makes the stored shape independent of
            // motion strength. The buffer is scaled in place and refilled from row 0 afterwards.
            maxGyroNorm = (float) Math.sqrt( (double) maxGyroNorm );
            dataModelTemp.reset(countSample, peakCount, maxGyroNorm, timeDuration); //normalize & update buffer, in limited size, free
            // In training mode the window is appended to input.txt in the form UtilityFile.readFromFile reads.
            if( Config.isTraining ){
                dataFile.openWriteFile();
                dataFile.writeToFile("start," + peakCount + "," + countSample + "," + context.getString(Config.FITNESS_NAME[Config.traingFitnessIdx]) + "," + maxGyroNorm + "," + timeDuration + "," + System.currentTimeMillis());
            }
            for( int i=0 ; i<countSample ; i++){
                bufferGyro[i][0] /= maxGyroNorm;
                bufferGyro[i][1] /= maxGyroNorm;
                bufferGyro[i][2] /= maxGyroNorm;
                dataModelTemp.addSample( bufferGyro[i][0], bufferGyro[i][1], bufferGyro[i][2]  );
                if( Config.isTraining ) dataFile.writeToFile( bufferGyro[i][0] + "," + bufferGyro[i][1] + "," + bufferGyro[i][2] );
            }
            if( Config.isTraining ) dataFile.closeWriteFile();
        }

    }
    
    
    
}
