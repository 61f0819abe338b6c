/*
 * Stand-in for a Play services Drive query condition used by this app (made by Filters).
 */
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

public abstract class Filter {
	Filter() {
	}

	abstract boolean matches(Metadata metadata);
}
