/*
 * Stand-in for the Play services activity recognition result used by this app: the most probable
 * activity, carried in an Intent as two int extras. writeTo puts a result into an Intent, as a
 * detector would; hasResult and extractResult read it back.
 */
package com.google.android.gms.location;

import android.content.Intent;

public class ActivityRecognitionResult {
	private static final String EXTRA_TYPE = "com.google.android.gms.location.EXTRA_ACTIVITY_TYPE";
	private static final String EXTRA_CONFIDENCE = "com.google.android.gms.location.EXTRA_ACTIVITY_CONFIDENCE";

	/**
	 * Only the most probable activity is kept here, while the Play services result also holds the
	 * full list of probable activities and the detection times.
	 */
	private final DetectedActivity mostProbableActivity;

	public ActivityRecognitionResult(DetectedActivity mostProbableActivity) {
		this.mostProbableActivity = mostProbableActivity;
	}

	public static boolean hasResult(Intent intent) {
		return intent != null && intent.hasExtra(EXTRA_TYPE);
	}

	/** The result in the intent, or null when it holds none. */
	public static ActivityRecognitionResult extractResult(Intent intent) {
		if (!hasResult(intent))
			return null;
		return new ActivityRecognitionResult(new DetectedActivity(
				intent.getIntExtra(EXTRA_TYPE, DetectedActivity.UNKNOWN), intent.getIntExtra(EXTRA_CONFIDENCE, 0)));
	}

	public DetectedActivity getMostProbableActivity() {
		return mostProbableActivity;
	}

	public void writeTo(Intent intent) {
		intent.putExtra(EXTRA_TYPE, mostProbableActivity.getType());
		intent.putExtra(EXTRA_CONFIDENCE, mostProbableActivity.getConfidence());
	}
}
