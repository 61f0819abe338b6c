/*
 * Stand-in for the Play services Drive metadata changes used by this app: the title, MIME type,
 * starred flag and last-viewed date to set on a file (null leaves a value as it is).
 */
package com.google.android.gms.drive;

import java.util.Date;

public final class MetadataChangeSet {
	final String title;
	final String mimeType;
	final Boolean starred;
	final Date lastViewedByMeDate;

	private MetadataChangeSet(Builder b) {
		title = b.title;
		mimeType = b.mimeType;
		starred = b.starred;
		lastViewedByMeDate = b.lastViewedByMeDate;
	}

	public static final class Builder {
		private String title;
		private String mimeType;
		private Boolean starred;
		private Date lastViewedByMeDate;

		public Builder() {
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setMimeType(String mimeType) {
			this.mimeType = mimeType;
			return this;
		}

		public Builder setStarred(boolean starred) {
			this.starred = starred;
			return this;
		}

		public Builder setLastViewedByMeDate(Date date) {
			this.lastViewedByMeDate = date;
			return this;
		}

		public MetadataChangeSet build() {
			return new MetadataChangeSet(this);
		}
	}
}
