/*
 * Stand-in for the Play services availability helper used by this app. The stand-ins under
 * com.google.android.gms are compiled into the app, so they are always available.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {

	private GooglePlayServicesUtil() {
	}

	public static int isGooglePlayServicesAvailable(Context context) {
		// This stub always returns SUCCESS, unlike Play services, which reports a missing or
		// outdated install.
		return ConnectionResult.SUCCESS;
	}

	/** A plain dialog that states the error code; there is nothing to repair, so requestCode is unused. */
	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		return new AlertDialog.Builder(activity)
				.setMessage("Play services error " + errorCode)
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
