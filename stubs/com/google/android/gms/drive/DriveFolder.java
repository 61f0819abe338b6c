/*
 * Stand-in for the Play services Drive folder used by this app: the app folder store, where files
 * are created and searched.
 */
package com.google.android.gms.drive;

import java.io.File;
import java.io.IOException;
import java.util.Properties;
import java.util.UUID;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.query.Query;

public final class DriveFolder {

	public static final class DriveFileResult implements Result {
		private final DriveFile driveFile;

		DriveFileResult(DriveFile driveFile) {
			this.driveFile = driveFile;
		}

		public DriveFile getDriveFile() {
			return driveFile;
		}

		@Override
		public Status getStatus() {
			// The status is always success here, while the Play services result reports a failed
			// create.
			return new Status(0);
		}
	}

	DriveFolder() {
	}

	/** A new file holding the bytes written to contents (none if nothing was written). */
	public PendingResult<DriveFileResult> createFile(GoogleApiClient client, MetadataChangeSet changes,
			DriveContents contents) {
		File dir = AppFolder.dir(client);
		String id = UUID.randomUUID().toString();
		File content = new File(dir, id);
		try {
			if (!contents.pending.renameTo(content))
				content.createNewFile();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		AppFolder.update(dir, id, new Properties(), changes);
		return new PendingResult<DriveFileResult>(new DriveFileResult(new DriveFile(new DriveId(id))));
	}

	public PendingResult<DriveApi.MetadataBufferResult> queryChildren(GoogleApiClient client, Query query) {
		MetadataBuffer buffer = new MetadataBuffer(query.select(AppFolder.list(AppFolder.dir(client))));
		return new PendingResult<DriveApi.MetadataBufferResult>(new DriveApi.MetadataBufferResult(buffer));
	}
}
