/*
 * Stand-in for the Play services Drive file id used by this app: the name of a file in the
 * app folder store.
 */
package com.google.android.gms.drive;

public final class DriveId {
	final String resourceId;

	DriveId(String resourceId) {
		this.resourceId = resourceId;
	}
}
