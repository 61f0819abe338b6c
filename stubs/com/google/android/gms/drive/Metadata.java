/*
 * Stand-in for the Play services Drive metadata used by this app: the id, title, MIME type and
 * modification time of a file in the app folder.
 */
package com.google.android.gms.drive;

import java.util.Date;

public final class Metadata {
	private final DriveId driveId;
	private final String title;
	private final String mimeType;
	private final Date modifiedDate;

	Metadata(DriveId driveId, String title, String mimeType, Date modifiedDate) {
		this.driveId = driveId;
		this.title = title;
		this.mimeType = mimeType;
		this.modifiedDate = modifiedDate;
	}

	public DriveId getDriveId() {
		return driveId;
	}

	public String getTitle() {
		return title;
	}

	public String getMimeType() {
		return mimeType;
	}

	public Date getModifiedDate() {
		return modifiedDate;
	}
}
