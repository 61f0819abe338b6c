/*
 * Runs as a long-lived background service that turns motion sensors, the step counter and location
 * updates into activity records: exercise sets, daily steps, sleep, transport routes and places
 * stayed at. onCreate loads preferences into the shared Config state and then calls pedoSetup,
 * locSetup, sensorSetup and alarmSetup in that order, because each reads what an earlier one set
 * up. Listener callbacks feed the update methods, which speak feedback through text-to-speech,
 * write tuples through the database helpers and broadcast "updateFragment" or "updateNow" intents
 * to the UI. Alarms drive the sensor duty cycle, a five-minute watchdog that restarts the service
 * when sensor time stops moving, and a midnight rollover that closes the previous day's summaries.
 */
package com.obdenor.fitnessmate2;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.ActivityRecognitionClient;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class SensorListenerService extends Service
implements TextToSpeech.OnInitListener,
GooglePlayServicesClient.ConnectionCallbacks,
GooglePlayServicesClient.OnConnectionFailedListener{

	/* TTS */
	private TextToSpeech tts;

	/* Sensor */
	public static final int SCREEN_OFF_RECEIVER_DELAY = 500;
	/**
	 * Holds the service itself so the anonymous listeners and receivers can reach a Context
	 * without naming the outer class.
	 */
	final Context context = this;
	/**
	 * Used for step counting only when there is no step counter, and for sleep detection only when
	 * there is no gyroscope listener; the duty cycle and the screen-off receiver use it only when
	 * mySensorListener is null.
	 */
	private AccelEventListener myAccelListener;
	/**
	 * Exists exactly when Config.supportFitness is true after sensorSetup, which is how
	 * savePositivePeakTime and onStartCommand choose between it and myAccelListener.
	 */
	private GyroEventListener mySensorListener;
	public BroadcastReceiver mReceiver;
	private SensorEventListener freqEstimater;
	private SensorEventListener stepCounterListener;
	private SensorEventListener freqEstimater2;
	private Sensor accelSensor;
	private Sensor gyroSensor;
	private Sensor stepCounterSensor;
	private SensorManager mySensorManager;
	/**
	 * Sensor delay used whenever the gyroscope listener is registered: 1 at first, lowered to 0 by
	 * dataFreqEstimate when the measured rate is under 40 Hz.
	 */
	private int sampleFreq;
	private long sampleTime;
	private long sampleCount;
	/**
	 * Accelerometer counterpart of sampleFreq, lowered to 0 by dataFreqEstimate2 when the measured
	 * rate is under 30 Hz.
	 */
	private int sampleFreq2;
	private long sampleTime2;
	private long sampleCount2;
	/**
	 * Last absolute step-counter value; 0 means no reading yet, so the first event only primes it
	 * and adds no steps.
	 */
	private float pedoCache = 0;
	/**
	 * pedoTotal at the last notification rebuild; regularCheck rebuilds the notification when
	 * pedoTotal differs from it.
	 */
	private int lastPedoUpdate;
	private boolean walkNoti = true;
	private long lastGoodFix = 0; // used for checking GPS 
	private long lastLocationFix = 0;
	/**
	 * Sensor time seen at the previous watchdog run; it starts at -1 so the first comparison only
	 * records the current value.
	 */
	private long sensorTime = -1;
	private long sensorTimeNow;
	private boolean fitNoti = true;
	private float fitTotal = 0;
	/**
	 * While true, speakOut, speakOutAdd and speakOutAddBypass stay silent; waitSpeak clears it 1 s
	 * after a start announcement or 500 ms after a new-best announcement, so routine counts do not
	 * cut those off.
	 */
	private boolean isSpeak;
	private Handler mHandler;
	private int fitnessID;
	/**
	 * Steps counted today; restored from today's walking tuple in pedoSetup and set back to 0 by
	 * the midnight rollover.
	 */
	private int pedoTotal;
	private float pitchValue;
	private float speechRateValue;
	private long startTime;
	private boolean isFirstUpdate;
	private int travelCount;
	private long travelTime;
	private long referenceTime;
	private float referenceDist;
	private float travelCal;
	private float travelDist;
	private float distPedo;
	private float pedoDist;
	private float pedoCal;
	private long pedoTime;
	/**
	 * Per-step milliseconds multiplied by the steps they apply to, so pedoDuration/1000 is walking
	 * seconds for the pending steps.
	 */
	private long pedoDuration;
	private long timeDurationMSPedo;
	/**
	 * pedoCount, pedoDuration, pedoDist and pedoCal are pending amounts not yet written to
	 * pedoTupleId; every flush passes them to updateTuplePedo and zeroes them, so no amount is
	 * passed twice.
	 */
	private int pedoCount;
	private float stdReps;
	private float avgReps;
	private boolean newBest;
	private float maxScore;
	private float travelSpeedAvg;
	private float travelSpeedPrev;
	private long pedoTupleId;
	private int travelSpeedState;
	private SharedPreferences sharedPrefs;
	private SharedPreferences.Editor edit;
	private String routeString;
	private BroadcastReceiver arReceiver;
	private long positivePeakTime;
	private AlarmManager alarmManager;
	private PendingIntent pendingIntentRev;
	private BroadcastReceiver dutyReceiver;
	private PendingIntent pendingIntentDay;
	private BroadcastReceiver resetUIReceiver;
	private PendingIntent pendingIntentCheck;
	private BroadcastReceiver regularCheck;
	/**
	 * Whether a sleep period is open; persisted on every change so a restarted service continues
	 * the same sleep.
	 */
	private boolean isSleep;
	/**
	 * While a sleep is open this is its start in epoch milliseconds; once updateOnSleep records
	 * the sleep it holds that sleep's length in seconds until the next sleep starts.
	 */
	private long sleepTime;
	private WorkoutDBUtil workoutDBUtil;
	private WorkoutItemDBUtil workoutItemDBUtil;
	/**
	 * Set to the current time on every updateOnSleep call; updateOnWakeup measures the still span
	 * from it.
	 */
	private long sleepStartTime;
	private int wakeupCount;
	/**
	 * Running sum of wakeupCUSUM values during an open sleep; once it passes 70000 updateOnSleep
	 * closes the sleep.
	 */
	private float wakeupTime;
	private int runCountTemp;
	/**
	 * True from triggerGPS until the GPS listener is removed, either by a good reading or by
	 * gpsTurnoff after 30 s; routeTest checks it so it does not start a second burst.
	 */
	private boolean isGPStriggered;
	private boolean isARtriggered;
	private Notification noti;
	/**
	 * Activity-recognition PendingIntent created in onConnected and handed to
	 * removeActivityUpdates in stopAR.
	 */
	private PendingIntent pIntent;
	private LocationDBUtil locationDBUtil;
	private LocationManager locationManager;
	private UtilityFile locFile;
	private ActivityRecognitionClient arclient;
	/**
	 * Carries sub-second walking durations that the integer division by 1000 would otherwise drop
	 * on the frequent flushes made while Config.isActivityOn is true.
	 */
	private int cuSum;
	private GisRoute route;
	private GisPlace place;
	/**
	 * True only on an early run with no stored peak time; it triggers the welcome speech in
	 * onInit, and its companion isFirstPlace makes the first good location open a place at once.
	 */
	private boolean isFirstRun;
	private boolean isFirstPlace;
	/**
	 * Row id of the open place tuple, or -1 when no place is open; result handlers compare against
	 * it before touching the in-memory place.
	 */
	private long placeId;
	private long lastPlaceUpdateTime;
	/**
	 * Minimum growth of the open stay's end time between place-list refreshes; it doubles after
	 * each refresh, so refreshes come after 5, 10, 20 minutes and so on.
	 */
	private long placeUpdateTimeThreshold;
	private LocationListener locationListenerGPS;
	private LocationListener locationListenerWiFi;
	private long startFitTime;
	private int nowCount; /* pedometer values at the previous fix, for NowFragment's map */
	/**
	 * Time of the previous accepted location; 0 until then, so the first map update reports a zero
	 * duration.
	 */
	private long nowFixTime;
	/**
	 * Distance and calories walked since the previous accepted location; placeTest sends them with
	 * each map update and then zeroes them.
	 */
	private float nowDist, nowCal;

	/* flush pending steps, refresh place and TTS language when the UI resumes */
	private BroadcastReceiver onResumeMsg = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Pending steps are written only once more than 50 steps have been counted today; the
			// walking row is refreshed either way, and the dashboard only when control button 3 is
			// selected.
			if (pedoCount != 0){
				if (pedoTotal > 50){
					workoutItemDBUtil.updateTuplePedo(pedoTupleId, pedoCount, pedoDuration/1000, pedoDist, pedoCal, true);
					pedoCount = 0;
					pedoDuration = 0;
					pedoDist = 0;
					pedoCal = 0;
				}
				if (Config.currentControlButton == 3) updateFragment(0, 0, true);
				updateFragment(1, 7, false);
			}
			
			// Refreshes the place row when the open stay has grown more than five minutes since
			// the last refresh, and puts the doubling threshold back to five minutes.
			if (place != null && place.extendDetect(0) 
					&& place.getEndTime() - lastPlaceUpdateTime > 5*60*1000){
				updateFragment(1, 11, false);
				lastPlaceUpdateTime = place.getEndTime();
				placeUpdateTimeThreshold = 5*60*1000;
			}
			
			/* apply changed TTS language */
			int langNow = Integer.parseInt(sharedPrefs.getString("TTSLanguage", "0"));
			// The stored language index is applied only when it differs from Config.language; if
			// the engine reports missing data or no support, the preference and Config fall back
			// to index 0 so later calls do not retry it.
			if (Config.language != langNow && tts != null){
				int result = tts.setLanguage(Config.localeList[langNow]);
				if (result != TextToSpeech.LANG_MISSING_DATA && result != TextToSpeech.LANG_NOT_SUPPORTED){
					Config.language = langNow;
				}
				else{
					Config.language = 0;
					edit.putString("TTSLanguage", "0").commit();
					tts.setLanguage(Config.localeList[0]);
				}
			}
		}
	};

	/*************************************************************************************************************/
	/***** Setup service functions *******************************************************************************/
	/*************************************************************************************************************/
	@Override
	public void onCreate() {
		super.onCreate();

		// The database helpers and preferences come first because pedoSetup, locSetup and the
		// fitness total below all read them.
		workoutItemDBUtil = new WorkoutItemDBUtil(this);
		workoutDBUtil = new WorkoutDBUtil(this);
		locationDBUtil = new LocationDBUtil(this);
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		edit = sharedPrefs.edit();

		/* Initialize variables */ 
		Config.height = Float.parseFloat(sharedPrefs.getString("prefUserHeight", "178"));
		// Numeric settings are stored as strings and parsed here, so a stored value that is not a
		// number throws and ends onCreate.
		Config.weight = Float.parseFloat(sharedPrefs.getString("prefUserWeight", "80"));
		Config.stride = Float.parseFloat(sharedPrefs.getString("prefStride", "73.7"));
		
		// Sets the duty-cycle period: power setting "0" wakes the sensor every 2000 ms, any other
		// value every 4000 ms.
		if (sharedPrefs.getString("powerSetting", "0").equals("0"))
			wakeupPeriod = 2000;
		else
			wakeupPeriod = 4000;
		
		// Each step of the sensitivity setting shifts both peak thresholds by 5: setting "0" gives
		// diffSens 2 and thresholds 85 and 70, setting "2" gives 95 and 80.
		int diffSens = 2-Integer.parseInt(sharedPrefs.getString("sensitivitySetting", "0"));
		Config.defaultPeakTh = 95 - diffSens*5;
		Config.relaxedPeakTh = 80 - diffSens*5;
		
		Config.age = Integer.parseInt(sharedPrefs.getString("prefUserAge", "37"));
		Config.gender = sharedPrefs.getBoolean("prefUserGender", true);
		Config.language = Integer.parseInt(sharedPrefs.getString("TTSLanguage", "0"));
		Config.isVolumOn = sharedPrefs.getBoolean("prefVoiceFeedback", true);
		Config.isForegroundEnabled = sharedPrefs.getBoolean("isForegroundEnabled", false);
		Config.isKm = sharedPrefs.getBoolean("prefDistanceUnit", false);
		Config.isNotiEnabled = sharedPrefs.getBoolean("prefNotification", false);
		
		Config.isFitnessStarted = sharedPrefs.getBoolean("isFitnessStarted", false);
		
		// Home and work coordinates stay -1 until the user sets them.
		Config.homeLat = sharedPrefs.getFloat("homeLat", -1);
		Config.homeLng = sharedPrefs.getFloat("homeLng", -1);
		Config.workLat = sharedPrefs.getFloat("workLat", -1);
		Config.workLng = sharedPrefs.getFloat("workLng", -1);
		
		Config.isRep = false;
		Config.isWalkEnabled= sharedPrefs.getBoolean("isWalkEnabled", true);
				
		mHandler = new Handler();
		routeString = sharedPrefs.getString("routeString", "");
		// 0 means no peak time has been stored yet; the frequency estimators then store the first
		// measured sensor timestamp.
		positivePeakTime = sharedPrefs.getLong("positivePeakTime", 0);
		
		isSleep = sharedPrefs.getBoolean("isSleep", false);
		sleepTime = sharedPrefs.getLong("sleepTime", 0);
		sleepStartTime = sharedPrefs.getLong("sleepStartTime", 0);
		wakeupTime = sharedPrefs.getFloat("wakeupTime", (float)0.0);
		wakeupCount = 0;
		
		runCountTemp = getSharedPreferences("com.obdenor.fitnessmate2", 0).getInt("runcount", 0);
		// A run count of 0 or 1 together with no stored peak time counts as a first run; any other
		// case skips the welcome speech and the immediate first place.
		if (runCountTemp <= 1 && positivePeakTime == 0){
			isFirstRun = true;
			isFirstPlace = true;
		}
		else{
			isFirstRun = false;
			isFirstPlace = false;
		}

		// Both timers start at the current time, so the 54-minute GPS check and the 27-minute
		// network refresh in onStartCommand first act that long after a start.
		lastGoodFix = lastLocationFix = System.currentTimeMillis();

		/* Setup sensor */
		mySensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		gyroSensor = mySensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);

		// Without a gyroscope, special devices, or the troubleshooting option on, the service
		// always runs in the foreground, whatever the stored setting says.
		if (gyroSensor == null)
			Config.isForegroundEnabled = true;

		if (Utility.isSpecialDevice())
			Config.isForegroundEnabled = true;
		else if (sharedPrefs.getBoolean("prefTrouble", false))
			Config.isForegroundEnabled = true;


		/* enable foreground */
		if (Config.isForegroundEnabled){
			// enableForeground fills noti; startForeground uses id 1, the same id
			// updateNotificationState posts under, so later updates replace this notification in
			// place.
			this.enableForeground();
	        if (noti != null)
				startForeground(1, noti);
		}
		
		/* register for resume */
		LocalBroadcastManager.getInstance(this).registerReceiver( onResumeMsg, new IntentFilter("onResume"));

        /* initialize pedometer, location, sensors, alarm, fitness */
        pedoSetup();
        // Order matters: pedoSetup sets Config.supportWalk, which sensorSetup reads to decide on
        // the accelerometer listener, and alarmSetup picks its duty-cycle receiver from whichever
        // listener sensorSetup created.
        locSetup();
		this.sensorSetup();
		alarmSetup();
		// Field 1 sums durations in seconds, so dividing by 60 gives minutes: 5400 s of fitness
		// today gives 90, and the fitness alert stays off when that already exceeds
		// Config.fitnessGoal.
		fitTotal = workoutItemDBUtil.getTodaySum(12, 1)/60;
		if (fitTotal > Config.fitnessGoal)
			fitNoti = false;
		
		
		/* initialize tts */
		pitchValue = 1;
		speechRateValue = 1;
		// The service is its own init listener, so rate, pitch and language are applied in onInit
		// once the engine reports that it is ready.
		tts = new TextToSpeech(this, this);

		mHandler = new Handler();

		/* Initialize notification */
		initNotification();
		
		/* Activity recognition for vehicle detection */
		isARtriggered = false;
		// Listens while startAR is active: a vehicle result only ends recognition and keeps the
		// car mode routeTest already stored, while a bicycle result also switches routeMode to
		// bike.
		arReceiver = new BroadcastReceiver() {
	        @Override
	        public void onReceive(Context context, Intent intent) {
	            String logString = "Activity :"+intent.getStringExtra("Activity")+" Confidence : "+intent.getExtras().getInt( "Confidence" ) + "\n";
	            if(intent.getStringExtra("Activity").equalsIgnoreCase("In Vehicle")){
	            	stopAR();
	            }
	            else if(intent.getStringExtra("Activity").equalsIgnoreCase("On Bicycle")){
	            	stopAR();
	            	edit.putInt("routeMode", Config.MOT_BIKE).commit();
	            }
	        }
	    }; 
		
		/* reset enhanced sensor after screen off */
		mReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
            	String action = intent.getAction();
                // On screen off, SCREEN_OFF_RECEIVER_DELAY ms later the active motion listener is
                // unregistered and registered again at its measured rate; the gyroscope listener
                // is chosen whenever it exists.
                if (action.equals(Intent.ACTION_SCREEN_OFF)){
                	Runnable rr = new Runnable() {
                        public void run() {
                    		if (mySensorListener != null){
    		                	mySensorManager.unregisterListener(mySensorListener);
    		                	mySensorManager.registerListener(mySensorListener, gyroSensor,  sampleFreq);
                    		}
                    		else if (myAccelListener != null){
    		                	mySensorManager.unregisterListener(myAccelListener);
    		                	mySensorManager.registerListener(myAccelListener, accelSensor,  sampleFreq2);
                    		}
                        }
                    };
                    Handler h = new Handler();
                    h.postDelayed(rr, SCREEN_OFF_RECEIVER_DELAY);
                }
            }
        };
        registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
	}
	
	/**
	 * Sets up every alarm-driven receiver: a five-minute watchdog, the sensor duty cycle and the
	 * midnight rollover. Above API 19 each alarm is one-shot and its receiver arms the next one;
	 * at 19 and below setRepeating keeps it going, so those receivers do not re-arm.
	 */
	private void alarmSetup(){
		/* Initialize alarm, this is for wakeup detection */
        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        if (Build.VERSION.SDK_INT > 19){
        	pendingIntentCheck = PendingIntent.getBroadcast(this, 3, new Intent("regularCheck"), 0);
	        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, 
	        		SystemClock.elapsedRealtime() + 1000*60*5,
	                pendingIntentCheck);
        }
        else{
        	pendingIntentCheck = PendingIntent.getBroadcast(this, 3, new Intent("regularCheck"), 0);
	        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, 
	        		SystemClock.elapsedRealtime(),
	        		1000*60*5, 
	                pendingIntentCheck);
        }
        
        // Every five minutes this checks that the active listener's sensor time has moved, then
        // rebuilds the notification when the step count changed or a route or significant place is
        // in progress.
        regularCheck = new BroadcastReceiver() {
	        @Override
	        public void onReceive(Context context, Intent intent) {
	        	/* Set next alarm */
	            if (Build.VERSION.SDK_INT > 19){
			        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, 
					        		SystemClock.elapsedRealtime() + 1000*60*5, 
				                pendingIntentCheck);
	            } 
	            
	        	/* restart the service if the sensor has stopped delivering data */
	            if (mySensorListener != null)
	            	sensorTimeNow = mySensorListener.getSensorTime();
	            else 
	            	sensorTimeNow = myAccelListener.getSensorTime();
	            
				// An unchanged sensor time means no data arrived for five minutes: foreground mode
				// is switched on and saved, and the service restarts by killing its process when
				// Config.isActivityOn is false, or by a stop and start otherwise.
				if (sensorTimeNow == sensorTime){
					if (!Config.isForegroundEnabled) {
						edit.putBoolean("isForegroundEnabled", true).commit();
						Config.isForegroundEnabled = true;
					}
					if (!Config.isActivityOn)
						restartService();
					else
						restartService2();
				}
				else
					sensorTime = sensorTimeNow;
				
				/* check if notification needs to be updated */ 
				if (pedoTotal != lastPedoUpdate)
					initNotification();
				else if (route.isStarted())
					initNotification();
				else if (place.isSignficant())
					initNotification();;
	        }
	    }; 
	    // The three alarms use distinct actions and request codes 3, 0 and 1, so each
	    // PendingIntent reaches only its own receiver.
	    registerReceiver(regularCheck, new IntentFilter("regularCheck"));
		
		/* Initialize Duty Cycle */
		pendingIntentRev = PendingIntent.getBroadcast(this, 0, new Intent("DutyCycle"), 0);

		/* Use exact alarms if API > 19 */
		if (Build.VERSION.SDK_INT > 19){
	        // The first duty-cycle alarm fires wakeupPeriod ms from now; each firing registers the
	        // active listener again if it has paused itself.
	        alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, 
	        		SystemClock.elapsedRealtime() + wakeupPeriod,
	                pendingIntentRev);
		}
		else
	        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, 
					        		SystemClock.elapsedRealtime(),
	                                wakeupPeriod, 
	                                pendingIntentRev);

        // The receiver is chosen once here from whichever listener exists, preferring the
        // gyroscope one, so this must run after sensorSetup; every variant registers only when
        // isActive is false, so firings while the listener runs change nothing.
        if (mySensorListener != null){
        	if (Build.VERSION.SDK_INT > 19){
		        dutyReceiver = new BroadcastReceiver() {
			        @Override
			        public void onReceive(Context context, Intent intent) {
			        	alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, 
			        			SystemClock.elapsedRealtime() + wakeupPeriod,
				                pendingIntentRev);
			        	
			        	if (!mySensorListener.isActive)
			        		mySensorManager.registerListener(mySensorListener, gyroSensor,  sampleFreq);
			        }
			    }; 
        	}
        	else{
		        dutyReceiver = new BroadcastReceiver() {
			        @Override
			        public void onReceive(Context context, Intent intent) {
			        	if (!mySensorListener.isActive)
			        		mySensorManager.registerListener(mySensorListener, gyroSensor,  sampleFreq);
			        }
			    }; 
        	}
        }
        else if (myAccelListener != null){
        	if (Build.VERSION.SDK_INT > 19){
		        dutyReceiver = new BroadcastReceiver() {
			        @Override
			        public void onReceive(Context context, Intent intent) {
			        	alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, 
			        			SystemClock.elapsedRealtime() + wakeupPeriod,
				                pendingIntentRev);
			        	
			        	if (!myAccelListener.isActive)
			        		mySensorManager.registerListener(myAccelListener, accelSensor,  sampleFreq2);
			        }
			    }; 
        	}
        	else {
		        dutyReceiver = new BroadcastReceiver() {
			        @Override
			        public void onReceive(Context context, Intent intent) {
			        	if (!myAccelListener.isActive)
			        		mySensorManager.registerListener(myAccelListener, accelSensor,  sampleFreq2);
			        }
			    }; 
        	}
        }
	    registerReceiver(dutyReceiver, new IntentFilter("DutyCycle"));
	    
		/* Initialize reset walking, alarm at 12 am daily */
        pendingIntentDay = PendingIntent.getBroadcast(this, 1, new Intent("resetWorkoutUI"), 0);
        // The rollover targets 00:00:05 today; if that has passed, one day is added, so a start at
        // 14:00 schedules the next 00:00:05.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 5);
        long startTime = calendar.getTimeInMillis();
        if (calendar.getTimeInMillis() < System.currentTimeMillis()) startTime += AlarmManager.INTERVAL_DAY;
        if (Build.VERSION.SDK_INT > 19)
        	alarmManager.setExact(AlarmManager.RTC_WAKEUP, startTime, pendingIntentDay);
        else
	        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, startTime,
	                AlarmManager.INTERVAL_DAY, pendingIntentDay);
        
	    // At rollover the pending steps are written, the day's counters reset, and yesterday's
	    // walking, fitness, transport and place results are summarised into the workout table with
	    // their goal ratios updated; above API 19 the next rollover is armed exactly one day
	    // later.
	    resetUIReceiver = new BroadcastReceiver() {
	        @Override
	        public void onReceive(Context context, Intent intent) {
	            if (Build.VERSION.SDK_INT > 19)
	            	alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY, pendingIntentDay);
	            
	            if (pedoCount != 0) workoutItemDBUtil.updateTuplePedo(pedoTupleId, pedoCount, pedoDuration/1000, pedoDist, pedoCal, false);
	    		pedoCount = 0;
	    		pedoDuration = 0;
	    		pedoDist = 0;
	    		pedoCal = 0;
	    		walkNoti = true;
	    		pedoTotal = 0; // reset total step count
	    		
	    		float currentPercent;
	    		
	    		/* update goal percent for walk */
	    		WorkoutItemDBTuple tuple = null;
	    		// A failed lookup leaves tuple null, which skips the walking summary and its goal
	    		// ratio.
	    		try{
	    			tuple = workoutItemDBUtil.getTuple(pedoTupleId);
	    		}
	    		catch (Exception e) {}
	    		
	    		if (tuple != null){
	    			workoutDBUtil.appendTuple(pedoTupleId, 7, tuple.getDuration(), 
	    					tuple.getCount(), tuple.getDistance(), System.currentTimeMillis()/1000);
	    			
	    			currentPercent = sharedPrefs.getFloat("walk_goalRatio", 0);
	    			float percent = 0;
	    			if (tuple.getCount() >= Config.walkGoal) percent = 100;
	    			// Each goal ratio is an exponential average weighted 0.8 on the old value and
	    			// 0.2 on the day's 0 or 100: an old ratio of 50 becomes 60 when the goal was
	    			// met and 40 when it was not.
	    			edit.putFloat("walk_goalRatio", 0.8f*currentPercent + 0.2f*percent).commit();
	    		}
	    		
	    		boolean isWalkEnabled = sharedPrefs.getBoolean("isWalkEnabled", true);
	    		if (isWalkEnabled){
	    			// A new walking tuple for the new day is opened only when walking is enabled,
	    			// and it is the one later flushes write to.
	    			pedoTupleId = workoutItemDBUtil.insertTuple(7, System.currentTimeMillis()/1000, 0, 0, 0, 0, "");
	    			workoutDBUtil.appendTempTuple(pedoTupleId, 7, System.currentTimeMillis()/1000);
	    		}
	    		
	    		/* update goal percent for fitness */
	    		fitNoti = true;
	    		fitTotal = 0;
	    		int activityId = 12; /* FITNESS */
	    		// Field 4 counts yesterday's fitness sets; when there are any, the last fitness
	    		// tuple, which holds the whole day's totals, is summarised and its seconds divided
	    		// by 60 are compared with the goal in minutes.
	    		int fitnessSet = (int) workoutItemDBUtil.getYesterdaySum(activityId, 4); // count sets
	    		
	    		if (fitnessSet > 0){
		    		tuple = workoutItemDBUtil.getLastTuple(activityId);
			    	workoutDBUtil.appendTuple(tuple.getId(), activityId, 
			    			tuple.getDuration(), tuple.getCount(), 
			    			tuple.getDistance(), System.currentTimeMillis()/1000);
			    	
			    	currentPercent = sharedPrefs.getFloat("fitness_goalRatio", 0);
			    	float percent = 0;
			    	if (tuple.getDuration()/60 >= Config.fitnessGoal) percent = 100;
					edit.putFloat("fitness_goalRatio", 0.8f*currentPercent + 0.2f*percent).commit();
	    		}
	    		
	    		/* update goal percent for travel */
    			activityId = 10; /* TRANSPORT */
	    		int transportSet = (int) workoutItemDBUtil.getYesterdaySum(activityId, 4); // count sets
	    		
	    		if (transportSet > 0){
		    		tuple = workoutItemDBUtil.getLastTuple(activityId);
		    		// Transport is summarised from yesterday's summed duration and distance and
		    		// its set count, but with the last tuple's id and start time.
		    		long totalDuration = (long) workoutItemDBUtil.getYesterdaySum(activityId, 1); // sum duration
		    		float transportDist = workoutItemDBUtil.getYesterdaySum(activityId, 3); // sum dist
			    	workoutDBUtil.appendTuple(tuple.getId(), activityId, totalDuration, 
			    			transportSet, transportDist, tuple.getStartTime());
			    	
			    	currentPercent = sharedPrefs.getFloat("transport_goalRatio", 0);
			    	float percent = 0;
			    	if (Config.DistK(transportDist) >= 30) percent = 100;
					edit.putFloat("transport_goalRatio", 0.8f*currentPercent + 0.2f*percent).commit();
	    		}
	    		
	    		/* update goal percent for place */
    			activityId = 11; /* place */
	    		int placeSet = (int) workoutItemDBUtil.getYesterdaySum(activityId, 4); // count sets
	    		
	    		if (placeSet > 0){
		    		tuple = workoutItemDBUtil.getLastTuple(activityId);
		    		long placeTime = (long) workoutItemDBUtil.getYesterdaySum(activityId, 1); // sum duration
		    		float calorie = tuple.getCalorie();
		    		// Long stays are split: above 20 hours the stay minus 7 hours counts as place
		    		// and 7 hours as sleep activity 9, so 22 hours becomes 15 plus 7; from 15 to
		    		// 20 hours only 90 percent counts, so 18 hours is taken as 16.2. Tuple
		    		// durations are seconds, hence the factor 1000.
		    		if (tuple.getDuration() > 20*60*60){
		    			calorie = Utility.calorieCal(11, 0, tuple.getDuration()*1000-7*60*60*1000, Config.weight) + 
								  Utility.calorieCal(9, 0, 7*60*60*1000, Config.weight);
		    		}
		    		else if (tuple.getDuration() > 15*60*60){
		    			calorie = Utility.calorieCal(11, 0, (long)(tuple.getDuration()*1000*0.9f), Config.weight);
		    		}
		    		if (tuple.getDuration() > 15*60*60){
		    			workoutItemDBUtil.updateTuplePlace(tuple.getId(), tuple.getStartTime(), tuple.getDuration(), calorie, null);
		    		}
	    			
		    		workoutDBUtil.appendTuple(tuple.getId(), activityId, placeTime, placeSet, 0.0f, tuple.getStartTime());
		    		
		    		// If the stay is still going, the place restarts at rollover time with a
		    		// one-second span and, when places are enabled, a new place tuple opens, so
		    		// the new day gets its own place record.
		    		if (place.extendDetect(System.currentTimeMillis())){
		    			long tempTime = System.currentTimeMillis();
		    			place.setStartTime(tempTime);
		    			place.setEndTime(1000+tempTime);
		    			boolean isEnabled = sharedPrefs.getBoolean("isPlaceEnabled", true);
		    			if (isEnabled)
		    				onStartPlace();
		    		}
		    		
			    	currentPercent = sharedPrefs.getFloat("stationary_goalRatio", 0);
			    	float percent = 0;
			    	if (placeSet >= Config.placeGoal) percent = 100;
					edit.putFloat("stationary_goalRatio", 0.8f*currentPercent + 0.2f*percent).commit();
	    		}
	    		
	    		// Every list row the UI shows is refreshed after the rollover.
	    		for (int i=0; i<7; i++) updateFragment(2, i, false);
    			updateFragment(2, 14, false);
	    		for (int i=7; i<=13; i++) updateFragment(1, i, false);
	    		for (int i=15; i<20; i++) updateFragment(2, i, false);
	    		
	    		/* re-register pedo listener on 5s delay */
	    		if (pedoCheck()){
		    		Handler pedoHandler = new Handler();
		            pedoHandler.postDelayed(new Runnable() {
		                 public void run() {
		                	 mySensorManager.unregisterListener(stepCounterListener);
		                	 mySensorManager.registerListener(stepCounterListener, stepCounterSensor, SensorManager.SENSOR_DELAY_NORMAL);
		                 }
		             }, 5000);
	    		}
	    		
	    		System.gc();
	        }
	    }; 
	    registerReceiver(resetUIReceiver, new IntentFilter("resetWorkoutUI"));
	}

	/**
	 * Runs when the engine finishes starting, including after speakOutUrgent recreates it; it
	 * applies the stored language with a fallback to index 0 and speaks the welcome text only on a
	 * first run. Any exception is logged and swallowed, so a failing engine does not stop the
	 * service.
	 */
	@Override
	public void onInit(int status){
		try{
			if (status == TextToSpeech.SUCCESS){
				/* set custom pitch and speechRate */
				tts.setSpeechRate(speechRateValue);
				tts.setPitch(pitchValue);

				/* set language */
				Config.language = Integer.parseInt(sharedPrefs.getString("TTSLanguage", "0"));
				int result=tts.setLanguage(Config.localeList[Config.language]);
				if(result==TextToSpeech.LANG_MISSING_DATA || result==TextToSpeech.LANG_NOT_SUPPORTED){
					Log.e("TTS", "Initilization Failed!" + Config.language);
					Config.language = 0;
					edit.putString("TTSLanguage", "0"); 
					edit.commit();
					tts.setLanguage(Config.localeList[Config.language]); 
				}

				/* custom pitch and speechRate are set just once */
				speechRateValue = 1;
				pitchValue = 1;
				
				if (isFirstRun){
					speakOutUrgent(Config.getWelcomeTxt(Config.language));
					isFirstRun = false;
				}
			}
			else Log.e("TTS", "Initilization Failed!");
		}
		catch (Exception e){
			Log.e("TTS", "Initilization Failed due to exception!" + e.getMessage());
		}
	}
	
	/**
	 * Flushes the queue and speaks at once, ignoring isSpeak; if speak reports failure the engine
	 * is shut down and recreated, which runs onInit again.
	 */
	private void speakOutUrgent(String txt){
		if (Config.isVolumOn){
			tts.setSpeechRate(speechRateValue);
			tts.setPitch(pitchValue);
			int code = tts.speak(txt, TextToSpeech.QUEUE_FLUSH, null);
			if (code != TextToSpeech.SUCCESS){
				tts.stop();
				tts.shutdown();
				tts = null;
				tts = new TextToSpeech(this, this);
			}
		}
	}
	
	/**
	 * Routine feedback: replaces whatever is queued, but stays silent while isSpeak is set or
	 * after the engine has been released.
	 */
	private void speakOut(String txt){
		if (!isSpeak){
			if (Config.isVolumOn && tts != null){
				tts.setSpeechRate(speechRateValue);
				tts.setPitch(pitchValue);
				tts.speak(txt, TextToSpeech.QUEUE_FLUSH, null);
			}
		}
	}
	
	/**
	 * Queues behind the current speech with half a second of silence, so totals follow the stop
	 * message instead of cutting it off.
	 */
	private void speakOutAdd(String txt){ // this should be used when txt is long
		if (!isSpeak){
			if (Config.isVolumOn){
				tts.setSpeechRate(speechRateValue);
				tts.setPitch(pitchValue);
				tts.playSilence(500, TextToSpeech.QUEUE_ADD, null); // insert 500-ms delay between two utterances
				tts.speak(txt, TextToSpeech.QUEUE_ADD, null);
			}
		}
	}

	/**
	 * Same as speakOutUrgent; updateOnSleep calls it with an empty string only to clear the queue
	 * before the sleep summary is added.
	 */
	private void speakOutUrgentBypass(String txt){
		if (Config.isVolumOn){
			tts.setSpeechRate(speechRateValue);
			tts.setPitch(pitchValue);
			int code = tts.speak(txt, TextToSpeech.QUEUE_FLUSH, null);
			if (code != TextToSpeech.SUCCESS){
				tts.stop();
				tts.shutdown();
				tts = null;
				tts = new TextToSpeech(this, this);
			}
		}
	}
	
	/**
	 * Like speakOutAdd but also checks tts for null, because updateOnSleep calls it from a handler
	 * seven seconds later, after which finalizeService may have released the engine.
	 */
	private void speakOutAddBypass(String txt){ // this should be used when txt is long
		if (!isSpeak){
			if (Config.isVolumOn && tts != null){
				tts.setSpeechRate(speechRateValue);
				tts.setPitch(pitchValue);
				tts.playSilence(500, TextToSpeech.QUEUE_ADD, null); // insert 500-ms delay between two utterances
				tts.speak(txt, TextToSpeech.QUEUE_ADD, null);
			}
		}
	}

	/**
	 * Ends the quiet window that updateOnStart and the new-best announcements open by setting
	 * isSpeak.
	 */
	private final Runnable waitSpeak = new Runnable() {
		@Override
		public void run() {
			isSpeak = false;
		}
	};

	/**
	 * Raises pitch as reps pass the average, by 0.5 per standard deviation, capped at 1.8: with
	 * average 20 and deviation 4, rep 24 gives 1.5 and rep 28 would give 2.0, so 1.8. A zero
	 * deviation is taken as half the average; at or below the average, or with no average, pitch
	 * stays 1.
	 */
	private float changePitch(float avg, float std, float reps){
		float pitch = 1;

		if (std == 0) std = avg/2;
		if (reps > avg && avg != 0 && std != 0)
			pitch = Math.min(1.8f, 0.5f/std*(reps-avg)+1);

		return pitch;
	}

	/**
	 * Maps the time between reps to speech rate so faster reps are spoken faster: under 400 ms
	 * gives 3; 700 ms gives 3 - 300*2/600 = 2.0; 1000 ms gives 1.0; 1500 ms gives 1 - 500*0.5/1000
	 * = 0.75; above 2000 ms gives 0.5.
	 */
	private float changeSpeechRate(float timeDiffMS){
		float speechRate;

		if (timeDiffMS < 400)
			speechRate = 3;
		else if (timeDiffMS > 2000)
			speechRate = 0.5f;
		else if (timeDiffMS > 1000)
			speechRate = 1 - (timeDiffMS-1000)*0.5f/1000;
		else
			speechRate = 3 - (timeDiffMS-400)*2/600; // 1.0-3.0

		return speechRate;
	}

	/**
	 * Decides which motion listeners exist. The gyroscope listener needs a gyroscope and either a
	 * step counter or fitness tracking already started; the accelerometer listener is added
	 * whenever walking or fitness is not covered, and it then counts steps itself.
	 */
	private void sensorSetup(){
		Config.supportFitness = true;
		
		mySensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
		/* Check supported or not */
		gyroSensor = mySensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
		if (gyroSensor != null) dataFreqEstimate();
		else Config.supportFitness = false;
		
		if (Config.supportFitness && (!pedoCheck() && !Config.isFitnessStarted) )
			Config.supportFitness = false;
		
		if (Config.supportFitness){
			mySensorListener = new GyroEventListener(context);
			// Callbacks from the gyroscope listener drive exercise sets (start, rep, stop) and
			// sleep detection (wake, sleep); onPause leaves it unregistered until the duty cycle
			// registers it again.
			mySensorListener.setOnMotionListener(new GyroEventListener.OnMotionListener() {
				public void onStart(int fitnessIDIn, int travelCountIn) {
					// A start with fitnessID -1 is ignored, so no set opens and Config.isRep stays
					// false.
					if (fitnessIDIn != -1){
						fitnessID = fitnessIDIn;
						startTime = System.currentTimeMillis();
						updateOnStart(fitnessID, travelCountIn);
						Config.isRep = true;
					}
				}

				public void onUpdate(boolean updated, long timeDurationMS) {
					updateOnRep(updated, timeDurationMS);
				}
				
				public void onStop() {
					updateOnStop();
					Config.isRep = false;
				}
				
				public void onPause() {
					mySensorManager.unregisterListener(mySensorListener);
				}
				
				public void onWakeup(long duration) {
					updateOnWakeup(duration);
					// Without the step counter the accelerometer counts steps, so a gyroscope wake
					// also wakes a paused accelerometer listener to catch walking.
					if (!Config.supportWalk && myAccelListener != null && !myAccelListener.isActive){
						myAccelListener.forceWakeup();
						mySensorManager.registerListener(myAccelListener, accelSensor,  sampleFreq2);
					}
				}
				
				public void onSleep(long duration) {
					updateOnSleep(duration);
				}
			});
		}

		if (!Config.supportWalk || !Config.supportFitness){
			accelSensor = mySensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			myAccelListener = new AccelEventListener(context);
			myAccelListener.setOnAccelListener(new AccelEventListener.OnAccelListener() { 
				// The accelerometer listener unregisters only when the gyroscope listener is
				// absent or itself paused, so it keeps running while exercise tracking is awake.
				public void onPause() {
					if (mySensorListener == null)
						mySensorManager.unregisterListener(myAccelListener);
					else if (!mySensorListener.isActive)
						mySensorManager.unregisterListener(myAccelListener);
				}
				
				public void onWakeup(long duration){
					// Sleep detection comes from the accelerometer only when there is no gyroscope
					// listener, so it is never handled twice.
					if (!Config.supportFitness) updateOnWakeup(duration);
				}
				
				public void onSleep(long duration){
					if (!Config.supportFitness) updateOnSleep(duration);
				}
				
				// Same accounting as the step-counter listener in pedoSetup, but each call already
				// brings a step count and a per-step time; it runs only while no set is open,
				// steps are enabled and there is no step counter.
				public void onStep(long count, long timeDuration){
					/* Step counter test */
					if (!Config.isRep && !Config.supportWalk && Config.isWalkEnabled){
						// Per-step times under 250 ms are raised to 250, the same lower bound the
						// step-counter path uses.
						if (timeDuration < 250) timeDuration = 250; 
						distPedo = Utility.distCal(7, timeDuration, Config.stride);

						/* Walking duration and distance */
						pedoCount += count; // associate with walking duration
						pedoDuration += timeDuration*count; // pedoDuration is already multiplied by pedoCount
						pedoDist += distPedo*count; // assume walking distance is constant

						/* Count steps and update total count */
						float calPedo = Utility.calorieCalPedo(distPedo, timeDuration, Config.height, Config.weight)*count;
						pedoCal += calPedo;
						nowDist += distPedo*count;
						nowCal += calPedo;
						pedoTotal += count;
						if (pedoTotal > Config.walkGoal && walkNoti){
							createNotification(getString(R.string.walk_goal_met) + " " +
							Config.walkGoal + " steps", getString(R.string.noti_ment), 7);
							walkNoti = false;
						}

						if (Config.isActivityOn){
							if (pedoCount %2 == 0 && pedoCount != 0){ /* flush every 2 steps */
								// Flushes happen on every even pending count here, so durations
								// are often below 1000 ms and would write as 0 s; they gather in
								// cuSum, and once it passes 9000 it is written in one go: twelve
								// flushes of 800 ms give 9600, written as 9 s, with the remaining
								// 600 ms kept.
								if (pedoDuration < 1000) cuSum += pedoDuration;
								if (cuSum>9000) {
									if (pedoDuration < 1000) pedoDuration = cuSum;
									else pedoDuration += cuSum;
									cuSum = cuSum%1000;
								}
								workoutItemDBUtil.updateTuplePedo(pedoTupleId, pedoCount, pedoDuration/1000, pedoDist, pedoCal, true);
								pedoCount = 0;
								pedoDuration = 0;
								pedoDist = 0;
								pedoCal = 0;
								updateFragment(1, 7, false);
								if (Config.currentFragment==0 && Config.currentControlButton == 3) updateFragment(0, 0, true);
							}
						}
						else{
							// With no activity screen open, writes come every 100 pending steps,
							// so up to 99 steps wait in memory until the next flush, onResumeMsg
							// or the rollover.
							if (pedoCount %100 == 0 && pedoCount != 0){ /* flush every 100 steps */
								workoutItemDBUtil.updateTuplePedo(pedoTupleId, pedoCount, pedoDuration/1000, pedoDist, pedoCal, true);
								pedoCount = 0;
								pedoDuration = 0;
								pedoDist = 0;
								pedoCal = 0;
							}
						}
					}
				}
			});
			dataFreqEstimate2();
		}
	}

	/**
	 * Measures the gyroscope's real rate with a temporary listener: it keeps the timestamp of
	 * sample 225, unregisters at sample 245 and hands the rate and the stored peak time to the
	 * gyroscope listener.
	 */
	private void dataFreqEstimate() {
        sampleCount = 0;
        sampleFreq = 1; // start with game rate
        freqEstimater = new SensorEventListener(){
            public void onAccuracyChanged(Sensor sensor, int accuracy) {}

            public void onSensorChanged(SensorEvent event)
            {
                // remember the timestamp of sample 225
                if(sampleCount==225){
                		sampleTime = event.timestamp;
                }
                // estimate at sample 245
                if (sampleCount++ == 245){
                    // Timestamps are nanoseconds; dividing by 1000 twice in long arithmetic gives
                    // whole milliseconds for the 20 intervals, so 400 ms gives 20 ms per sample
                    // and 1000/20 = 50 Hz. Under 40 Hz at game rate the estimate runs once more at
                    // fastest rate, where any result is accepted.
                    mySensorManager.unregisterListener(freqEstimater);
                    // calculate frequency for 20 samples
                    float freq = 1000.0f/(((event.timestamp-sampleTime)/1000/1000)/20.0f);
                    // switch to 0 freq when too slow
                    if(freq<40 && sampleFreq!=0)
                    {
                        sampleCount=0;
                        sampleFreq=0;
                        // switch to fastest mode and estimate again
                        mySensorManager.registerListener(freqEstimater, gyroSensor,  sampleFreq);
                    }
                    else if (mySensorListener != null){
                        // Only the first timestamp ever measured becomes positivePeakTime, and it
                        // is persisted at once; a stored value is kept.
                        if (positivePeakTime == 0){
                        	positivePeakTime = event.timestamp;
                        	edit.putLong("positivePeakTime", positivePeakTime).commit();
                        }
                        // adjust frequency parameter for other functions
                    	mySensorListener.setFreqParameters(freq, positivePeakTime);
                    }
                }
            }
        };
        mySensorManager.registerListener(freqEstimater, gyroSensor,  sampleFreq);
    }
	
	/**
	 * Same estimate for the accelerometer over samples 55 to 75 with a 30 Hz limit; the last
	 * event's axis values are passed to setFreqParameters in the order index 2, 0, 1.
	 */
	private void dataFreqEstimate2() {
        sampleCount2 = 0;
        sampleFreq2 = 1; // start with game rate
        freqEstimater2 = new SensorEventListener(){
            public void onAccuracyChanged(Sensor sensor, int accuracy) {}

            public void onSensorChanged(SensorEvent event)
            {
                // remember the timestamp of sample 55
                if(sampleCount2==55){
                		sampleTime2 = event.timestamp;
                }
                // estimate at sample 75
                if (sampleCount2++ == 75){
                    mySensorManager.unregisterListener(freqEstimater2);
                    // calculate frequency for 20 samples
                    float freq = 1000.0f/(((event.timestamp-sampleTime2)/1000/1000)/20.0f);
                    // switch to 0 freq when too slow
                    if(freq<30 && sampleFreq2!=0)
                    {
                        sampleCount2=0;
                        sampleFreq2=0;
                        // switch to fastest mode and estimate again
                        mySensorManager.registerListener(freqEstimater2, accelSensor,  sampleFreq2);
                    }
                    else if (myAccelListener != null){
                        if (positivePeakTime == 0){
                        	positivePeakTime = event.timestamp;
                        	edit.putLong("positivePeakTime", positivePeakTime).commit();
                        }
                        // adjust frequency parameter for other functions
                    	myAccelListener.setFreqParameters(freq, positivePeakTime, event.values[2], event.values[0], event.values[1]);
                    }
                }
            }
        };
        mySensorManager.registerListener(freqEstimater2, accelSensor,  sampleFreq2);
    }
	
	/**
	 * Static but overwritten in onCreate from the power setting, so the value here applies only
	 * before that.
	 */
	private static long wakeupPeriod = 2000; // duty-cycle period
	private static final long defaultUpdateTime = 1000*60*5; // 5 min
	
	
	/**
	 * Looks for a sleep start when motion resumes: the still span since sleepStartTime must last
	 * between 60 minutes and 16 hours, so a 90-minute span is tested while 30 minutes or 17 hours
	 * are not.
	 */
	private void updateOnWakeup(long duration){
		long wakeupPeriodDura = (System.currentTimeMillis()-sleepStartTime);
		if (wakeupPeriodDura/(1000*60) >= 60
		&& !(wakeupPeriodDura > 16f*3600*1000)){ // handle sleep only if last stop was 60 min to 16 hr ago
			
   		boolean isEnabled = sharedPrefs.getBoolean("isSleepEnabled", true);
    	// With sleep tracking turned off in settings, an open sleep is dropped in memory and
    	// nothing is recorded.
    	if (!isEnabled){
    		isSleep = false;
    	}
    	else{ 
		
			long startTime = System.currentTimeMillis() - wakeupPeriodDura;
			// sleepCUSUM over the span must exceed 4.2e6 in total and 0.3 per millisecond; for a
			// 2-hour span of 7.2e6 ms the density test needs only 2.16e6, so the total limit is
			// the deciding one there.
			float cusum = (float)Utility.sleepCUSUM(startTime, wakeupPeriodDura);
			float density = cusum/(wakeupPeriodDura);
			if (cusum > 4.2e6 && density > 0.3){
				// The sleep start is backdated to the beginning of the still span and saved only
				// on first detection; later wakes in the same sleep keep it.
				if (!isSleep){ 
					isSleep = true;
					System.out.println("Sleep at " + Utility.getStartTimeString(startTime/1000) + "," + String.format("%.3f", density));
					sleepTime = startTime;
					edit.putLong("sleepTime", sleepTime).commit();
					initNotification(); // show Sleep data
				}
				isSleep = true;
				edit.putBoolean("isSleep", isSleep).commit();
				savePositivePeakTime();
				
				// check the last wake up time, reset if > 60 min
				long lastWakeupTime = sharedPrefs.getLong("lastWakeupTime", 0);
				// If the last recorded wake is more than an hour old, the wake total starts again
				// from 0, so brief wakes long ago do not end this sleep.
				if (System.currentTimeMillis() - lastWakeupTime > 1000*60*60){
					wakeupTime = 0;
					edit.putFloat("wakeupTime", wakeupTime).commit();
				}
			}
		}
		}
	}
	
	/**
	 * Persists the active listener's positive peak time so a restarted service resumes with it; 0
	 * is never written over a stored value.
	 */
	private void savePositivePeakTime(){
		long positivePeakTimeSave;
        if (Config.supportFitness)
        	positivePeakTimeSave = mySensorListener.getPositivePeakTime();
        else
        	positivePeakTimeSave = myAccelListener.getPositivePeakTime();
        if (positivePeakTimeSave != 0)
        	edit.putLong("positivePeakTime", positivePeakTimeSave).commit();
	}
	
	/**
	 * Called when motion stops. While a sleep is open each call adds the ended wake span's
	 * wakeupCUSUM to wakeupTime; past 70000 the sleep closes: it is checked against Config's
	 * minimum and maximum hours, stored as activity 9, its goal ratio updated, places adjusted,
	 * and a spoken and notified summary follows seven seconds later.
	 */
	private void updateOnSleep(long duration){
		// Negative durations, and durations over 16 hours, are ignored before any state changes.
		if (duration < 0) return;
		if ((duration > 16f*3600*1000)) return; // correct error if duration > 16 hr
		long startTime = System.currentTimeMillis();
		sleepStartTime = startTime;
		
		/* check seq of wakeup during sleep */
		if (isSleep){
			wakeupCount++;
			wakeupTime += (float)Utility.wakeupCUSUM(startTime, duration);
			edit.putFloat("wakeupTime", wakeupTime).commit();
			edit.putLong("lastWakeupTime", sleepStartTime).commit();
			savePositivePeakTime();
		}
		
		if (wakeupTime > (float)70000){
			if (!isSleep){
				isSleep = false;
				wakeupTime = 0;
				edit.putBoolean("isSleep", isSleep).commit();
				edit.putFloat("wakeupTime", wakeupTime).commit();
				edit.putLong("sleepStartTime", sleepStartTime).commit();
				savePositivePeakTime();
				return;
			}
			
			/* set sleep tuple */
			float sleepHours = (startTime - sleepTime)/1000f/3600f;
			/* sleep hours out of range */
			if (sleepHours > Config.maxSleepTime || sleepHours < Config.minSleepTime){
				// A sleep shorter than Config.minSleepTime or longer than Config.maxSleepTime is
				// discarded: state resets with nothing stored.
				System.out.println("out of sleep min/max = " + (sleepHours));
				isSleep = false;
				wakeupTime = 0;
				edit.putBoolean("isSleep", isSleep).commit();
				edit.putFloat("wakeupTime", wakeupTime).commit();
				edit.putLong("sleepStartTime", sleepStartTime).commit();
				savePositivePeakTime();
				initNotification(); // show Sleep data
				return;
			}
			
			/* get calorie */
			float calorie = Utility.calorieCal(9, 0, startTime - sleepTime, Config.weight);

			/* database */
			long newTupleId = workoutItemDBUtil.insertTuple(9, startTime/1000, (startTime - sleepTime)/1000, wakeupCount, 
					(startTime - sleepTime)/3600f, calorie, "");
			// The distance field stores milliseconds divided by 3600, that is hours times 1000: 8
			// hours is 2.88e7 ms stored as 8000, which is why the average is multiplied by 3.6
			// below to give 28800 seconds.
			workoutDBUtil.appendTuple(newTupleId, 9, (startTime - sleepTime)/1000, wakeupCount, 
					(startTime - sleepTime)/3600f, startTime/1000);
			
			wakeupCount = 0;
			wakeupTime = 0;
			isSleep = false;
			edit.putBoolean("isSleep", isSleep).commit();
			edit.putFloat("wakeupTime", wakeupTime).commit();
			edit.putLong("sleepStartTime", sleepStartTime).commit();
			savePositivePeakTime();
			
    		float currentPercent;
		
    		/* update goal percent for sleep */
    		currentPercent = sharedPrefs.getFloat("sleep_goalRatio", 0);
    		float percent = 0;
    		// The sleep goal counts as met only when the hours fall inside the range from
    		// Config.sleepGoalMin to Config.sleepGoalMax, both ends included.
    		if (sleepHours >= Config.sleepGoalMin && sleepHours <= Config.sleepGoalMax) percent = 100;
			edit.putFloat("sleep_goalRatio", 0.8f*currentPercent + 0.2f*percent).commit();
			
			/* reset place */
			if (place.extendDetect(System.currentTimeMillis())){
				place.setStartTime(System.currentTimeMillis());
				place.setEndTime(System.currentTimeMillis());
				onUpdatePlace();
				updateFragment(1, 11, false); /* place */
			}
			
			initNotification(); // show Sleep data
			
			/* update calorie for previous place, if there is a previous place */
			if (placeId != -1){
				// The previous place is cut to end at sleep start, but only if sleep began after
				// that place started and within four hours of its recorded end; tuple times are
				// seconds, hence the factor 1000.
				WorkoutItemDBTuple tupleLast = workoutItemDBUtil.getPrevTuple(11, placeId);
				if (tupleLast != null){
					long newDuration = sleepTime - tupleLast.getStartTime()*1000;
					long prevEndTime = (tupleLast.getStartTime()+tupleLast.getDuration())*1000;
					if (newDuration < 0){
						System.out.println("newDuration is < 0:" + newDuration);
					}
					else if (Math.abs(sleepTime - prevEndTime) > 4*60*60*1000){
						System.out.println("diffTime > 4hr:" + (sleepTime - prevEndTime)/1000/3600);
					}
					else{ 
						float newCalorie = Utility.calorieCal(11, 0, newDuration, Config.weight);
						workoutItemDBUtil.updateTuplePlace(tupleLast.getId(), tupleLast.getStartTime(), newDuration/1000, newCalorie, null);
					}
				}
			}
			
			/* update fragment */
			updateFragment(1, 9, false); /* sleep */
			updateFragment(0, 0, true); /* dashboard */
			
			System.out.println("Wakeup at " + Utility.getStartTimeString(startTime/1000) + " " + 
			String.format("%.1f", (startTime - sleepTime)/1000f/3600f));
			
			/* vocalization */
			speechRateValue = 1;
			pitchValue = 1;
			
			/* flush the speech queue */
			speakOutUrgentBypass("");
			
			// From here sleepTime holds the sleep length in seconds, which the delayed summary and
			// the stored preference use; the next detected sleep writes a start time into it
			// again.
			sleepTime = (startTime - sleepTime)/1000;
			edit.putLong("sleepTime", sleepTime).commit();
			
			Handler sleepHandler = new Handler();
			// The summary waits seven seconds and is spoken only when getTimeOfDay returns 6 to
			// 22; the notification is posted at any time.
			sleepHandler.postDelayed(new Runnable() {
			public void run() {
				
		        boolean isSpeakOK = true;
		        int timeofday = Utility.getTimeOfDay(System.currentTimeMillis());
		        if (timeofday < 6 || timeofday > 22) 
		        	isSpeakOK = false;
		        	
			if (isSpeakOK){
				speakOutAddBypass(Config.sleepTimeTxt(Config.language));
				speakOutAddBypass(Config.sleepTimeTxt2(Config.language));
				speakOutAddBypass(Config.sleepTimeTTS(sleepTime, Config.language));
		    }
			
		    WorkoutDBTuple tuple = workoutDBUtil.getTuple(9);
		    if (tuple != null){
		    	// Compares this sleep with the average in seconds; with fewer than five recorded
		    	// sleeps the notification text is blank, and the difference is spoken only when it
		    	// is two hours or more.
		    	long diff = sleepTime - (long)(tuple.getAvgDist()*3.6f);
		        String contentTxt = " than usual";
		        if (diff > 0)
		        	contentTxt = "(+)" + Utility.normalTime(diff) + contentTxt;
		        else contentTxt = "(-)" + Utility.normalTime(-diff) + contentTxt;
		        
		        if (tuple.getTotalWorkout() < 5)
		        	contentTxt = " ";
		        
				createNotification(getString(R.string.sleep) + ": " + Utility.normalTime(sleepTime), contentTxt, 9);
		
		        if (Math.abs(diff) >= 2*3600 && tuple.getTotalWorkout() >= 5 && isSpeakOK){
			    	/* vocalization */
					speakOutAddBypass(Config.sleepTimeTTS2(diff, Config.language));
		    	}
		    }
			}
		    }, 7000);
		}
	}
	
	/**
	 * Closes an exercise set. A REPS set with no counted rep, or any other set shorter than
	 * Config.getMinDist(), is dropped; otherwise the result is spoken, stored as its own tuple and
	 * added to the day's fitness tuple (activity 12), and foreground mode ends unless configured
	 * on.
	 */
	private void updateOnStop() {
		if ( Config.FITNESS_SCORE[fitnessID].equals("REPS") ){
			if (isFirstUpdate){
				if (!Config.isForegroundEnabled && noti != null)
	        		stopForeground(true);
				return; // ignore if no rep was counted
			}
		}
		else if (travelDist < Config.getMinDist()){
			if (!Config.isForegroundEnabled && noti != null)
				stopForeground(true);
			return; // ignore if travel distance is less than the minimum distance
		}
		
		speechRateValue = 1;
		
		speakOut(Config.getStopTxt(fitnessID, getString(Config.FITNESS_NAME[fitnessID]), newBest, travelCount, travelDist, Config.language));

		/* speak out the total number of reps today */
		int totalRep = (int) workoutItemDBUtil.getTodaySum(fitnessID, 2);
		float totalDist = workoutItemDBUtil.getTodaySum(fitnessID, 3);
		int totalSet = (int) workoutItemDBUtil.getTodaySum(fitnessID, 4);

		if (totalSet > 0){
			speakOutAdd(Config.getStopTxtTotal(fitnessID, Config.language, travelCount+totalRep, travelDist+totalDist));
		}

		/* database */
		long newTupleId = workoutItemDBUtil.insertTuple( fitnessID, startTime/1000, 
				Math.round(travelTime/1000.0f), travelCount, travelDist, travelCal, "");
		workoutDBUtil.appendTuple(newTupleId, fitnessID, Math.round(travelTime/1000.0f), travelCount, 
				travelDist, startTime/1000);
		
		updateFragment(2, fitnessID, true);
		
		// For distance activities the count is zeroed before the fitness tuple is written, so they
		// add no reps to it.
		if (Config.FITNESS_SCORE[fitnessID].equals("DIST"))
			travelCount = 0;
		
		// append total fitness
		int activityId = 12; /* FITNESS */
		int fitnessSet = (int) workoutItemDBUtil.getTodaySum(activityId, 4); // count sets
		// The first set of the day creates the fitness tuple; later sets pass their amounts to
		// updateTuplePedo on the last one.
		if (fitnessSet == 0){
			long fitTupleId = workoutItemDBUtil.insertTuple(activityId, startTime/1000, travelTime/1000, travelCount, travelDist, travelCal, "");
			workoutDBUtil.appendTempTuple(fitTupleId, activityId, startTime/1000);
		}
		else{
			long fitTupleId = workoutItemDBUtil.getLastTupleId(activityId);
			workoutItemDBUtil.updateTuplePedo(fitTupleId, travelCount, travelTime/1000, travelDist, travelCal, true);
		}
		updateFragment(1, activityId, false);
		updateFragment(0, 0, true);
		
		// Integer division rounds down each set: 90 s adds 1 minute, 59 s adds none.
		fitTotal += travelTime/1000/60;
		if (fitTotal > Config.fitnessGoal && fitNoti){
			createNotification(getString(R.string.fitness) + ": " + (int)fitTotal + " min", getString(R.string.noti_ment), 12);
			fitNoti = false;
		}
		
		if (!Config.isForegroundEnabled && noti != null)
    		stopForeground(true);
	}
	
	/**
	 * Opens a set: announces the detected exercise, resets the set's totals and loads this
	 * exercise's past statistics; foreground mode is turned on for the set and updateOnStop turns
	 * it off again unless configured on.
	 */
	private void updateOnStart(int fitnessIdx, int travelCountIn){
		/* vocalization */
		isSpeak = true;
		// isSpeak silences routine speech for 1 s so the start announcement is heard in full.
		mHandler.postDelayed(waitSpeak, 1000);
		speechRateValue = 1.5f;
		pitchValue = 1;
		/* use the English fitness name for Czech and Turkish */
		if (Locale.getDefault().getLanguage().equals("cs") || Locale.getDefault().getLanguage().equals("tr")){
		    Locale orgLocal = getResources().getConfiguration().locale;
			Configuration config = new Configuration();
			config.locale = Locale.US;
			getResources().updateConfiguration(config, null);
			String usLangString = getResources().getString(Config.FITNESS_NAME[fitnessIdx]);
			config.locale = orgLocal;
			getResources().updateConfiguration(config, null);
			speakOutUrgent(usLangString + " " + getString(R.string.detected));
		}
		else speakOutUrgent(getString(Config.FITNESS_NAME[fitnessIdx]) + " " + getString(R.string.detected));
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("updateNow").putExtra("method", "initUI").putExtra("fitnessID", fitnessIdx));
		
		// The first rep is handled specially in updateOnRep to add in the reps that were counted
		// before the set opened.
		isFirstUpdate = true;
		travelCount =  travelCountIn;
		
		travelTime = 0;
		travelCal = 0;
		travelDist = 0;
		// Speed checks begin after 5 s and distance announcements after the first
		// Config.getMinDist().
		referenceTime = 5000;
		referenceDist = Config.getMinDist();
    	
		/* get standard dev of reps and average */
		WorkoutDBTuple tuple = workoutDBUtil.getTuple(fitnessID);
		stdReps = tuple.getStdRep();
		avgReps = tuple.getAvgRep();
		maxScore = tuple.getMaxScoreValue();
		newBest = false;
		
		/* initial speechRate and pitch value */
		pitchValue = 1;
		speechRateValue = 1;
		
		startFitTime = System.currentTimeMillis();
		
		/* enable foreground during an activity */
		if (!Config.isForegroundEnabled){
			this.enableForeground();
	        if (noti != null)
				startForeground(1, noti);
		}
	}
	
	/**
	 * Handles one motion update. Non-rep updates only add walking distance and calories, using
	 * stride; a rep raises count, time, distance (using height) and calories, then gives spoken
	 * feedback and broadcasts the values to the now screen.
	 */
	private void updateOnRep(boolean updated, long timeDurationMS){
		if (!updated){ // only count walking time while not reps
			float dist = Utility.distCal(fitnessID, timeDurationMS, Config.stride);
			travelDist += dist;
			travelCal += Utility.calorieCal(fitnessID, dist, timeDurationMS, Config.weight);
		}
		else{ // score++
			float dist = Utility.distCal(fitnessID, timeDurationMS, Config.height);
			
			/* distance based activity */
			float calorie = Utility.calorieCal(fitnessID, dist, timeDurationMS, Config.weight);
			float travelSpeedIn = Config.speed(fitnessID, timeDurationMS, dist, 1);
			
			if (isFirstUpdate){
				/* add up old walking structures for start reps */
				travelCount++;
				
				/* reset startTime to add up old duration */
				startFitTime -= travelCount*timeDurationMS;
				travelTime = System.currentTimeMillis() - startFitTime;
				
				travelDist = travelCount*dist;
				travelCal = travelCount*calorie;
				isFirstUpdate = false;
				travelSpeedAvg = travelSpeedIn;
				travelSpeedPrev = travelSpeedIn;
				travelSpeedState = 0;
			}
			else
			{
				travelCount++;
				travelTime = System.currentTimeMillis() - startFitTime;
				travelDist += dist;
				travelCal += calorie;
			}
			
			/* change pitch based on the current score */
			pitchValue = changePitch(avgReps, stdReps, travelCount);

			if ( Config.FITNESS_SCORE[fitnessID].equals("DIST") && !Config.isTraining){ // use travelDist and travelTime
				// Each time distance passes the next multiple of Config.getMinDist() it is spoken,
				// with a new-best prefix the first time it beats the stored best.
				if ((travelDist > referenceDist)){ 
					referenceDist += Config.getMinDist();
					speechRateValue = 1;

					if (Config.DistK(travelDist) > maxScore){
						if (maxScore != 0){
							isSpeak = true;
							mHandler.postDelayed(waitSpeak, 500); // wait 500 ms to speak new best
							speakOutUrgent(Config.getNewBestTxt(Config.language) + Config.DistKString(travelDist) + " " + Config.getDistUnit());
						}
						else speakOut(Config.DistKString(travelDist) + " " + Config.getDistUnit());
						// Raising maxScore to 10000 keeps the new-best announcement to once per
						// set.
						maxScore = 10000;
						newBest = true;
					}
					else speakOut(Config.DistKString(travelDist) + " " + Config.getDistUnit());
				}
				
				// Every 5 s the previous window's average speed is compared with the current one;
				// a drop larger than Config.getMinSpeedDiff() says "speed down!", a rise "speed
				// up!", each only when the trend changes.
				if (travelTime > referenceTime){ 
					referenceTime+= 5000; // 5-s intervals
					
					if ((travelSpeedPrev - travelSpeedAvg) > Config.getMinSpeedDiff()){
						if (travelSpeedState != -1) speakOut("speed down!");
						travelSpeedState = -1;
					}
					else if ((travelSpeedPrev - travelSpeedAvg) < -Config.getMinSpeedDiff()){
						if (travelSpeedState != 1) speakOut("speed up!");
						travelSpeedState = 1;
					}
					else travelSpeedState = 0;
					
					// The finished window's average becomes the previous value and a new window
					// starts from the latest speed; within a window the average moves 20 percent
					// toward each new speed.
					travelSpeedPrev = travelSpeedAvg;
					travelSpeedAvg = travelSpeedIn;
				}
				else travelSpeedAvg = 0.2f*travelSpeedIn+0.8f*travelSpeedAvg;
			}
			else{
				speechRateValue = changeSpeechRate(timeDurationMS);
				
				// Rep counts are spoken modulo 100, except multiples of 100, which are spoken in
				// full: rep 137 says "37" and rep 200 says "200".
				if (travelCount % 100 == 0){ // speak out every 100 reps
					speakOut(Integer.toString(travelCount));
				}
				else if (travelCount == maxScore+1){
					// The new best is reached at one more than the stored best; with no stored
					// best, newBest is set without an announcement.
					if (maxScore != 0){ // skip when there is no previous best
						isSpeak = true;
						mHandler.postDelayed(waitSpeak, 500); // wait 500 ms to speak new best
						speakOutUrgent(Config.getNewBestTxt(Config.language));
					}
					newBest = true;
				}
				else
					speakOut(Integer.toString(travelCount%100));
			}
			
			/* the rep's values for NowFragment */
			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("updateNow").putExtra("method", "updateUI")
					.putExtra("fitnessID", fitnessID).putExtra("speed", travelSpeedIn).putExtra("dist", Config.DistK(travelDist))
					.putExtra("count", travelCount).putExtra("time", travelTime/1000).putExtra("calorie", travelCal)
					.putExtra("pace", Config.pace(fitnessID, travelDist, travelCount, travelTime)).putExtra("pitch", pitchValue));
		}
	}

	/**
	 * Releases sensors, location listeners, the speech engine and receivers; an
	 * IllegalArgumentException from any step is caught, and the steps after it are skipped.
	 */
	private void finalizeService(){
		try{
			/* unregister sensors */
			if (mySensorListener != null)
				mySensorManager.unregisterListener(mySensorListener);
			if (myAccelListener != null)
				mySensorManager.unregisterListener(myAccelListener);
			if (stepCounterSensor != null)
				mySensorManager.unregisterListener(stepCounterListener);
			if (locationListenerWiFi != null)
				locationManager.removeUpdates(locationListenerWiFi);
			if (locationListenerGPS != null)
				locationManager.removeUpdates(locationListenerGPS);

			/* stop/shutdown tts */
	        if (tts != null){
		       	tts.stop();
		       	tts.shutdown();
		       	tts = null;
	        }
	        
	        /* unregister receiver */
	        if (dutyReceiver!= null)
	        	unregisterReceiver(dutyReceiver);
	        if (resetUIReceiver != null)
	        	unregisterReceiver(resetUIReceiver);
	        if (mReceiver != null)
	        	unregisterReceiver(mReceiver);
	        if (regularCheck != null)
	        	unregisterReceiver(regularCheck);
	        LocalBroadcastManager.getInstance(this).unregisterReceiver(onResumeMsg);

		}catch(IllegalArgumentException e){}
	}

	/**
	 * When the app's task is removed, the service schedules its own start 500 ms later.
	 */
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
		
		if (Build.VERSION.SDK_INT > 19){
			Intent intent = new Intent(this,SensorListenerService.class);
		    PendingIntent restartServicePendingIntent = 
		    		PendingIntent.getService(this, 3, intent, 0);
		    AlarmManager alarmService = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		    alarmService.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, 
		    		SystemClock.elapsedRealtime()+500, restartServicePendingIntent);
		}
		else {
			Intent intent = new Intent(this,SensorListenerService.class);
		    PendingIntent restartServicePendingIntent = 
		    		PendingIntent.getService(this, 3, intent, 0);
		    AlarmManager alarmService = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		    alarmService.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+500, restartServicePendingIntent);
		}
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		
		finalizeService();
	}
	
	/**
	 * The service is only started, never bound; callers get no binder.
	 */
	@Override
	public IBinder onBind(Intent intent){ return null; } 

	/**
	 * Each start arms another start 28 minutes later with FLAG_UPDATE_CURRENT, replacing any
	 * pending one, persists the peak and sleep-start times and catches up on location;
	 * START_STICKY asks the system to recreate the service after it is killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		/* set recurrent service */
		if (Build.VERSION.SDK_INT > 19)
		((AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE))
		.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()+1000*60*28, 
			PendingIntent.getService(getApplicationContext(), 2, new Intent(this, SensorListenerService.class), 
					PendingIntent.FLAG_UPDATE_CURRENT));
		else
		((AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE))
		.set(AlarmManager.RTC, System.currentTimeMillis() + 1000*60*28, 
			PendingIntent.getService(getApplicationContext(), 2, new Intent(this, SensorListenerService.class), 
					PendingIntent.FLAG_UPDATE_CURRENT));

		// save positive peak time
		long positivePeakTimeSave;
        // mySensorListener exists exactly when Config.supportFitness is true, so this picks the
        // listener that is present.
        if (Config.supportFitness)
        	positivePeakTimeSave = mySensorListener.getPositivePeakTime();
        else
        	positivePeakTimeSave = myAccelListener.getPositivePeakTime();
        if (positivePeakTimeSave != 0)
        	edit.putLong("positivePeakTime", positivePeakTimeSave).commit();
		
		// save sleep start time
        if (sleepStartTime > 0)
        	edit.putLong("sleepStartTime", sleepStartTime).commit();
        
		// check if GPS is needed to be triggered
        if (System.currentTimeMillis() - lastGoodFix > 1000*60*54){
			// After 54 minutes without a good location, a GPS burst starts only when getTimeOfDay
			// returns 6 to 22.
			int timeofday = Utility.getTimeOfDay(System.currentTimeMillis());
			if (timeofday > 5 && timeofday < 23) {
				triggerGPS();
				lastGoodFix = System.currentTimeMillis();
			}
        }
        
		// check if Wifi is needed to be updated
        if (System.currentTimeMillis() - lastLocationFix > 1000*60*27){
			// After 27 minutes without a network location, network updates are removed and
			// requested again at the five-minute interval.
			if (locationListenerWiFi != null) locationManager.removeUpdates(locationListenerWiFi);
        	if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
	   		 locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5*60*1000, 0, locationListenerWiFi);
        	}
			lastLocationFix = System.currentTimeMillis();
        }
        
		return START_STICKY; 
	}

    /**
     * Builds the minimum-priority notification with empty text that startForeground needs; tapping
     * it brings MainActivity to the front without a second copy. API 15 and below use the older
     * getNotification.
     */
    private void enableForeground(){
    	String titleTxt = getString(R.string.app_name);
    	String contentTxt = "";

    	if (Build.VERSION.SDK_INT > 15){
    		Notification.Builder notificationBuilder = new Notification.Builder(this);
    		Intent intent = new Intent(this, MainActivity.class);
    		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    		PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    		
    		notificationBuilder
    		.setPriority(Notification.PRIORITY_MIN)
    		.setContentTitle(titleTxt)
    		.setContentText(contentTxt)
    		.setContentIntent(pIntent)
    		.setWhen(System.currentTimeMillis())
    		.setSmallIcon(R.drawable.ic_noti)
    		.build();
    		noti = notificationBuilder.build();
    	} else{
    		Notification.Builder notificationBuilder = new Notification.Builder(this);
    		Intent intent = new Intent(this, MainActivity.class);
    		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    		PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    		
    		noti = notificationBuilder
    		.setContentTitle(titleTxt)
    		.setContentText(contentTxt)
    		.setContentIntent(pIntent)
    		.setWhen(System.currentTimeMillis())
    		.setSmallIcon(R.drawable.ic_noti)
    		.getNotification();
    	}
    }
    
    /**
     * Rebuilds the ongoing notification under id 1 with the given text, today's steps and a
     * progress bar toward Config.walkGoal, but only when notifications or foreground mode are on;
     * callers pass 0 as timeStart when there is nothing to time.
     */
    private void updateNotificationState(String content, long timeStart){
    	// foreground notification
		if (Config.isNotiEnabled || Config.isForegroundEnabled){
	    	String titleTxt = getString(R.string.app_name);
	    	String contentTxt = content;
	    	// Recording pedoTotal here lets regularCheck skip rebuilds while the step count is
	    	// unchanged.
	    	lastPedoUpdate = pedoTotal;
	    	
	    	if (Build.VERSION.SDK_INT > 15){
	    		Notification.Builder notificationBuilder = new Notification.Builder(this);
	    		Intent intent = new Intent(this, MainActivity.class);
	    		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    		PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	    		
	    		notificationBuilder
	    		.setPriority(Notification.PRIORITY_MIN)	
	    		.setContentTitle(titleTxt)
	    		.setContentText(contentTxt)
	    		.setContentIntent(pIntent)
	    		.setContentInfo(pedoTotal + " steps") 
	    		.setWhen(timeStart)
	    		.setProgress(Config.walkGoal, pedoTotal, false)
	    		.setSmallIcon(R.drawable.ic_noti)
	    		.build();
	    		noti = notificationBuilder.build();
	    		NotificationManager mNotificationManager =
	    		        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	    			mNotificationManager.notify(1, noti);
	    	} else{
	    		Notification.Builder notificationBuilder = new Notification.Builder(this);
	    		Intent intent = new Intent(this, MainActivity.class);
	    		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    		PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	    		
	    		noti = notificationBuilder
	    		.setContentTitle(titleTxt)
	    		.setContentText(contentTxt)
	    		.setContentIntent(pIntent)
	    		.setWhen(System.currentTimeMillis())
	    		.setSmallIcon(R.drawable.ic_noti)
	    		.getNotification();
	    		NotificationManager mNotificationManager =
	    		        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	    			mNotificationManager.notify(1, noti);
	    	}
		}
    }
    
    /**
     * Chooses the notification text by priority: an active route shows mode and elapsed time, then
     * an open sleep, then the current place, otherwise empty text.
     */
    private void initNotification(){
		if (Config.isNotiEnabled ||  Config.isForegroundEnabled){
	    	if (route.isStarted()){ // has travel started? 
	    		/* transport : 00:00:00 */
	    		int routeMode = route.getTransportMode2(sharedPrefs.getInt("routeMode", 0));
	    		String mode = getString(R.string.transport)+" : ";
	    		if (routeMode == Config.MOT_BIKE)
	    			mode = getString(R.string.bike)+" : ";
	    		else if (routeMode == Config.MOT_AIRPLANE)
	    			mode = "Flight : ";
	    		updateNotificationState(mode + Utility.normalTime( 
	    				(System.currentTimeMillis()-route.getStartTime())/1000 ), System.currentTimeMillis());
	    	} else if (isSleep){
	    		// A sleep is shown only once it has lasted at least Config.minSleepTime hours;
	    		// before that the text stays empty.
	    		if (((System.currentTimeMillis() - sleepTime)/1000f/3600f) >= Config.minSleepTime){
	    			/* sleep : 00:00:00 */
	    			updateNotificationState(getString(R.string.sleep) + " : " + 
	    					Utility.normalTime( (System.currentTimeMillis()-sleepTime)/1000 ), System.currentTimeMillis());
	    		}
	    		else{
	    			updateNotificationState("", 0);
	    		}
	    	} else if (placeId != -1){
	    		// A place whose last update is more than 40 minutes old is no longer shown.
	    		if (System.currentTimeMillis() - place.getEndTime() > 40*60*1000){
	    			updateNotificationState("", 0);
	    		}
	    		else{
			    	String addr = place.getAddr();
			    	if (Utility.isHome(place.avgLat(), place.avgLng())) addr = getString(R.string.home_name);
			    	else if (Utility.isWork(place.avgLat(), place.avgLng())) addr = getString(R.string.work_name);
			    	/* place : 00:00:00 */
		    		updateNotificationState("@ " + addr + " : " + 
		    				Utility.normalTime( (System.currentTimeMillis()-place.getStartTime())/1000 ), System.currentTimeMillis());
	    		}
			} else{
				updateNotificationState("", 0);
			}
		}
    }
    
    /* update fragment helper */
	private void updateFragment(int fragmentIdx, int listIdx, boolean mode){
		// Sent through LocalBroadcastManager, so only receivers inside this app's process get it.
		Intent intent = new Intent("updateFragment");
		intent.putExtra("fragmentIdx", fragmentIdx);
		intent.putExtra("listIdx", listIdx);
		intent.putExtra("mode", mode);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
	
	/*************************************************************************************************************/
	/***** Setup pedometer mode **********************************************************************************/
	/*************************************************************************************************************/
	private void pedoSetup(){
		/* check automatic setting or not */
		WorkoutDBTuple tuple = workoutDBUtil.getTuple(7);
   	    int avgStepValue = 0;
   	    if (tuple.getTotalWorkout() != 0) avgStepValue = tuple.getTotalRep()/tuple.getTotalWorkout();
   	    // With automatic goals the step goal follows the average steps per recorded walking day:
   	    // 11000 gives 12500, 8000 gives 10000 and 5000 gives 7500.
   	    if (avgStepValue > 10000) Config.walkGoal = 12500;
   	    else if (avgStepValue < 7500) Config.walkGoal = 7500;
   	    else Config.walkGoal = 10000;
   	    Config.walkGoalIdeal = Config.walkGoal;
   	    
   	    Config.calGoal = Utility.getIdealCal();
   	    
   	    Config.weightGoal = Utility.getIdealWeightForGoal(Config.height);
   	    
		// With automatic goals off, stored goals replace the computed ones, which remain their
		// defaults.
		if (!sharedPrefs.getBoolean("automaticGoal", true)){
			Config.walkGoal = sharedPrefs.getInt("walkGoal", Config.walkGoal);
			Config.calGoal = sharedPrefs.getInt("calGoal", Config.calGoal);
			Config.weightGoal = sharedPrefs.getInt("weightGoal", Config.weightGoal);
			Config.fitnessGoal = sharedPrefs.getInt("fitnessGoal", Config.fitnessGoal);
		}
		Config.travelGoal = sharedPrefs.getInt("travelGoal", 30); // km one-way
		Config.placeGoal = sharedPrefs.getInt("placeGoal", 5);
		
		// Compares calendar days in the device's time zone: a walking tuple started earlier today
		// is reused with its step count, otherwise a new tuple is opened when walking is enabled.
		boolean isSameDay = false;
		WorkoutItemDBTuple walkLast = workoutItemDBUtil.getLastTuple(7); 
		if (walkLast != null){
			SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
			isSameDay = fmt.format(new Date(walkLast.getStartTime()*1000)).equals(
						fmt.format(new Date(System.currentTimeMillis()))); 
		}
		if (!isSameDay){
			if (Config.isWalkEnabled){
				pedoTupleId = workoutItemDBUtil.insertTuple(7, System.currentTimeMillis()/1000, 0, 0, 0, 0, "");
				workoutDBUtil.appendTempTuple(pedoTupleId, 7, System.currentTimeMillis()/1000);
				pedoTotal = 0;
				lastPedoUpdate = pedoTotal;
			}
		}
		else{ 
			pedoTupleId = walkLast.getId();
			pedoTotal = walkLast.getCount();
			lastPedoUpdate = pedoTotal;
			if (pedoTotal > Config.walkGoal) walkNoti = false; // no need for walk notification
		}
		
		/* check if walk is supported */
		if (!pedoCheck()){
			Config.supportWalk = false;
			stepCounterSensor = null;
		}
		else{ 
			Config.supportWalk = true;
			mySensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
			stepCounterSensor = mySensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
			
			/* set listener */
			stepCounterListener = new SensorEventListener() {
				public void onAccuracyChanged(Sensor sensor, int accuracy) {}
				
				public void onSensorChanged(SensorEvent event) {
			        /* Step counter test */
					int diff = (int)(event.values[0]-pedoCache);
					if (pedoCache == 0){
						pedoCache = event.values[0];
						pedoTime = event.timestamp;
					}
					else{
						pedoCache = event.values[0];
						// A difference below 0 or above 5000 is not counted, and nothing is
						// counted while a set is open; pedoCache has already moved to the new
						// value, so counting resumes from it.
						if (diff >=0 && diff <=5000  /* has to be within 5000 */
								&& !Config.isRep && Config.isWalkEnabled){ /*do not run when recording walking */
							// Nanoseconds become milliseconds per step: 10 steps over 6e9 ns give
							// 6000 ms, or 600 ms per step.
							timeDurationMSPedo = (event.timestamp - pedoTime)/1000/1000;
							if (diff != 0) timeDurationMSPedo = timeDurationMSPedo/diff;
							
							// More than 100 steps arriving at under 30 ms each means the counter
							// reported late; only pedoTime moves on and those steps are not added
							// to the totals.
							if (diff>100 && 
								timeDurationMSPedo > 0 && timeDurationMSPedo < 30) 
								pedoTime = event.timestamp; /* time diff is too small, undersampling */
							else{
								/* upper bound and lower bound of a step is 1200 and 250 */
								if (timeDurationMSPedo > 1200) timeDurationMSPedo = 1200;
								else if (timeDurationMSPedo < 250) timeDurationMSPedo = 250;
								distPedo = Utility.distCal(7, timeDurationMSPedo, Config.stride);
					
								/* Walking duration and distance */
								pedoCount += diff; // associate with walking duration
								pedoDuration += timeDurationMSPedo*diff; // pedoDuration is already multiplied by pedoCount
								pedoDist += distPedo*diff; // assume walking distance is constant
	
								/* Count steps and update total count */
								float calPedo = Utility.calorieCalPedo(distPedo, 
										timeDurationMSPedo, Config.height, Config.weight)*diff;
								pedoCal += calPedo;
								nowDist += distPedo*diff;
								nowCal += calPedo;
								pedoTime = event.timestamp;
								pedoTotal += diff;
								if (pedoTotal > Config.walkGoal && walkNoti){
									createNotification(getString(R.string.walk_goal_met) + " " +
										Config.walkGoal + " steps", getString(R.string.noti_ment), 7);
									walkNoti = false;
								}
	
								if (Config.isActivityOn){
									if (pedoCount %2 == 0 && pedoCount != 0){ /* flush every 2 steps */
										if (pedoDuration < 1000) cuSum += pedoDuration;
										if (cuSum>9000) {
											if (pedoDuration < 1000) pedoDuration = cuSum;
											else pedoDuration += cuSum;
											cuSum = cuSum%1000;
										}
										workoutItemDBUtil.updateTuplePedo(pedoTupleId, pedoCount, pedoDuration/1000, pedoDist, pedoCal, true);
										pedoCount = 0;
										pedoDuration = 0;
										pedoDist = 0;
										pedoCal = 0;
										updateFragment(1, 7, false);
										if (Config.currentFragment==0 && Config.currentControlButton == 3) updateFragment(0, 0, true);
									}
								}
								else{
									if (pedoCount %100 == 0 && pedoCount != 0){ /* flush every 100 steps */
										workoutItemDBUtil.updateTuplePedo(pedoTupleId, pedoCount, pedoDuration/1000, pedoDist, pedoCal, true);
										pedoCount = 0;
										pedoDuration = 0;
										pedoDist = 0;
										pedoCal = 0;
									}
								}
							}
						} // end of check duration
					}
				}
			};
			
			/* register listener */
			mySensorManager.registerListener(stepCounterListener, stepCounterSensor, SensorManager.SENSOR_DELAY_NORMAL);
		}
	}
	
	/**
	 * The hardware step counter is used only above API 18, on devices not flagged special, and
	 * when the troubleshooting option is off.
	 */
	private boolean pedoCheck(){
		if (Build.VERSION.SDK_INT > 18 && !Utility.isSpecialDevice() && !sharedPrefs.getBoolean("prefTrouble", false)){
			PackageManager packageManager = getPackageManager();
			return packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER);
		}
		else
			return false;
	}
	
	/*************************************************************************************************************/
	/***** Setup Location-related mode **************************************************************************/
	/*************************************************************************************************************/
	
	private void locSetup(){
		// Restores today's last place and any stored route, then starts network location updates
		// every five minutes; GPS is requested only in short bursts by triggerGPS.
		route = new GisRoute();
		place = new GisPlace();
		placeId = -1;
		
		lastPlaceUpdateTime = 0;
		placeUpdateTimeThreshold = 5*60*1000;
		if ( (int) workoutItemDBUtil.getTodaySum(11, 4) > 0){
			WorkoutItemDBTuple placeLast = workoutItemDBUtil.getLastTuple(11);
			place.placeInit(placeLast);
			placeId = placeLast.getId();
			// The route is rebuilt from the place only if that place ended after the last recorded
			// route end; place times are seconds and the stored route end is milliseconds.
			if ((placeLast.getEndTime() * 1000 > sharedPrefs.getLong("routeEndTime", 0))) 
				route.routeInit2(placeLast);
		}
		if (!routeString.equalsIgnoreCase(""))
			route.routeInit(routeString);
		
		/* set listener */
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		isGPStriggered = false;
		locationListenerGPS = new LocationListener() {

		    @Override
		    public void onStatusChanged(String provider, int status, Bundle extras){}

		    @Override
		    public void onProviderEnabled(String provider){}

		    @Override
		    public void onProviderDisabled(String provider){}

		    @Override
		    public void onLocationChanged(Location location){
		    	// A GPS reading accepted as a waypoint ends the burst; with no route in progress,
		    	// any reading better than 100 m also ends it and refreshes the notification.
		    	if (route.waypointTest(location.getTime(), 
		    			location.getLatitude(), location.getLongitude(), location.getAccuracy())){
		    		locationManager.removeUpdates(locationListenerGPS);
		    		isGPStriggered = false;
		    	}
		    	else if (!route.isStarted() && location.getAccuracy() < 100){
		    		locationManager.removeUpdates(locationListenerGPS);
		    		isGPStriggered = false;
		    		initNotification();
		    	}
		    	placeTest(location);
		    }
		};
		
		locationListenerWiFi = new LocationListener() {

		    @Override
		    public void onStatusChanged(String provider, int status, Bundle extras){}

		    @Override
		    public void onProviderEnabled(String provider){}

		    @Override
		    public void onProviderDisabled(String provider){}

		    @Override
		    public void onLocationChanged(Location location){
		    	// Network readings worse than 150 m are replaced by a recent last-known reading
		    	// from the gps, network or fused provider when one is good enough.
		    	boolean cachedFixAvailable = false;
		    	if (location.getAccuracy() > 150){
		    		cachedFixAvailable = getCachedFix("gps", location);
		    		if (!cachedFixAvailable)
		    			cachedFixAvailable = getCachedFix("network", location);
		    		if (!cachedFixAvailable)
		    			cachedFixAvailable = getCachedFix("fused", location);
		    	}
		    	
		    	if (!cachedFixAvailable){
			    	// Altitude -1 marks the reading as coming from the network listener; routeTest
			    	// checks that mark before deciding whether a GPS waypoint is still needed.
			    	location.setAltitude(-1); // Wifi indicator
			    	routeTest(location);
			    	placeTest(location);
		    	}
		    	lastLocationFix = System.currentTimeMillis();
		    }
		    
		    // A last-known reading within 150 m is used for places if under 4 minutes older than
		    // the new reading, and for routes if under 6 minutes older for gps or 4 minutes for
		    // the other providers.
		    private boolean getCachedFix(String provider, Location location){
				Location lastLoc = locationManager.getLastKnownLocation(provider);
				if (lastLoc == null || lastLoc.getAccuracy() > 150) return false;
				
				long timeDiff = location.getTime() - lastLoc.getTime();
				
				if (timeDiff < 4*60*1000) 
					placeTest(lastLoc);
				int threshold = 4*60*1000;
				if ( provider.equalsIgnoreCase("gps") )
					threshold = 6*60*1000;
				if (timeDiff < threshold){
					routeTest(lastLoc);
					return true;
				}
				return false;
		    }

		};
				
		if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
			 locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5*60*1000, 0, locationListenerWiFi);
		}
	}
	
	/*************************************************************************************************************/
	/***** Setup Route (travel) mode *****************************************************************************/
	/*************************************************************************************************************/
	private void routeTest(Location location){
		// Feeds a reading to the route detector and acts on its result code: 1 starts a route (car
		// mode, activity recognition, saved route string), 3 saves the string, 2 records the
		// finished route, 4 asks for a waypoint, 5 discards the route.
		boolean isEnabled = sharedPrefs.getBoolean("isTravelEnabled", true);
		if (!isEnabled) return;
		
		int resultCode = route.routeTest(location.getTime(), 
				location.getLatitude(), location.getLongitude(), location.getAccuracy());
		if (resultCode == 1){
   			edit.putInt("routeMode", Config.MOT_CAR).commit();
			startAR();
			
			// A new route that already needs a waypoint continues as code 4, so the waypoint
			// branch below runs in the same call.
			if (route.needWayPoint())
				resultCode = 4;
			
			/* encode user's route for recovery from service restart */
			routeString = route.getStartTime() +  "," + 
			   		route.getStartLat() +  "," +
			   		route.getStartLng() +  "," +
			   		route.getEndTime() +  "," +
			   		route.getEndLat() +  "," +
			   		route.getEndLng() + ",";
			// Six fields, start time, latitude, longitude, then end time, latitude, longitude,
			// each followed by a comma; locSetup passes this to route.routeInit after a restart.
			edit.putString("routeString", routeString).commit();
			
			initNotification(); // show transport data
		}
		if (resultCode == 5){
			routeString = "";
			edit.putString("routeString", routeString).commit();
   			edit.putInt("routeMode", Config.MOT_UNKNOWN).commit();
		}
		else if (resultCode == 3){
			/* encode user's route for recovery from service restart */
			routeString = route.getStartTime() +  "," + 
				   		route.getStartLat() +  "," +
				   		route.getStartLng() +  "," +
				   		route.getEndTime() +  "," +
				   		route.getEndLat() +  "," +
				   		route.getEndLng() + ",";
			edit.putString("routeString", routeString).commit();
		}
		else if (resultCode == 2){
			/* notification */
			if (Config.DistK(route.getTotalDist()) > 30){
				// Only routes over 30 in Config.DistK units raise an alert, worded as a flight or
				// long transport.
				if (route.isAirplane()) createNotification("Flight: " + Config.DistKString(route.getTotalDist()) + " " + Config.getDistUnit(), getString(R.string.noti_ment), 0);
				else createNotification(getString(R.string.long_transport) + " " + Config.DistKString(route.getTotalDist()) + " " + Config.getDistUnit(), getString(R.string.noti_ment), 10);
			}
			
			onStopRoute();
		}
		else if (resultCode == 4){
			boolean needGPSfix = true;
			
			// For a network reading, a gps reading under 6 minutes old that passes waypointTest
			// makes a new GPS burst unnecessary.
			if (location.getAltitude() == -1){
				Location lastLoc = locationManager.getLastKnownLocation("gps");
				if (lastLoc != null 
						&& location.getTime() - lastLoc.getTime() < 6*60*1000	 /*Checked within 6 mins*/
						&& route.waypointTest(lastLoc.getTime(), 
						lastLoc.getLatitude(), lastLoc.getLongitude(), lastLoc.getAccuracy())){
					needGPSfix = false;
				}
			}
			
			if (needGPSfix) triggerGPS();
		}
		else{
			// trigger GPS after 15 mins
			if (!isGPStriggered && location.getAccuracy() > 5000 && 
				   (System.currentTimeMillis() - lastGoodFix > 1000*60*15 /*15 mins*/)){
				// Otherwise, with no burst running, a reading worse than 5000 m and 15 minutes
				// without a good location start a burst, and lastGoodFix is reset so the next
				// waits another 15 minutes.
				triggerGPS();
				lastGoodFix = System.currentTimeMillis();
			}
		}
		
		int routeMode = sharedPrefs.getInt("routeMode", 0);
		// In bike mode every reading asks for GPS while route.isBike() holds, since triggerGPS is
		// skipped only while a burst is running.
		if (!isGPStriggered && routeMode == Config.MOT_BIKE && route.isBike()) triggerGPS();
	}
	
	private void onStopRoute(){
		/* record route */
		int routeMode = route.getTransportMode2(sharedPrefs.getInt("routeMode", 0));
    	// Transport is stored as activity 10 and biking as 14; the tuple keeps the mode in its
    	// count field and the start and end location row ids in meta.
    	int activityID = 10;
    	if (routeMode == Config.MOT_BIKE){
    		activityID = 14;
    	}
		// Start, waypoints and end go to the location table in order, and the waypoint list is
		// cleared for the next route.
		long startId = locationDBUtil.insertTuple(route.getStartTime()/1000, route.getStartLat(), route.getStartLng(), 0, 0, 0);
		for (LocationPlace p : route.getWaypoints()){
			locationDBUtil.insertTuple(p.getTime()/1000, (float)p.getLatitude(), (float)p.getLongitude(), 0, (float)p.getAccuracy(), 0);
		}
		route.getWaypoints().clear();
		long endId = locationDBUtil.insertTuple(route.getEndTime()/1000, route.getEndLat(), route.getEndLng(), 0, 0, 0);
		
		String meta = startId + "," + endId; 
		
		/* record tuple to DB */
		float calorie = Utility.calorieCal(activityID, route.getTotalDist(), route.getDuration(), Config.weight);
		long newTupleId = workoutItemDBUtil.insertTuple(
			activityID, route.getStartTime()/1000, Math.round(route.getDuration()/1000.0f),
			routeMode, route.getTotalDist(), calorie, meta);

		// Only biking also counts as fitness: it is added to the day's fitness tuple and to the
		// fitness minutes behind the fitness alert.
		if (activityID == 10){ // append transport but not biking !!
			workoutDBUtil.appendTempTuple(newTupleId, activityID, route.getStartTime()/1000);
			updateFragment(1, activityID, false);
		}
		else{
			workoutDBUtil.appendTuple(newTupleId, activityID, Math.round(route.getDuration()/1000.0f), 
					route.getMaxSpeed(), route.getTotalDist(), route.getStartTime()/1000);
			
			updateFragment(2, activityID, true);
		
			int activityId = 12; /* FITNESS */
			int fitnessSet = (int) workoutItemDBUtil.getTodaySum(activityId, 4); // count sets
			if (fitnessSet == 0){
				long fitTupleId = workoutItemDBUtil.insertTuple(activityId, route.getStartTime()/1000, route.getDuration()/1000, 
						0, route.getTotalDist(), calorie, "");
				workoutDBUtil.appendTempTuple(fitTupleId, activityId, route.getStartTime()/1000);
			} else{
				long fitTupleId = workoutItemDBUtil.getLastTupleId(activityId);
				workoutItemDBUtil.updateTuplePedo(fitTupleId, 0, route.getDuration()/1000, route.getTotalDist(), calorie, true);
			}
			updateFragment(1, activityId, false);
	
			fitTotal += route.getDuration()/1000/60;
			if (fitTotal > Config.fitnessGoal && fitNoti){
				createNotification(getString(R.string.fitness) + ": " + (int)fitTotal + " min", getString(R.string.noti_ment), 12);
				fitNoti = false;
			}
		}
		
		updateFragment(0, 0, true);

		/* erase routeString */
		routeString = "";
		edit.putString("routeString", routeString).commit();
   		edit.putInt("routeMode", Config.MOT_UNKNOWN).commit();
   		
   		// The route end time is kept so locSetup does not rebuild a route from a place that ended
   		// before it.
   		edit.putLong("routeEndTime", route.getEndTime()).commit();
    }
	
	/**
	 * Starts a 30-second GPS burst at the fastest rate, only when WiFi is not connected and the
	 * GPS provider exists and is enabled; gpsTurnoff ends it unless a reading already did.
	 */
	private void triggerGPS(){
		/* trigger GPS only if no wifi */
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (mWifi == null || !mWifi.isConnected()){
			if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER) && 
					locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
				isGPStriggered = true;
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListenerGPS);
				mHandler.postDelayed(gpsTurnoff, 30000); // 30 seconds
			}
		}
	}
	
	private final Runnable gpsTurnoff = new Runnable() {
		@Override
		public void run() { 
			if (isGPStriggered){
				locationManager.removeUpdates(locationListenerGPS);
				isGPStriggered = false;
			}
		}
	};
	
	/*************************************************************************************************************/
	/***** Setup Place mode ****************************************************************************/
	/*************************************************************************************************************/
	private void placeTest(Location location){
		// ignore inaccurate fixes
		if (location.getAccuracy() > 150) {
			return;
		}
		
		// Only readings within 150 m count; each one resets lastGoodFix, which paces GPS bursts in
		// routeTest and onStartCommand.
		lastGoodFix = System.currentTimeMillis();
		
		/* the walk since the previous fix for NowFragment's map */
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("updateNow").putExtra("method", "updateMap")
				.putExtra("fixTime", location.getTime()).putExtra("lat", location.getLatitude()).putExtra("lng", location.getLongitude())
				.putExtra("isWalk", pedoTotal > nowCount).putExtra("dist", Config.DistK(nowDist)).putExtra("calorie", nowCal)
				.putExtra("time", nowFixTime == 0 ? 0 : location.getTime() - nowFixTime).putExtra("count", pedoTotal - nowCount));
		// The next map update measures from this reading, so time, steps, distance and calories
		// cover only the walk between two accepted readings.
		nowFixTime = location.getTime();
		nowCount = pedoTotal;
		nowDist = nowCal = 0;
		
		boolean isEnabled = sharedPrefs.getBoolean("isPlaceEnabled", true);
		if (!isEnabled) return;
		
		/* test location */
		if (isFirstPlace){
			// On a first run the first accepted reading opens a place immediately, with a shorter
			// 2.5-minute first refresh.
			place.placeInitInstant(location.getTime(), 
					location.getLatitude(), location.getLongitude(), location.getAccuracy());
			onStartPlace(); // start place
			lastPlaceUpdateTime = place.getEndTime();
			placeUpdateTimeThreshold = 150000; // 2.5 min
			isFirstPlace = false;
		}
		else if (!place.placeTest(location.getTime(), 
				location.getLatitude(), location.getLongitude(), location.getAccuracy())){
			// it is not place, check if place needs to stop
			if (place.endDetect(location.getTime())){
				// A reading outside the current place may end the open stay; either way the
				// candidate place restarts at this reading and may begin a new stay at once.
				onStopPlace(); // stop place
				lastPlaceUpdateTime = place.getEndTime();
				placeUpdateTimeThreshold = 5*60*1000;
			}
			// re-initialize with the current location
			place.reStart(location.getTime(), 
					location.getLatitude(), location.getLongitude(), location.getAccuracy());
			if (place.startDetect(location.getTime())){
				onStartPlace(); // start place
				lastPlaceUpdateTime = place.getEndTime();
				placeUpdateTimeThreshold = 5*60*1000;
			}
		}
		else if (place.startDetect(location.getTime())){
			onStartPlace(); // start place
			lastPlaceUpdateTime = place.getEndTime();
			placeUpdateTimeThreshold = 5*60*1000;
		}
		else if (place.extendDetect(location.getTime())){
			onUpdatePlace(); // update place and the UI
			// Refreshes the place row after the threshold and doubles it, so refreshes come after
			// 5, 10, then 20 minutes of a stay.
			if (place.getEndTime() - lastPlaceUpdateTime > placeUpdateTimeThreshold){
				updateFragment(1, 11, false);
				lastPlaceUpdateTime = place.getEndTime();
				placeUpdateTimeThreshold = 2*placeUpdateTimeThreshold;
			}
		}
	}

	private void onStopPlace(){
		// Closes the open place with its final duration and calorie; stays over 20 minutes get an
		// address from home or work, the POI table, or an asynchronous lookup whose handlers write
		// the meta later.
		if (placeId != -1){
			float calorie = Utility.calorieCal(11, 0, place.getDurationSafe(), Config.weight);
			/* too long distribution correction, 20 hr and decrement by factor */
			if (place.getDurationSafe() > 20*60*60*1000){
				calorie = Utility.calorieCal(11, 0, place.getDurationSafe()-7*60*60*1000, Config.weight) + 
						  Utility.calorieCal(9, 0, 7*60*60*1000, Config.weight);
			}
			else if (place.getDurationSafe() > 15*60*60*1000){
				calorie = Utility.calorieCal(11, 0, (long)(place.getDurationSafe()*0.9f), Config.weight);
			}
			
			if (place.getDurationSafe() > 20*60*1000){
				String addr;
				boolean geoCoding = false;
				if (Utility.isHome(place.avgLat(), place.avgLng())){
					addr = context.getString(R.string.home_name) + ",101";
				}
				else if (Utility.isWork(place.avgLat(), place.avgLng())){
					addr = context.getString(R.string.work_name) + ",102";
				}
				else{
					addr = Utility.findPOI(place.avgLat(), place.avgLng(), context);
					
					// findPOI returns an empty string when nothing matches, otherwise a
					// comma-separated value whose first field becomes the place's name.
					if (!addr.equalsIgnoreCase("")){ // POI found
						place.setAddr(addr.split(",")[0]);
					}
					else{
						addr = "MAP";
						geoCoding = true;
					}
				}
				String meta = null;
				// Meta stays null while the address is still being looked up, so the result
				// handlers write it with the resolved address.
				if (!addr.equalsIgnoreCase("MAP")){ /* known address is saved right away, otherwise after geocoding */
					meta = place.avgLat() + "," + place.avgLng() + "," + place.avgAcc() + "," + addr;
				}
				
				/* record tuple to DB */
				workoutItemDBUtil.updateTuplePlace(placeId, place.getStartTime()/1000, 
						place.getDurationSafe()/1000, calorie, meta); // data rounded to sec
				
				/* resolve address asynchronously */
				if (geoCoding){ /* POI lookup first; its handlers fall back to the geocoder */
					new Foursquare(place.avgLat(), place.avgLng(), place.avgAcc(), placeId, this).execute();
				}
			}
			else{
				/* short stay, no address */
				workoutItemDBUtil.updateTuplePlace(placeId, place.getStartTime()/1000, 
						place.getDurationSafe()/1000, calorie, null); // data rounded to sec
			}
			
			// Clearing placeId makes later lookup results for this tuple update only the database,
			// not the in-memory place.
			placeId = -1;
			updateFragment(1, 11, false); /* place */
		}
	}
	
	/**
	 * Writes the open place's growing duration and calorie; a row count of 0 means the tuple no
	 * longer exists, so the place is reset and left closed.
	 */
	private void onUpdatePlace(){
		if (placeId != -1){
			float calorie = Utility.calorieCal(11, 0, place.getDurationSafe(), Config.weight);
			/* update tuple to DB */
			int row = workoutItemDBUtil.updateTuplePlace(placeId, place.getStartTime()/1000, 
					place.getDurationSafe()/1000, calorie, null); // data rounded to sec
			
			if (row == 0){
				place.placeReset();
				placeId = -1;
			}
		}
	}

	private void onStartPlace(){
		String addr;
		
		int activityID = 11;
		boolean geoCoding = false;
		// The display name starts as "Unknown Place" and is replaced by a POI name now or by the
		// lookup handlers later; initNotification checks home and work itself.
		place.setAddr("Unknown Place");
		
		if (Utility.isHome(place.avgLat(), place.avgLng())){
			addr = context.getString(R.string.home_name) + ",101";
		}
		else if (Utility.isWork(place.avgLat(), place.avgLng())){
			addr = context.getString(R.string.work_name) + ",102";
		}
		else{ /* Try POI DB first */
			addr = Utility.findPOI(place.avgLat(), place.avgLng(), context);
			if (!addr.equalsIgnoreCase("")){ // POI found
				place.setAddr(addr.split(",")[0]);
			}
			else{
				addr = "MAP";
				geoCoding = true;
			}
		}
	
		// Unlike onStopPlace, meta is always written here, with "MAP" as the address until a
		// lookup replaces it through appendTupleMeta.
		String meta = place.avgLat() + "," + place.avgLng() + "," + place.avgAcc() + "," + addr;
		float calorie = Utility.calorieCal(activityID, 0, place.getDurationSafe(), Config.weight);
		/* create tuple to DB */
		placeId = workoutItemDBUtil.insertTuple(activityID, place.getStartTime()/1000, 
				place.getDurationSafe()/1000, 0, 0.0f, calorie, meta); // data rounded to sec
		
		/* resolve address asynchronously */
		if (geoCoding){ /* POI lookup first; its handlers fall back to the geocoder */
			new Foursquare(place.avgLat(), place.avgLng(), place.avgAcc(), placeId, this).execute();
		}
		
		/* notification */
		updateFragment(1, activityID, false);
		updateFragment(0, 0, true);
		initNotification();
	}
	
	/*************************************************************************************************************/
	/***** Utility functions *******************************************************************************/
	/*************************************************************************************************************/
	
	public void createNotification(String title, String txt, int fitnessID) {
	    // Posts an auto-cancelling alert under id 0, apart from the ongoing id 1 notification, so
	    // each new alert replaces the last; fitnessID picks the icon and whether the default sound
	    // plays.
	    Intent intent = new Intent(this, MainActivity.class);
	    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    	Integer img;
		if (fitnessID == 7)
	    	img = R.drawable.walk_noti;
		else if (fitnessID == 9)
	    	img = R.drawable.sleep_noti;
		else if (fitnessID == 10)
	    	img = R.drawable.transport_noti;
		else if (fitnessID == 0)
	    	img = R.drawable.flight_noti;
		else if (fitnessID == 11)
	    	img = R.drawable.stationary_noti;
		else if (fitnessID == 12)
	    	img = R.drawable.fitness_noti;
		else /* just in case */
	    	img = R.drawable.sleep_noti;
		
		Notification noti;
		if (Build.VERSION.SDK_INT < 16){
		    noti = new Notification.Builder(this)
	            .setContentTitle(title)
			    .setContentText(txt)
			    .setContentIntent(pIntent)
	            .setSmallIcon(img)
	            .getNotification();
		}
		else{
			noti = new Notification.Builder(this)
	            .setContentTitle(title)
			    .setContentText(txt)
			    .setContentIntent(pIntent)
	            .setSmallIcon(img)
	            .build();
		}
		
		/* play sound for walk, transport, flight and fitness */
		if (fitnessID == 7 || fitnessID == 10 || fitnessID == 0 || fitnessID == 12)
			noti.defaults |= Notification.DEFAULT_SOUND;
		
	    NotificationManager notificationManager = (NotificationManager) 
	            getSystemService(NOTIFICATION_SERVICE);
	    noti.flags |= Notification.FLAG_AUTO_CANCEL;
	    notificationManager.notify(0, noti);
	}
	
	/**
	 * Receives a geocoded address: the tuple's meta becomes latitude, longitude, accuracy and
	 * address, and if it is the open place its name and the notification are updated.
	 */
	public void handleGetAddressResult(int tupleId, String address, Location loc) {
		workoutItemDBUtil.appendTupleMeta(tupleId, loc.getLatitude() + "," + loc.getLongitude() + "," + loc.getAccuracy() + "," + address);
		
		/* if current */
		if (placeId != -1 && tupleId == placeId){ // set fetched place to place
			place.setAddr(address);
			initNotification();
		}
		
	}
	
	/**
	 * Same as handleGetAddressResult, but the coordinates come as strings from the POI lookup.
	 */
	public void handleFoursquareResult(int tupleId, String address, String lat, String lng, String acc) {
		/* re-write place info, no check */
		workoutItemDBUtil.appendTupleMeta(tupleId, lat + "," + lng + "," + acc + "," + address);
		
		if (placeId != -1 && tupleId == placeId){ // set fetched place to place
			place.setAddr(address);
			initNotification();
		}
		
	}

	/**
	 * The POI lookup found nothing, so the coordinates go to the geocoder, with the tuple id
	 * carried in the altitude field.
	 */
	public void handleFoursquareResult2(int tupleId, String lat, String lng, String acc) {
		Location location = new Location("gps");
		location.setLatitude(Double.parseDouble(lat));
	    location.setLongitude(Double.parseDouble(lng));
	    location.setAccuracy(Float.parseFloat(acc));
	    location.setAltitude((double)tupleId); // use altitude field as a place ID
	    
		GetAddressAsyncTask asyncTask = new GetAddressAsyncTask(this);
		asyncTask.execute(location);
	}
	
	/**
	 * Schedules a start 30 s ahead, releases everything and kills its own process, so onCreate
	 * runs again in a fresh process.
	 */
	private void restartService(){
		if (Build.VERSION.SDK_INT > 19)
		((AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE))
		.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()+1000*30,
			PendingIntent.getService(getApplicationContext(), 3, new Intent(this, SensorListenerService.class), 
					PendingIntent.FLAG_UPDATE_CURRENT));
		else
		((AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE))
		.set(AlarmManager.RTC, System.currentTimeMillis() + 1000*30,
			PendingIntent.getService(getApplicationContext(), 3, new Intent(this, SensorListenerService.class), 
					PendingIntent.FLAG_UPDATE_CURRENT));
		finalizeService();
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	private void restartService2(){
		// Stops and starts the service through the context, so onDestroy and onCreate run within
		// the same process.
		context.stopService(new Intent(context, SensorListenerService.class));
		context.startService(new Intent(context, SensorListenerService.class));
	}
	
	/**
	 * Connects activity recognition only when Google Play services are available; it runs for at
	 * most 33 s before arTurnoff stops it, and results arrive as broadcasts for arReceiver.
	 */
	private void startAR(){
    	/* Activity recognition */
		int resp = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resp == ConnectionResult.SUCCESS) {
        	arclient = new ActivityRecognitionClient(this,this,this);
        	arclient.connect();
	        isARtriggered = true;
			mHandler.postDelayed(arTurnoff, 33000);
	        
	        IntentFilter filter = new IntentFilter();
	        filter.addAction("com.obdenor.fitnessmate2.ACTIVITY_RECOGNITION_DATA");
            if (arReceiver != null)
        		registerReceiver(arReceiver, filter);
        }
	}

	/**
	 * Ends recognition after its 33-second window if nothing stopped it earlier.
	 */
	private final Runnable arTurnoff = new Runnable() {
		@Override
		public void run() {
			if (isARtriggered) stopAR();
		}
	};
	
	private void stopAR(){
		// Any exception while disconnecting or unregistering is swallowed, and isARtriggered is
		// cleared whether or not recognition was running.
		if (isARtriggered){
			try {
		    	if (arclient != null) {
			    	arclient.removeActivityUpdates(pIntent);
					arclient.disconnect();
					arclient = null;
		    	}
		    	if (arReceiver != null) unregisterReceiver(arReceiver);
			}
			catch (Exception e){}
		}
		isARtriggered = false;
	}
	
	@Override
	public void onConnected(Bundle connectionHint) {
		// Once connected, updates are requested every 1000 ms and delivered to
		// ActivityRecognitionService through pIntent, the same intent stopAR removes.
		Intent intent = new Intent( this, ActivityRecognitionService.class );
        pIntent = PendingIntent.getService( this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT );
		arclient.requestActivityUpdates( 1000, pIntent );
	}

	@Override
	public void onDisconnected() {
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
	}


}
