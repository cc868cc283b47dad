/*
 * Collects preference key names. Some are fixed constants, and three are read from string
 * resources. The resource-backed fields stay empty strings until giveMeContext runs, so it must be
 * called before any of them is used.
 */
package com.dorsanix.utils;

import android.content.Context;

import com.dorsanix.diecisms.R;

public class SettingsKeys {
		

	/**
	 * Needs a context (only once) to read the xml keys for further use.
	 * IMPORTANT -> Must call giveMeContext before using any key value	 
	 */

	// Private vars
	private static Context _cx = null;
	// Context dependent keys
	public static String USERNAME = "";
	public static String PASSWORD = "";
	public static String FIRSTTIMEINSTALLDATE = "";
	
	
	// Hardcoded keys
	public static final String HISTORYLOG = "historyLog";
	public static final String INFODIALOGSHOWNEXTTIME = "showNextTime";
	public static final String FIRST_TIME_WELCOME = "first_time_welcome";
	public static final String TRIALDIALOGSTART = "trial_dialog_start";
	public static final String TRIALDIALOGEND = "trial_dialog_end";
	
	public SettingsKeys(){}
	
	/**
	 * Keeps the context in a static field and resolves the resource-backed keys immediately.
	 * Calling it again re-reads the keys through the new context.
	 */
	public static void giveMeContext(Context cx){
		_cx = cx;
		initContextDependentKeys();
	}
	
	private static void initContextDependentKeys(){
		USERNAME = _cx.getString(R.string.credentials_username_key);
		PASSWORD = _cx.getString(R.string.credentials_password_key);
		FIRSTTIMEINSTALLDATE = _cx.getString(R.string.prefs_first_install_date);
		
	}
	

}
