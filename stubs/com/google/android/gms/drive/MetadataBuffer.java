/*
 * Stand-in for the Play services Drive query result list used by this app.
 */
package com.google.android.gms.drive;

import java.util.ArrayList;
import java.util.List;

public final class MetadataBuffer {
	private final List<Metadata> items;

	MetadataBuffer(List<Metadata> items) {
		this.items = new ArrayList<Metadata>(items);
	}

	public int getCount() {
		return items.size();
	}

	public Metadata get(int index) {
		return items.get(index);
	}

	public void close() {
		items.clear();
	}
}
