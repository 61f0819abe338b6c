/*
 * Stand-in for the Play services pending result used by this app. The stand-in services here work
 * on this device's files, so the work is done when the call is made and await() hands back its
 * result.
 */
package com.google.android.gms.common.api;

public class PendingResult<R extends Result> {
	private final R result;

	public PendingResult(R result) {
		this.result = result;
	}

	public R await() {
		// This stub never blocks, unlike Play services' await.
		return result;
	}
}
