/*
 * Stand-in for a Play services Drive metadata field that a query can sort by (see SortableField).
 */
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

public abstract class SortableMetadataField<T extends Comparable<T>> {
	SortableMetadataField() {
	}

	abstract T valueOf(Metadata metadata);

	int compare(Metadata a, Metadata b) {
		return valueOf(a).compareTo(valueOf(b));
	}
}
