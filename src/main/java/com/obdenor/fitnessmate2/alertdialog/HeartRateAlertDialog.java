/*
 * Builds and immediately shows a non-cancelable dialog that measures heart rate through the camera
 * with the flash held on as a torch. The large button opens the camera, picks the smallest preview
 * size and a frame-rate range, and hands preview frames to a HeartEventListner. That listener's
 * callbacks drive the line graph, the BPM text, the beat icon, an optional beep and the prompt on
 * the button. When measuring stops, the camera is released and the rounded average is stored in
 * heartbeat. OK passes that value to WorkoutItemActivity.addHeartRate. The camera field is shared
 * by the button, the surface callback, the listener's onStop and both dialog buttons, so each of
 * them checks it or nulls it.
 */
package com.obdenor.fitnessmate2.alertdialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.SoundPool;
import android.media.SoundPool.OnLoadCompleteListener;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.echo.holographlibrary.Line;
import com.echo.holographlibrary.LineGraph;
import com.echo.holographlibrary.LinePoint;
import com.obdenor.fitnessmate2.HeartEventListner;
import com.obdenor.fitnessmate2.R;
import com.obdenor.fitnessmate2.Utility;
import com.obdenor.fitnessmate2.WorkoutItemActivity;

import java.util.ArrayList;
import java.util.List;

public class HeartRateAlertDialog {
	/**
	 * Reused for every point added to the graph; each call to updateUI replaces it with a new
	 * LinePoint.
	 */
	private LinePoint p;
	/**
	 * Count of frames plotted since initUI, which also serves as each new point's x value.
	 */
	private int numPoints;
	private AlertDialog alertDialog;

	private LineGraph lineGraph;
    private Line dataLine;

	private SurfaceView preview=null;
	private SurfaceHolder previewHolder=null;
	private Camera camera=null;
    private HeartEventListner myHeartListener;
    /**
     * Stays 0 until onStop stores the rounded average, so OK reports 0 if no measurement has
     * finished.
     */
    private int heartbeat = 0;
    /**
     * Mirrors the shared preference of the same key and is toggled by the mute button in the title
     * bar.
     */
    private boolean heartrate_volume = false;

	private ImageView image=null;
	private TextView text=null;
	private Button button=null;
    private Button button2=null;

    private SoundPool soundPool;
    private int soundID;
    /**
     * Set true by the SoundPool load callback; playSound does nothing before that.
     */
    private boolean loaded=false;

	@SuppressLint("InflateParams")
    public HeartRateAlertDialog(final Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.heartrate, null);

		// define the alert dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(layout);
        // This title is replaced by the custom title view set before show().
        builder.setTitle(context.getString(R.string.heart_rate) + " " + context.getString(R.string.monitor));
        // Back and outside touches cannot dismiss the dialog, so the camera is released only
        // through these buttons or through onStop.
        builder.setCancelable(false);
		builder.setPositiveButton(context.getString(android.R.string.ok),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
                // The camera is non-null only while a measurement is still running; releasing it
                // here frees it for other apps. The result is then handed to the hosting activity,
                // which this code assumes is a WorkoutItemActivity.
                if (camera != null) {
                    camera.setPreviewCallback(null);
                    camera.stopPreview();
                    camera.release();
                    camera = null;
                }
                soundPool.release();
				((WorkoutItemActivity)context).addHeartRate(heartbeat);

			}
		});
		builder.setNegativeButton(context.getString(android.R.string.cancel),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
                if (camera != null) {
                    camera.setPreviewCallback(null);
                    camera.stopPreview();
                    camera.release();
                    camera = null;
                }
                soundPool.release();
				dialog.cancel();
			}
		});
		alertDialog = builder.create();
		// end dialog

		View titleLayout = inflater.inflate(R.layout.customtitle2, null);
		TextView tv1 = (TextView) titleLayout.findViewById(R.id.textView3);
		tv1.setText(context.getString(R.string.heart_rate) + " " + context.getString(R.string.monitor));
        button2 = (Button) titleLayout.findViewById(R.id.button1);
        // Defaults to sound on when the preference has never been written.
        heartrate_volume = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("heartrate_volume", true);
        if (heartrate_volume) button2.setBackgroundResource(R.drawable.volumeon);
        else button2.setBackgroundResource(R.drawable.muted);
        final ImageView imgv1 = (ImageView) titleLayout.findViewById(R.id.imageView1);
        Drawable drawable = context.getResources().getDrawable(R.drawable.ic_add_circle_white_24dp);
        // mutate() gives this drawable its own state, so the multiply tint does not spread to
        // other uses of the same resource.
        drawable.mutate().setColorFilter(0xff33b5e5, PorterDuff.Mode.MULTIPLY);
        imgv1.setImageDrawable(drawable);

        button2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
                heartrate_volume = !heartrate_volume;
                if (heartrate_volume) button2.setBackgroundResource(R.drawable.volumeon);
                else button2.setBackgroundResource(R.drawable.muted);
                // Persisted at once, so the next dialog starts with the same sound setting.
                PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("heartrate_volume", heartrate_volume).commit();
            }
		});
		alertDialog.setCustomTitle(titleLayout);
        alertDialog.show();

		// Devices without a flash only get a warning; measuring still goes ahead.
		if(!(context.getPackageManager()).hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {   
			Toast.makeText(context,context.getString(R.string.no_flash), Toast.LENGTH_LONG).show();
		}

        myHeartListener = new HeartEventListner(context);
        myHeartListener.setOnHeartListener(new HeartEventListner.OnHeartListener() {
            @Override
            public void onUpBeat(int peakCount, float movingAvgBpm) {
                // Beeps and BPM appear only from the fifth peak on; earlier peaks just show the
                // keep-still prompt. The countdown is 21 minus peakCount, so at peak 5 the button
                // reads 16.
                if(peakCount>=5){
                    if(heartrate_volume) playSound(1.0f);
                    String bpm = Integer.toString(Math.round(movingAvgBpm));
                    text.setText(bpm);
                    image.setImageResource(R.drawable.red_icon);
                    button.setText(Html.fromHtml("<big><b>"+Integer.toString(21-peakCount)+"</b></big><br>"+context.getString(R.string.left)));
                }else{
                    button.setText(Html.fromHtml("<big><b>"+context.getString(R.string.ready)+"</b></big><br>"+context.getString(R.string.not_move)));
                }
            }

            @Override
            public void onFrame(float imgAvg) {
                updateUI(imgAvg);
            }

            @Override
            public void onDownBeat(int peakCount, float movingAvgBpm) {
                image.setImageResource(R.drawable.green_icon);
            }

            @Override
            public void onStop(float avgBPM) {
                camera.setPreviewCallback(null);
                camera.stopPreview();
                camera.release();
                camera = null;
                // Rounded before classifying, so an average of 59.6 becomes 60 and falls in the 60
                // to 90 normal band, while 91 shows as high and 59 as low.
                heartbeat = Math.round(avgBPM);
                if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("HRZUI", false))   //set HRZUI true will display heart rate zones in text only
                    button.setText(Html.fromHtml("<big><b>"+Utility.heartRateZone(context, Integer.toString(heartbeat)).toUpperCase()+"</b></big><br>("+
                            Utility.heartRateZoneRange(Integer.toString(heartbeat))+")<br>"+context.getString(R.string.tap_start)));
                else if (heartbeat < 60)
                    button.setText(Html.fromHtml("<big><b><font color=green>"+context.getString(R.string.low).toUpperCase()+" (< 60)</font></b></big><br>"+context.getString(R.string.tap_start)));
                else if (heartbeat > 90)
                    button.setText(Html.fromHtml("<big><b><font color=red>"+context.getString(R.string.high).toUpperCase()+" (> 90)</font></b></big><br>"+context.getString(R.string.tap_start)));
                else
                    button.setText(Html.fromHtml("<big><b><font color=yellow>"+context.getString(R.string.normal).toUpperCase()+" (60~90)</font></b></big><br>"+context.getString(R.string.tap_start)));
                // A black background replaces the camera overlay so the result text reads as a
                // prompt to start again.
                button.setBackgroundColor(Color.BLACK);

            }
        });

		preview = (SurfaceView) layout.findViewById(R.id.preview);
		previewHolder = preview.getHolder();
		// Camera binding runs through surfaceCallback when the surface is created or resized, as
		// well as in the click handler.
		previewHolder.addCallback(surfaceCallback);

        lineGraph = (LineGraph) layout.findViewById(R.id.graph);
        initUI();//line graph

		image = (ImageView) layout.findViewById(R.id.image);
		text = (TextView) layout.findViewById(R.id.textView1);
		// These views must be found before performClick at the end of the constructor, because the
		// listener callbacks write to them once frames arrive.
		button = (Button) layout.findViewById(R.id.button1);
		button.setText("");
		button.setBackgroundResource(R.drawable.camera_overlay_black);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try{
					camera=Camera.open();
                    // Rotates the preview by 90 degrees for portrait display; setParms below gets
                    // the height first and the width second.
                    camera.setDisplayOrientation(90);
					camera.setPreviewDisplay(previewHolder);
                    camera.setPreviewCallback(myHeartListener);
					Camera.Parameters params = camera.getParameters();
					params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
	                // The 1000 by 1000 limit keeps frames small; for example, with 1280x720,
	                // 640x480 and 320x240 on offer, 320x240 is chosen.
	                Camera.Size size =  getSmallestPreviewSize(1000, 1000, params);
	                if (size != null) {
	                    params.setPreviewSize(size.width, size.height);
                        myHeartListener.setParms(size.height, size.width);
	                }else{
	                    // No size fits the limit, so this jumps to the catch, which shows the
	                    // no-camera toast and returns before the overlay change.
	                    throw new NullPointerException();
	                }
                    // frame per second range
                    List<int[]> fpslist = params.getSupportedPreviewFpsRange();
                    // Splits the supported ranges into fixed-rate ones (min equals max) and
                    // variable ones, with matching indexes in the two variable lists. Values use
                    // the Camera API's units of frames per second times 1000, so 15000 means 15
                    // fps.
                    List<Integer> sameFPS = new ArrayList<Integer>();
                    List<Integer> diffFPSMIN = new ArrayList<Integer>();
                    List<Integer> diffFPSMAX = new ArrayList<Integer>();
                    for(int i = 0; i < fpslist.size(); i++){
                        if(fpslist.get(i)[0] == fpslist.get(i)[1]){
                            sameFPS.add(fpslist.get(i)[0]);
                        }else{
                            diffFPSMAX.add(fpslist.get(i)[1]);
                            diffFPSMIN.add(fpslist.get(i)[0]);
                        }
                    }
                    // A fixed rate is preferred: exactly 15 fps if offered, otherwise the first
                    // fixed rate in the list the device reports.
                    if(sameFPS.size() > 0){
                        boolean found = false;
                        for( Integer a : sameFPS){
                            if(a.intValue() == 15000){
                                found = true;
                            }
                        }
                        if(found){
                            params.setPreviewFpsRange(15000, 15000);
                            myHeartListener.setSampleFreq(15000, 15000);
                        }else{
                            int fps = sameFPS.get(0).intValue();
                            params.setPreviewFpsRange(fps, fps);
                            myHeartListener.setSampleFreq(fps, fps);
                        }
                    }else if(diffFPSMIN.size() > 0){
                        // pick the narrowest variable range
                        int minLoc = 0;
                        int minVal = 100000000;
                        for(int i = 0; i < diffFPSMIN.size(); i++){
                            // Picks the narrowest variable range, and the first one on a tie. For
                            // example, [7000,30000] and [15000,30000] give widths 23000 and 15000,
                            // so the second is used.
                            int diff = diffFPSMAX.get(i).intValue() - diffFPSMIN.get(i).intValue();
                            if(diff < minVal){
                                minLoc = i;
                                minVal = diff;
                            }
                        }
                        params.setPreviewFpsRange(diffFPSMIN.get(minLoc).intValue(),diffFPSMAX.get(minLoc).intValue());
                        // The listener gets the same range the camera is set to.
                        myHeartListener.setSampleFreq(diffFPSMIN.get(minLoc).intValue(),diffFPSMAX.get(minLoc).intValue());
                    }
                    camera.setParameters(params);
                    camera.startPreview();
				}catch(Throwable t){
					Toast.makeText(context, context.getString(R.string.no_camera), Toast.LENGTH_LONG).show();
					return;
				}
				
				// The overlay and prompt change after 700 ms once the camera runs.
				Handler delayHandler = new Handler();
				// The Handler is created in the click handler, so the runnable runs on that same
				// thread, the one that owns the button.
				delayHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						button.setBackgroundResource(R.drawable.camera_overlay);
                        button.setText(context.getString(R.string.hold_finger));
					}
				}, 700);
			}
		});

        // Load the sound
        soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
        // Loading is asynchronous; until onLoadComplete fires, loaded is false and beeps are
        // skipped.
        soundID = soundPool.load(context, R.raw.heartbeat, 1);
        soundPool.setOnLoadCompleteListener(new OnLoadCompleteListener() {

            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                loaded = true;

            }
        });
        // Starts measuring as soon as the dialog opens, after the views, listener and sound pool
        // are all in place.
        button.performClick();
	}

    public void updateUI(float imgAvg) {//use numPoints to perform removeFirst
        // x grows by one per frame, so the graph scrolls instead of redrawing over old points.
        numPoints++;

        p = new LinePoint();
        p.setX(numPoints);
        p.setY(imgAvg);
        dataLine.addPoint(p);

        // initUI seeds a point at x 0, so after 40 frames the line holds 41 points. From frame 41
        // on, each add is matched by a removal, which keeps a 41-point window, and the y range is
        // then set to the graph's current min and max.
        if (numPoints > 40) {
            dataLine.removeFirst();
        	lineGraph.setRangeY(lineGraph.getMinY(), lineGraph.getMaxY());
        }else
        	dataLine.setMaxCount();

        lineGraph.setTitle("");
        lineGraph.update();
        lineGraph.resetisMaxYUserSet();
    }

    public void initUI(){
        // Resets the line and the point counter, so the graph starts from one point at (0, 0).
        dataLine = new Line();
        p = new LinePoint();
        p.setX(0);
        p.setY(0);
        dataLine.addPoint(p);

        dataLine.setColor(Color.parseColor("#FFBB33"));
        dataLine.setShowingPoints(false);
        dataLine.setShowingMax(false);
        dataLine.setShowingLast(true);

        numPoints = 0;

        lineGraph.removeAllLines();
        lineGraph.setScaledSize(1.2f);
        lineGraph.addLine(dataLine);
        lineGraph.setLineToFill(1);
        // The minimum value and the drawn line are both set at -200; no ideal offset is used and
        // the average line is turned off.
        lineGraph.setMinValue(-200.0f);
        lineGraph.setIdealValue(0);
        lineGraph.setDrawLine(-200.0f);
        lineGraph.setDisableAvgLine();
    }

    public void playSound(float rate) {
		if (loaded) {
	        // Plays the beat at volume 0.05 on both channels with priority 1 and no loop; rate 1.0
	        // is normal speed.
	        soundPool.play(soundID, 0.05f, 0.05f, 1, 0, rate);
	    }
	}

	/**
	 * Rebinds the camera to the preview surface when the surface appears or changes size.
	 * Exceptions from both handlers are swallowed, including the one raised when surfaceCreated
	 * runs while camera is still null.
	 */
	private SurfaceHolder.Callback surfaceCallback=new SurfaceHolder.Callback() {
		public void surfaceCreated(SurfaceHolder holder) {
			try {
				camera.setPreviewDisplay(previewHolder);
                camera.setPreviewCallback(myHeartListener);
			}
			catch (Throwable t) {}
		}

		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			if(camera != null){
				try{
					Camera.Parameters params = camera.getParameters();
					params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
		            // Repeats the click handler's size and frame-rate choice, but does not call
		            // setSampleFreq again, so the listener keeps the range from the click.
		            Camera.Size size =  getSmallestPreviewSize(1000, 1000, params);//just a threshold, do not have to be 1280x720
		            if (size != null) {
		                params.setPreviewSize(size.width, size.height);
                        myHeartListener.setParms(size.height, size.width);
		            }else{
		                throw new NullPointerException();
		            }
                    // frame per second range
                    List<int[]> fpslist = params.getSupportedPreviewFpsRange();
                    List<Integer> sameFPS = new ArrayList<Integer>();
                    List<Integer> diffFPSMIN = new ArrayList<Integer>();
                    List<Integer> diffFPSMAX = new ArrayList<Integer>();
                    for(int i = 0; i < fpslist.size(); i++){
                        if(fpslist.get(i)[0] == fpslist.get(i)[1]){
                            sameFPS.add(fpslist.get(i)[0]);
                        }else{
                            diffFPSMAX.add(fpslist.get(i)[1]);
                            diffFPSMIN.add(fpslist.get(i)[0]);
                        }
                    }
                    if(sameFPS.size() > 0){
                        boolean found = false;
                        for( Integer a : sameFPS){
                            if(a.intValue() == 15000){
                                found = true;
                            }
                        }
                        if(found){
                            params.setPreviewFpsRange(15000, 15000);
                        }else{
	                    int fps = sameFPS.get(0).intValue();
	                    params.setPreviewFpsRange(fps, fps);
                        }
                    }else if(diffFPSMIN.size() > 0){
                        // pick the narrowest variable range
                        int minLoc = 0;
                        int minVal = 100000000;
                        for(int i = 0; i < diffFPSMIN.size(); i++){
                            int diff = diffFPSMAX.get(i).intValue() - diffFPSMIN.get(i).intValue();
                            if(diff < minVal){
                                minLoc = i;
                                minVal = diff;
                            }
                        }
                        params.setPreviewFpsRange(diffFPSMIN.get(minLoc).intValue(),diffFPSMAX.get(minLoc).intValue());
                    }
                    camera.setParameters(params);
                    camera.startPreview();
		        }catch(Throwable t){
				}
			}
		}

		// Nothing happens on destroy; the dialog buttons and onStop release the camera.
		public void surfaceDestroyed(SurfaceHolder holder) {}
	};

	/**
	 * Returns the supported size with the smallest area that fits within width by height, keeping
	 * the earlier one on equal areas, or null if none fit.
	 */
	private Camera.Size getSmallestPreviewSize(int width, int height, Camera.Parameters parameters) {
        Camera.Size result = null;
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            // A size is skipped if either side exceeds the limit, even when its area is small.
            if (size.width <= width && size.height <= height) {
                if (result == null) {
                    result = size;
                } else {
                    int resultArea = result.width * result.height;
                    int newArea = size.width * size.height;
                    if (newArea < resultArea) {result = size;}
                }
            }
        }  
        return result;
    }

	/**
	 * Returns the dialog the constructor has already built and shown; callers do not need to call
	 * show() again.
	 */
	public AlertDialog createDialog() {
		return alertDialog;
	}

}
