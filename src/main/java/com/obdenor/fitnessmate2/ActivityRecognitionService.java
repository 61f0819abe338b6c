package com.obdenor.fitnessmate2;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

/**
 * Receives the activity-recognition updates that SensorListenerService requests and passes the
 * most probable activity on as the global broadcast its arReceiver listens to: String extra
 * "Activity" (never null) and int extra "Confidence" (0 to 100).
 */
public class ActivityRecognitionService extends IntentService {

	public ActivityRecognitionService() {
		super("ActivityRecognitionService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// intents without a recognition result are ignored
		if (ActivityRecognitionResult.hasResult(intent)) {
			ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
			DetectedActivity mostProbableActivity = result.getMostProbableActivity();

			Intent i = new Intent("com.obdenor.fitnessmate2.ACTIVITY_RECOGNITION_DATA");
			i.putExtra("Activity", getNameFromType(mostProbableActivity.getType()));
			i.putExtra("Confidence", mostProbableActivity.getConfidence());
			sendBroadcast(i);
		}
	}

	/**
	 * arReceiver compares these names ignoring case, with the space.
	 */
	private String getNameFromType(int activityType) {
		switch (activityType) {
			case DetectedActivity.IN_VEHICLE:
				return "In Vehicle";
			case DetectedActivity.ON_BICYCLE:
				return "On Bicycle";
			case DetectedActivity.ON_FOOT:
				return "On Foot";
			case DetectedActivity.STILL:
				return "Still";
			case DetectedActivity.TILTING:
				return "Tilting";
			case DetectedActivity.WALKING:
				return "Walking";
			case DetectedActivity.RUNNING:
				return "Running";
		}
		return "Unknown";
	}
}
