/*
 * Starts SensorListenerService whenever this receiver gets a broadcast, whatever the intent's
 * action.
 */
package com.obdenor.fitnessmate2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AppUpdatedReceiver extends BroadcastReceiver {

    @Override
	public void onReceive(Context context, Intent intent){
        context.startService(new Intent(context, SensorListenerService.class));
    }
}
