/*
 * Stand-in for the Play services Drive entry point used by this app. The Drive stand-in keeps the
 * app folder in this app's own files (getFilesDir()/drive-appfolder); there is no cloud copy.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

public final class Drive {
	public static final Api API = new Api("drive");
	public static final Scope SCOPE_APPFOLDER = new Scope("drive.appfolder");
	public static final DriveApi DriveApi = new DriveApi();

	private Drive() {
	}
}
