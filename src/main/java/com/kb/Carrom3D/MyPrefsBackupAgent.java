/*
 * Registers five shared preference files with the platform backup service, each under its own
 * backup key, so settings, cash values, extra data, network preferences and a saved session are
 * backed up and restored together. The platform calls onCreate when the agent starts, before any
 * backup or restore runs.
 */
package com.kb.Carrom3D;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;

public class MyPrefsBackupAgent extends BackupAgentHelper {

	// Names of the shared preference files that get backed up
	static final String PREFS = "Carrom3DPreferences";
	static final String PREFS_CASH = "Carrom3DCashValues";
	static final String PREFS_EXTRA = "Carrom3DExtra";
	static final String PREFS_NETWORK = "Carrom3DNetworkPrefs";
	static final String PREFS_FB = "facebook-session";

	// A key to uniquely identify the set of backup data
	static final String PREFS_BACKUP_KEY = "pbprefs";
	static final String PREFS_CASH_BACKUP_KEY = "pbprefscash";
	static final String PREFS_EXTRA_BACKUP_KEY = "pbprefsextra";	
	static final String PREFS_NETWORK_BACKUP_KEY = "pbprefsnetwork";		
	static final String PREFS_FB_BACKUP_KEY = "pbprefsfb";		

	/**
	 * Each helper pairs a preference file name with a key, and the key tags that file's data in
	 * the backup set, so a changed key no longer matches data saved under the old one.
	 */
	@Override
	public void onCreate() {
		SharedPreferencesBackupHelper	helper = new SharedPreferencesBackupHelper(this, "Carrom3DPreferences");
		addHelper(PREFS_BACKUP_KEY, helper);
		
		SharedPreferencesBackupHelper	helperCash = new SharedPreferencesBackupHelper(this, "Carrom3DCashValues");
		addHelper(PREFS_CASH_BACKUP_KEY, helperCash);
		
		SharedPreferencesBackupHelper	helperExtra = new SharedPreferencesBackupHelper(this, "Carrom3DExtra");
		addHelper(PREFS_EXTRA_BACKUP_KEY, helperExtra);

		SharedPreferencesBackupHelper	helperNetwork = new SharedPreferencesBackupHelper(this, "Carrom3DNetworkPrefs");
		addHelper(PREFS_NETWORK_BACKUP_KEY, helperNetwork);	
		
		SharedPreferencesBackupHelper	helperFB = new SharedPreferencesBackupHelper(this, "facebook-session");
		addHelper(PREFS_FB_BACKUP_KEY, helperFB);			
	}
}
