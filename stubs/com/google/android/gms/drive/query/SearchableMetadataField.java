/*
 * Stand-in for a Play services Drive metadata field that a query can test (see SearchableField).
 */
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

public abstract class SearchableMetadataField<T> {
	SearchableMetadataField() {
	}

	abstract T valueOf(Metadata metadata);
}
