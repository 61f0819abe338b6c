/*
 * Stand-in for the Play services Drive query conditions used by this app: equality on a field,
 * and all of several conditions.
 */
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

public final class Filters {

	private Filters() {
	}

	public static <T> Filter eq(final SearchableMetadataField<T> field, final T value) {
		return new Filter() {
			@Override
			boolean matches(Metadata metadata) {
				return value.equals(field.valueOf(metadata));
			}
		};
	}

	public static Filter and(final Filter filter, final Filter... additionalFilters) {
		return new Filter() {
			@Override
			boolean matches(Metadata metadata) {
				if (!filter.matches(metadata))
					return false;
				for (Filter f : additionalFilters)
					if (!f.matches(metadata))
						return false;
				return true;
			}
		};
	}
}
