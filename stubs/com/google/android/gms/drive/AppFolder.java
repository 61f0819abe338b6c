/*
 * Part of the Drive stand-in used by this app: the app folder as files under
 * getFilesDir()/drive-appfolder. Each Drive file is stored as <id> (its bytes) and
 * <id>.properties (its metadata); bytes being written go to <id>.pending until committed.
 */
package com.google.android.gms.drive;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import com.google.android.gms.common.api.GoogleApiClient;

final class AppFolder {
	private static final String META = ".properties";

	private AppFolder() {
	}

	static File dir(GoogleApiClient client) {
		File dir = new File(client.getContext().getFilesDir(), "drive-appfolder");
		dir.mkdirs();
		return dir;
	}

	static Properties read(File dir, String id) {
		Properties p = new Properties();
		try {
			InputStream in = new FileInputStream(new File(dir, id + META));
			try {
				p.load(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return p;
	}

	/** Applies the changes, stamps the modification time and saves the metadata. */
	static void update(File dir, String id, Properties p, MetadataChangeSet changes) {
		if (changes.title != null)
			p.setProperty("title", changes.title);
		if (changes.mimeType != null)
			p.setProperty("mimeType", changes.mimeType);
		if (changes.starred != null)
			p.setProperty("starred", changes.starred.toString());
		if (changes.lastViewedByMeDate != null)
			p.setProperty("lastViewedByMe", Long.toString(changes.lastViewedByMeDate.getTime()));
		p.setProperty("modified", Long.toString(System.currentTimeMillis()));
		try {
			OutputStream out = new FileOutputStream(new File(dir, id + META));
			try {
				p.store(out, null);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	static List<Metadata> list(File dir) {
		List<Metadata> all = new ArrayList<Metadata>();
		String[] names = dir.list();
		if (names != null)
			for (String name : names)
				if (name.endsWith(META)) {
					String id = name.substring(0, name.length() - META.length());
					Properties p = read(dir, id);
					all.add(new Metadata(new DriveId(id), p.getProperty("title"), p.getProperty("mimeType"),
							new Date(Long.parseLong(p.getProperty("modified", "0")))));
				}
		return all;
	}
}
