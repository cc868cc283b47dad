/*
 * Reads the history log stored in the default SharedPreferences to decide whether this
 * installation first ran an old version code. The log is split on '|' into entries, and the
 * version is the text after ';' in an entry. isLegacy looks only at the first entry. isLegacyUser
 * first finds the entry that contains the saved username. Whenever the log, username or version is
 * missing, the helpers return -1, which counts as not legacy.
 */
package com.dorsanix.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dorsanix.logging.Logger;

/*
 * A legacy user is one whose first recorded app version code
 * (taken from the saved history log) is positive and lower than
 * APP_CODE_FOR_VERSION_2.
 */

public class LegacyUserChecker {	
	
	private static final int APP_CODE_FOR_VERSION_2 = 9;
	/**
	 * Both helpers reassign this field on every call, so it only ever holds the default
	 * preferences of the most recent context.
	 */
	private static SharedPreferences _settings; 
	
	public static boolean isLegacyUser(Context cx){
		int firstUserAppVersion = getUserFirstAppVersion(cx);
		return (firstUserAppVersion > 0 && firstUserAppVersion < APP_CODE_FOR_VERSION_2);
	}
	
	
	public static boolean isLegacy(Context cx){
		int firstAppVersion = getFirstAppVersion(cx);
		Logger.add("LegacyUserChecker.isLegacy -> firstAppVersion: " + firstAppVersion);
		return (firstAppVersion > 0 && firstAppVersion < APP_CODE_FOR_VERSION_2);
	}
	
	private static int getUserFirstAppVersion(Context cx){
		int userFirstAppVersion = -1;
		_settings = PreferenceManager.getDefaultSharedPreferences(cx);
		// SettingsKeys.USERNAME is filled only by SettingsKeys.giveMeContext, so that call must
		// come before this lookup.
		String savedUsername = _settings.getString(SettingsKeys.USERNAME, "");
		savedUsername = savedUsername.trim(); 
		
		// If username is not present in cache
		if(Utils.isNullOrEmpty(savedUsername)){
			return userFirstAppVersion;
		}
		if(_settings.contains(SettingsKeys.HISTORYLOG)){
			String hLog = _settings.getString(SettingsKeys.HISTORYLOG, "");
			// If hLog is empty
			if(Utils.isNullOrEmpty(hLog)){
				return userFirstAppVersion;				
			}
			// If hLog doesn't contain your username, you're a NEW user!
			if(!hLog.contains(savedUsername)){
				return userFirstAppVersion;
			}
			// Takes the first '|' entry that contains the username and keeps everything from its
			// first ';' onward with all ';' removed, so "bob;5" gives "5". An entry without ';'
			// makes substring(-1) throw out of this method.
			String[] parts = hLog.split("\\|");
			String firstUserVersion = "";
			for(String part : parts){
				if(part.contains(savedUsername)){
					firstUserVersion = part.substring(part.indexOf(";")).replace(";", "");
					break;
				}
			}
			if(!Utils.isNullOrEmpty(firstUserVersion)){
				try{
					// A non-numeric version leaves the result at -1.
					userFirstAppVersion = Integer.parseInt(firstUserVersion);
				}catch(Exception e){}
			}else{
				return userFirstAppVersion;
			}
		}
		return userFirstAppVersion;
	}
	
	private static int getFirstAppVersion(Context cx){
		int firstAppVersion = -1;
		_settings = PreferenceManager.getDefaultSharedPreferences(cx);
		if(_settings.contains(SettingsKeys.HISTORYLOG)){
			String hLog = _settings.getString(SettingsKeys.HISTORYLOG, "");
			Logger.add("LegacyUserChecker. Saved historyLog is: " + hLog);
			if(!Utils.isNullOrEmpty(hLog)){
				String[] parts = hLog.split("\\|");
				// Only the first entry counts. For "alice;7|bob;12", details is [alice, 7] and the
				// result is 7, which is legacy because 0 < 7 < 9.
				String part = parts[0];
				try{
					String[] details = part.split(";");
					String firstVersion = details[1];
					if(!Utils.isNullOrEmpty(firstVersion)){
						firstAppVersion = Integer.parseInt(firstVersion);
					}
				} catch (Exception ex) {
					Logger.add("LegacyUserChecker. Exception: " + ex.getMessage());
				}
			}
		}else{
			Logger.add("LegacyUserChecker. _settings does not contain historyLog (could be first time install before first login)");
		}			
		return firstAppVersion;
	}
}
