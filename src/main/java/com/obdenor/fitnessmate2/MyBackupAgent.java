package com.obdenor.fitnessmate2;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;

public class MyBackupAgent extends BackupAgentHelper {
	static String PREFS_DISPLAY = "com.obdenor.fitnessmate2_preferences";
	static String PREFS_SCORES = "com.obdenor.fitnessmate2";
    // A key to uniquely identify the set of backup data
    static final String MY_PREFS_BACKUP_KEY = "myprefs";
 
    // Allocate a helper and add it to the backup agent
    @Override
    public void onCreate() {
		// Backs up both preference files under one helper key. The key and the file names must
		// stay the same for restored data to map back.
		SharedPreferencesBackupHelper helper = new SharedPreferencesBackupHelper(this, PREFS_DISPLAY ,PREFS_SCORES);
		addHelper(MY_PREFS_BACKUP_KEY, helper);
    }
}
