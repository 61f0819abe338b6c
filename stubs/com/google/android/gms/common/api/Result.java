/*
 * Stand-in for the Play services result type used by this app: every result carries a Status.
 */
package com.google.android.gms.common.api;

public interface Result {
	Status getStatus();
}
