/*
 * Stand-in for the Play services Drive query used by this app: conditions that must all hold and
 * an optional sort order. select() applies it to the files of a folder.
 */
package com.google.android.gms.drive.query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.google.android.gms.drive.Metadata;

public final class Query {
	private final ArrayList<Filter> filters;
	private final SortOrder sortOrder;

	private Query(Builder b) {
		filters = new ArrayList<Filter>(b.filters);
		sortOrder = b.sortOrder;
	}

	/** The items that match every condition, sorted by the sort order if there is one. */
	public List<Metadata> select(List<Metadata> items) {
		List<Metadata> result = new ArrayList<Metadata>();
		for (Metadata m : items) {
			boolean match = true;
			for (Filter f : filters)
				match &= f.matches(m);
			if (match)
				result.add(m);
		}
		if (sortOrder != null)
			Collections.sort(result, sortOrder);
		return result;
	}

	public static final class Builder {
		private final ArrayList<Filter> filters = new ArrayList<Filter>();
		private SortOrder sortOrder;

		public Builder() {
		}

		public Builder addFilter(Filter filter) {
			filters.add(filter);
			return this;
		}

		public Builder setSortOrder(SortOrder sortOrder) {
			this.sortOrder = sortOrder;
			return this;
		}

		public Query build() {
			return new Query(this);
		}
	}
}
