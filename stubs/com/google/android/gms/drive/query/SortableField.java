/*
 * Stand-in for the Play services Drive fields that this app's queries sort by.
 */
package com.google.android.gms.drive.query;

import java.util.Date;

import com.google.android.gms.drive.Metadata;

public final class SortableField {
	public static final SortableMetadataField<Date> MODIFIED_DATE = new SortableMetadataField<Date>() {
		@Override
		Date valueOf(Metadata metadata) {
			return metadata.getModifiedDate();
		}
	};

	private SortableField() {
	}
}
