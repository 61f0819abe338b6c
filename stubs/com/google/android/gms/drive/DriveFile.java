/*
 * Stand-in for the Play services Drive file used by this app: a file of the app folder store,
 * opened for reading or writing.
 */
package com.google.android.gms.drive;

import java.io.File;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

public final class DriveFile {
	public static final int MODE_READ_ONLY = 1;
	public static final int MODE_WRITE_ONLY = 2;

	/** Download progress; the app passes none, and the bytes here are local. */
	public interface DownloadProgressListener {
	}

	private final DriveId driveId;

	DriveFile(DriveId driveId) {
		this.driveId = driveId;
	}

	public DriveId getDriveId() {
		return driveId;
	}

	/**
	 * The contents read the stored bytes and write a replacement that commit() puts in place, so
	 * either mode gets the same object.
	 */
	public PendingResult<DriveApi.DriveContentsResult> open(GoogleApiClient client, int mode,
			DownloadProgressListener listener) {
		// The mode and listener are ignored here. In Play services, read-only contents refuse an
		// output stream and write-only contents refuse an input stream.
		DriveContents contents = new DriveContents(driveId, new File(AppFolder.dir(client), driveId.resourceId));
		return new PendingResult<DriveApi.DriveContentsResult>(new DriveApi.DriveContentsResult(contents));
	}
}
