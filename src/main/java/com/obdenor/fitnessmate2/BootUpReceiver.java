package com.obdenor.fitnessmate2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver that launches the "SensorListenerService".
 */
public class BootUpReceiver extends BroadcastReceiver {

	/**
	 * The intent's action is never checked, so every broadcast delivered to this receiver starts
	 * the service.
	 */
	@Override
	public void onReceive(Context context, Intent intent){
	    // start the sensor listener service
		context.startService(new Intent(context, SensorListenerService.class));
	}
}
