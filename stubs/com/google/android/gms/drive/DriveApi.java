/*
 * Stand-in for the Play services Drive API used by this app, over the app folder store in this
 * app's own files (see AppFolder).
 */
package com.google.android.gms.drive;

import java.io.File;
import java.util.UUID;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public final class DriveApi {

	public static final class DriveContentsResult implements Result {
		private final DriveContents driveContents;

		DriveContentsResult(DriveContents driveContents) {
			this.driveContents = driveContents;
		}

		public DriveContents getDriveContents() {
			return driveContents;
		}

		@Override
		public Status getStatus() {
			// The status is always success here, while a Play services result carries the real
			// status of the call, which can be a failure.
			return new Status(0);
		}
	}

	public static final class MetadataBufferResult implements Result {
		private final MetadataBuffer metadataBuffer;

		MetadataBufferResult(MetadataBuffer metadataBuffer) {
			this.metadataBuffer = metadataBuffer;
		}

		public MetadataBuffer getMetadataBuffer() {
			return metadataBuffer;
		}

		@Override
		public Status getStatus() {
			return new Status(0);
		}
	}

	DriveApi() {
	}

	/** The store is local, so it is always in sync. */
	public PendingResult<Status> requestSync(GoogleApiClient client) {
		return new PendingResult<Status>(new Status(0));
	}

	public DriveFile getFile(GoogleApiClient client, DriveId id) {
		return new DriveFile(id);
	}

	/** Contents that no file holds yet; createFile gives them one. */
	public PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient client) {
		DriveContents contents = new DriveContents(null, new File(AppFolder.dir(client), "new-" + UUID.randomUUID()));
		return new PendingResult<DriveContentsResult>(new DriveContentsResult(contents));
	}

	public DriveFolder getAppFolder(GoogleApiClient client) {
		return new DriveFolder();
	}
}
