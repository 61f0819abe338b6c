/*
 * Stand-in for the Play services Drive fields that this app's queries test.
 */
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

public final class SearchableField {
	public static final SearchableMetadataField<String> TITLE = new SearchableMetadataField<String>() {
		@Override
		String valueOf(Metadata metadata) {
			return metadata.getTitle();
		}
	};

	public static final SearchableMetadataField<String> MIME_TYPE = new SearchableMetadataField<String>() {
		@Override
		String valueOf(Metadata metadata) {
			return metadata.getMimeType();
		}
	};

	private SearchableField() {
	}
}
