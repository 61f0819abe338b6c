/*
 * Stand-in for the Play services Drive file contents used by this app: reads come from the
 * stored bytes, writes go to a pending file that commit() puts in place of them and discard()
 * drops.
 */
package com.google.android.gms.drive;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class DriveContents {
	/** null for new contents that no file holds yet */
	private final DriveId driveId;
	private final File content;
	final File pending;

	DriveContents(DriveId driveId, File content) {
		this.driveId = driveId;
		this.content = content;
		this.pending = new File(content.getPath() + ".pending");
	}

	/** The stored bytes, or null when there are none. */
	public InputStream getInputStream() {
		try {
			return new FileInputStream(content);
		} catch (FileNotFoundException e) {
			return null;
		}
	}

	/** Replaces the contents once committed; null when the pending file cannot be made. */
	public OutputStream getOutputStream() {
		try {
			return new FileOutputStream(pending);
		} catch (FileNotFoundException e) {
			return null;
		}
	}

	/**
	 * Contents stay usable after commit and discard here, while Play services closes them, and any
	 * later use throws IllegalStateException.
	 */
	public PendingResult<Status> commit(GoogleApiClient client, MetadataChangeSet changes) {
		boolean ok = !pending.exists() || pending.renameTo(content);
		File dir = content.getParentFile();
		AppFolder.update(dir, driveId.resourceId, AppFolder.read(dir, driveId.resourceId), changes);
		return new PendingResult<Status>(new Status(ok ? 0 : 1));
	}

	public void discard(GoogleApiClient client) {
		pending.delete();
	}
}
