/*
 * Stand-in for a Play services access scope used by this app (Drive.SCOPE_APPFOLDER): it only
 * names the scope that a GoogleApiClient is built with.
 */
package com.google.android.gms.common.api;

public final class Scope {
	private final String uri;

	public Scope(String uri) {
		this.uri = uri;
	}

	@Override
	public String toString() {
		return uri;
	}
}
