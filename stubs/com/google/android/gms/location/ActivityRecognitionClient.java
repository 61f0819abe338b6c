/*
 * Stand-in for the Play services activity recognition client used by this app. It is a device
 * service: connect() reports onConnected on the main thread (unless disconnect() comes first), and
 * requestActivityUpdates keeps the PendingIntent that results would be sent to. It does not invent
 * activities, so nothing is sent unless a detector delivers an ActivityRecognitionResult there.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

public class ActivityRecognitionClient {
	private final GooglePlayServicesClient.ConnectionCallbacks callbacks;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable connected = new Runnable() {
		@Override
		public void run() {
			callbacks.onConnected(null);
		}
	};
	private PendingIntent callbackIntent;

	public ActivityRecognitionClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
			GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
		// The context and failure listener are ignored, so connecting never fails here. The Play
		// services client calls that listener when it cannot connect.
		this.callbacks = callbacks;
	}

	public void connect() {
		handler.post(connected);
	}

	public void disconnect() {
		handler.removeCallbacks(connected);
		callbackIntent = null;
	}

	public void requestActivityUpdates(long detectionIntervalMillis, PendingIntent callbackIntent) {
		this.callbackIntent = callbackIntent;
	}

	public void removeActivityUpdates(PendingIntent callbackIntent) {
		if (callbackIntent == this.callbackIntent)
			this.callbackIntent = null;
	}
}
