/*
 * Estimates heart rate from camera preview frames. Each frame is reduced to its mean red value,
 * passed through two first-order low-pass stages and a five-tap differencing filter, and the sign
 * changes of that output mark beats. The time between accepted falling-to-rising crossings becomes
 * a bpm value, which is median-filtered over five and then smoothed. The bpm values, per-frame
 * samples and crossing events go to the OnHeartListener. All filter history, peak times and
 * counters live in fields shared across calls, and peakCount returns to -1 after the twenty-first
 * beat to end a measurement.
 */
package com.obdenor.fitnessmate2;

import android.content.Context;
import android.hardware.Camera;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

public class HeartEventListner implements Camera.PreviewCallback {
    
    private int prevHeight;
    private int prevWidth;
    /**
     * Minimum gap in ms between frames fed to the filters; setSampleFreq can only raise it above
     * 10.
     */
    private int minInterval = 10;
    private final AtomicBoolean processing = new AtomicBoolean(false);
    
    private float alpha;
    private float alpha2;
    private int  currentState;  //0:Pos,1:Neg
    private int prevState;
    
    // Variables for heart rate
    private long prevTime = 0;
    private long timestamp = 0;
    private float y = 0;
    private float lpfImg = 0;
    private float lpfImg2 = 0;
    /**
     * Last five outputs of the second filter stage, x[0] newest, shifted once per processed frame.
     */
    private float[] x = new float[5];
    private long timeDuration = 0;
    private int peakCount = -1;
    private long positivePeakTime = 0;
    private long negativePeakTime = 0;
    
    /**
     * Accepted beat periods run from 260 to 1500 ms, about 231 down to 40 bpm.
     */
    private final long minPeakDuration = 260;
    private final long maxPeakDuration = 1500; 
    /**
     * A beat counts only if negMin lies between -maxPeakTh and -minPeakTh; onFrame also skips
     * samples whose magnitude reaches maxPeakTh.
     */
    private float minPeakTh = 0.1f;
    private float maxPeakTh = 20f;
    private float posMax = 0f;
    private float negMin = 0f;
    /**
     * Seeded at the fifth beat, then blended 0.6 old to 0.4 new on each later beat.
     */
    private float movingAvgBpm = 0f;   //bpm      
    private float movingAvgBpmPrev = 0f;
    
    /**
     * Last five raw bpm values, oldest first, read by medianFilter; never cleared, so a new
     * measurement starts with the previous one's values.
     */
    private float[] movingWindow = new float[5];   
    private float[] movingWindowClone = new float[5];
    
    private OnHeartListener mHeartListener;
    
    /**
     * count is the current peakCount; onStop receives the final smoothed bpm.
     */
    public static interface OnHeartListener{
        public void onFrame(float peakValue);
        public void onUpBeat(int count, float heartRate);
        public void onStop(float heartRate);
        public void onDownBeat(int count, float heartRate);
    }
    
    public void setOnHeartListener(OnHeartListener listener){
        mHeartListener = listener;
    }
    
    public HeartEventListner(Context con){
        
    }
    
    /**
     * Must match the preview frame size, since calRedAvg walks width*height luma bytes followed by
     * the interleaved chroma rows.
     */
    public void setParms(int _height, int _width){
        prevHeight = _height;
        prevWidth = _width;
    }
    
    public void setSampleFreq(int num, int sampleRate){
        // Example: num equal to sampleRate and sampleRate 15000 gives 1000*300/15000 = 20 ms; the
        // unequal case doubles the factor.
        if( num == sampleRate ){
            minInterval = Math.max(minInterval, (int) (1000f*300f/sampleRate) );  // for paddings
        } else{
            minInterval = Math.max(minInterval, (int) (1000f*600f/sampleRate) );
        }
    }
    
    
    private float medianFilter(float newValue){
        
        // Shifts out the oldest value; after construction the first two results are 0 because
        // three zeros still fill the window.
        movingWindow[0] = movingWindow[1];
        movingWindow[1] = movingWindow[2];
        movingWindow[2] = movingWindow[3];
        movingWindow[3] = movingWindow[4];
        movingWindow[4] = newValue;
        
        
        // Sorting a copy keeps movingWindow in arrival order for the next shift.
        for (int i=0 ; i<5 ; i++){
            movingWindowClone[i] = movingWindow[i];
        }
        
        Arrays.sort(movingWindowClone);
        
        return movingWindowClone[2];
        
    }
    
    private float imgAvgFloat;
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Frames arriving while another is still being handled are dropped rather than queued.
        if (data == null || !processing.compareAndSet(false, true) ) return;
        
        imgAvgFloat = calRedAvg( data.clone(), prevWidth, prevHeight);	//It is 7ms for getting red average for a frame, more improvement is needed
        timestamp = System.currentTimeMillis();
        if( peakDetect(imgAvgFloat) == 1 ){
        	processing.set(false);
        } else{
        	processing.set(false);
        }
    }
    
    // returns 0 when the frame was used for peak detection, 1 otherwise
    private int peakDetect(float imgAvgFloat){
    	// result stays 1 unless the frame is both spaced by minInterval and bright enough to reach
    	// the beat state machine.
    	int result = 1;
    	if( (timestamp-prevTime) >= minInterval ){  // every minInterval ms
            
            // One-pole low-pass with about a 0.5 Hz corner; for a 33 ms gap alpha = 1-exp(-0.104)
            // ≈ 0.099, so lpfImg follows the slow baseline.
            alpha = 1.0f-(float) Math.exp( -1.0f*Math.PI*1.0f/(1000.0f/(timestamp-prevTime)) );  
            lpfImg = imgAvgFloat*alpha + (1.0f-alpha)*lpfImg;
            // Second stage filters the signal minus that baseline with about a 4 Hz corner; for 33
            // ms alpha2 ≈ 1-exp(-0.83) ≈ 0.56.
            alpha2 = 1.0f-(float) Math.exp( -2.0f*Math.PI*4.0f/(1000.0f/(timestamp-prevTime)) ); 
            lpfImg2 = (imgAvgFloat-lpfImg)*alpha2 + (1.0f-alpha2)*lpfImg2;
            
            x[0] = lpfImg2;
            // Weighted difference of newest and oldest samples, so y is a scaled slope whose sign
            // marks rising or falling intensity.
            y = 2.0f*x[0] + x[1] - x[3] - 2.0f*x[4];    // Band-pass Blocker & Amplifier
            x[4] = x[3];
            x[3] = x[2];
            x[2] = x[1];
            x[1] = x[0];
            prevTime = timestamp; 

            // Only frames with mean red above 190 reach beat detection; darker frames still update
            // the filters but return 1.
            if( imgAvgFloat > 190 ){
            	if( Math.abs(y) < maxPeakTh && peakCount != -1){
            		mHeartListener.onFrame(y);
            	}

                
                if( (int) imgAvgFloat != 0 && (int) imgAvgFloat != 255 ){   // somehow happen when finger comes in and out
                	
                    // posMax and negMin hold the extreme of the current half-wave and are cleared
                    // at each crossing.
                    if( y >= 0 ){  // positive state
                        currentState = 0;
                        if( y > posMax ){ // get peak
                            posMax = y;
                        }
                    } else{
                        currentState = 1;   //  negative state 
                        if( y < negMin ){ // get sign changing point
                            negMin = y;
                        }
                    }
                    
                    if( currentState == 0 && prevState == 1 ){    // (+) -> (-) then get negative peak
                        // positivePeakTime was set at the previous falling-to-rising crossing, so
                        // this is one full period in ms.
                        timeDuration = timestamp-positivePeakTime;    
                        
                        // negativePeakTime > positivePeakTime requires a rising-to-falling
                        // crossing inside the period, so a single noisy sign flip cannot count
                        // twice.
                        if( negMin < -minPeakTh && negMin > -maxPeakTh && timeDuration > minPeakDuration && timeDuration < maxPeakDuration && negativePeakTime > positivePeakTime ){  
                            peakCount++;
                            // Example: a period of 800 ms gives 60*1000/800 = 75 bpm before median
                            // filtering.
                            movingAvgBpmPrev = medianFilter( 60f*1000f/timeDuration );
                            
                            // Accepted beats 0 and 1 are not reported; 2 to 4 report the raw
                            // median, 5 seeds the average, and 6 to 20 smooth it.
                            if(peakCount == 5){ // get first five bpm*
                                movingAvgBpm = movingAvgBpmPrev;
                                
                                mHeartListener.onUpBeat(peakCount, movingAvgBpm);    // bpm                         
                            } else if( peakCount > 5 ) {
                            	
                            	// The twenty-first beat reports the unchanged average, resets
                            	// peakCount to -1 and ends the measurement.
                            	if( peakCount == 21 ){
                                	mHeartListener.onUpBeat(peakCount, movingAvgBpm);
                                	peakCount = -1;
                                	mHeartListener.onStop(movingAvgBpm);
                                }else{
                                    movingAvgBpm = 0.6f*movingAvgBpm + 0.4f*movingAvgBpmPrev;    //alapha value, 0.865f looks not smooth, 0.6 sufficient
                                    mHeartListener.onUpBeat(peakCount, movingAvgBpm);    // bpm
                                }
                            } else if( peakCount > 1){
                            	mHeartListener.onUpBeat(peakCount, movingAvgBpmPrev);
                            }

                        }
                        // Set on every crossing, accepted or not, so a rejected period restarts
                        // timing from here.
                        positivePeakTime = timestamp;   // set to current time
                        negMin = 0; 
                    } else if( currentState == 1 && prevState == 0 ){   // (-) -> (+), get the first positive peak
                        negativePeakTime = timestamp;   // set negMin time
                        posMax = 0;
                        // Fires on every rising-to-falling crossing, including before any beat has
                        // been accepted.
                        mHeartListener.onDownBeat(peakCount, movingAvgBpm);
                    }
                    
                    prevState = currentState;
                    result = 0;
                }
            }
        }
    	return result;
    }
    
    
    /**
     * Decodes an NV21 frame pixel by pixel to RGB and returns the mean red channel, 0 to 255;
     * returns 0 for null data.
     */
    private float calRedAvg(byte[] yuv420sp, int width, int height) {
        if (null == yuv420sp)
            return 0;
     
        int r, g, b, y, u, v;
        int yp = 0;
        int frameSize = width * height;
        float redAvg = 0;
     
        for (int j = 0; j < height; j++) {
            // Each chroma row follows the luma plane and serves two luma rows, hence j >> 1.
            int uvp = frameSize + (j >> 1) * width;
            int u2 = 0;
            int v2 = 0;
            for (int i = 0; i < width; i++) {
                // YUV byte to RGB int
                y = (0xff & ((int) yuv420sp[yp])) - 16;   // -16 means grey to dark
                if (y < 0)
                    y = 0;
                
                // NV21 (YUV420sp): one interleaved v/u pair per two pixels
                if ((i & 1) == 0) { // 1 means 0000 0001 (least one bit anding with 1)
                    // NV21 stores V before U, and each pair covers two horizontal pixels, so odd
                    // columns reuse the last pair.
                    v = (0xff & yuv420sp[uvp++]) - 128;   // shifting value = -128 for u(blue) and v(red), or between 0 and 255
                    u = (0xff & yuv420sp[uvp++]) - 128;
                    
                    u2 = u;
                    v2 = v;
                } else {
                    // Copy previous value for u and v
                    u = u2;
                    v = v2;
                }
                 
                // Fixed-point YUV-to-RGB factors scaled by 1024, so channel values land in an
                // 18-bit range before clamping.
                int scale = 1192, vCoeff = 1634,  gCoeff=833, uCoeff=400, bCoeff = 2066;  
                int r1 = y*scale;  // If cell phone or TV is connected some of colors become off becasue of this coefficient
                r = r1 + v*vCoeff;  // values can be between 0 and 1024^2 roughly
                g = r1 - v*gCoeff - u*uCoeff;
                b = r1 + u*bCoeff;  
 
                // 262143 is 2^18 - 1, the top of that 18-bit range.
                if (r < 0)  r = 0;  // negative image to red
                else if (r > 262143)  r = 262143;
                if (g < 0)  g = 0;
                else if (g > 262143)  g = 262143;
                if (b < 0)  b = 0;
                else if (b > 262143)  b = 262143;
 
                int pixel = 0xff000000 | ((r<<6) & 0xff0000)
                        | ((g>>2) & 0xff00) | ((b>>10) & 0xff); // ARGB pixel built from the 18-bit r, g, b values

                // The red byte equals r >> 10, the top 8 of its 18 bits.
                redAvg += (pixel >> 16) & 0xff;          
                yp++;
            }
        }
        // Dividing by frameSize gives the mean over all width*height pixels.
        return redAvg/(float)frameSize; 
    }
    
    
}
