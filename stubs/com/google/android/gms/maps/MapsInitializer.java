/*
 * Stand-in for the Play services maps initializer used by this app. The map stand-in draws with
 * plain Canvas calls and needs no setup, so it is always ready.
 */
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public final class MapsInitializer {

	private MapsInitializer() {
	}

	public static int initialize(Context context) {
		return ConnectionResult.SUCCESS;
	}
}
