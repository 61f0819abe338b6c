/*
 * Stand-in for the Play services Drive query sort order used by this app: fields to sort by, in
 * order of precedence.
 */
package com.google.android.gms.drive.query;

import java.util.ArrayList;
import java.util.Comparator;

import com.google.android.gms.drive.Metadata;

/**
 * Orders metadata field by field, the first unequal field deciding, always descending, since this
 * builder lacks the addSortAscending that Play services offers.
 */
public final class SortOrder implements Comparator<Metadata> {
	private final ArrayList<SortableMetadataField<?>> fields;
	private final ArrayList<Boolean> descending;

	private SortOrder(Builder b) {
		fields = new ArrayList<SortableMetadataField<?>>(b.fields);
		descending = new ArrayList<Boolean>(b.descending);
	}

	@Override
	public int compare(Metadata a, Metadata b) {
		for (int i = 0; i < fields.size(); i++) {
			int c = fields.get(i).compare(a, b);
			if (c != 0)
				return descending.get(i) ? -c : c;
		}
		return 0;
	}

	public static final class Builder {
		private final ArrayList<SortableMetadataField<?>> fields = new ArrayList<SortableMetadataField<?>>();
		private final ArrayList<Boolean> descending = new ArrayList<Boolean>();

		public Builder() {
		}

		public Builder addSortDescending(SortableMetadataField<?> field) {
			fields.add(field);
			descending.add(true);
			return this;
		}

		public SortOrder build() {
			return new SortOrder(this);
		}
	}
}
