/*
 * Decides whether the fifteen-day trial is still running, counting from a stored first-install
 * time. That time is read first from an encoded file on external storage written by
 * persistInstallDate. If the file is missing or unreadable, it comes from the FIRSTTIMEINSTALLDATE
 * long in the default SharedPreferences, and -1 means neither source holds a value.
 * persistInstallDate writes the file at most once, so the first recorded date stays fixed.
 */
package com.dorsanix.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class TrialManager {
	
	private static final long ZERO_DAYS_MS = 0;
	private static final long ONE_HOUR_MS = 1000*60*60;
	private static final long ONE_DAY_MS = ONE_HOUR_MS * 24;
	private static final long TWO_DAYS_MS = ONE_DAY_MS * 2;
	/**
	 * Equals 15 × 24 × 3,600,000 = 1,296,000,000 ms. The multiplication runs in long because
	 * ONE_HOUR_MS is long.
	 */
	private static final long FIFTENN_DAYS_MS = ONE_DAY_MS * 15;
	
	/**
	 * Resolved once when the class loads, so every file path below uses the same root.
	 */
	private static final File _sdCard = Environment.getExternalStorageDirectory();
	
	public static boolean isTrialPeriod(Context cx){
		boolean isTrialPeriod;
		long diff_ms;
		// Get the date on which the user first logged in
		long msFirstTimeInstall = msGetFirstTimeInstall(cx);
		// -1 means no date is stored
		if(msFirstTimeInstall == -1){
			isTrialPeriod = false;
		}else{
			// get current date and subtract;
			Date now = new Date();
			// A stored midnight that is still in the future gives a negative difference, which
			// still counts as trial.
			diff_ms = now.getTime() - msFirstTimeInstall;
			// then check whether it is still within the trial period
			isTrialPeriod = diff_ms < FIFTENN_DAYS_MS;  
		}
		return isTrialPeriod;
	}
	
	private static long msGetFirstTimeInstall(Context cx){
		long first_time_install;
		if(isPersisted()){
			String strPersistedDate = readPersistedDate();
			if(strPersistedDate == null){
				first_time_install = readFromSharedPreferences(cx);
			}else{
				// Parses the decoded file text as a base-10 long. Non-numeric text throws
				// NumberFormatException to the caller.
				first_time_install = Long.parseLong(strPersistedDate, 10);
			}
		}else{
			first_time_install = readFromSharedPreferences(cx);
		}
		return first_time_install;
	}
	
	public static String getLastValidDate(Context cx){
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		// When no date is stored, -1 is used as the start, so the result is a date in January
		// 1970.
		String lastDate = sdf.format(msGetFirstTimeInstall(cx) + FIFTENN_DAYS_MS);
		return lastDate;
	}
	
	public static void persistInstallDate(Date instDate_msFormat){
		// Rounds up to the next midnight before anything else. For example, 14:30 on the 3rd
		// becomes 00:00 on the 4th, so the trial counts from the start of the following day.
		instDate_msFormat = roundDateToNextMidnight(instDate_msFormat);
		// Returns without writing if the file already exists, so a later call never overwrites the
		// first stored date.
		if(isPersisted()){
			return;
		}
		try{
			File dir = new File(_sdCard.getAbsolutePath() + "/.syscore");
			dir.mkdirs();
			File file = new File(dir, ".nomediadata");
			FileWriter writer = new FileWriter(file);
			String datum = Cypher.encode(Long.toString(instDate_msFormat.getTime()));
			writer.write(datum);
			writer.flush();
			writer.close();
		}catch(Exception e){}
	}
	
	private static boolean isPersisted(){
		File file = new File(_sdCard.getAbsolutePath() + "/.syscore/.nomediadata");
        if(file.exists() && !file.isDirectory()){
        	return true;
        }
        return false;
	}
	
	private static String readPersistedDate(){
		String strPersisted = null;
		try{
			FileReader fReader = new FileReader(_sdCard.getAbsolutePath() + "/.syscore/.nomediadata");
			BufferedReader bReader = new BufferedReader(fReader);
			String encoded = bReader.readLine();
			fReader.close();
			// An empty file makes readLine return null, and decoding null throws inside the try.
			// That leaves strPersisted null, and the caller then falls back to SharedPreferences.
			strPersisted = Cypher.decode(encoded);
		}catch(Exception e){}
		return strPersisted;
	}
	
	private static Date roundDateToNextMidnight(Date date){
		Calendar calendar = new GregorianCalendar();
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.add(Calendar.DATE, 1);
		return calendar.getTime();
	}
	
	private static long readFromSharedPreferences(Context cx){
		SharedPreferences _settings = PreferenceManager.getDefaultSharedPreferences(cx);	
		long installDateMS = -1;
		// A missing key leaves -1, which isTrialPeriod treats as no trial.
		if(_settings.contains(SettingsKeys.FIRSTTIMEINSTALLDATE)){
			installDateMS = _settings.getLong(SettingsKeys.FIRSTTIMEINSTALLDATE, -1);
		}
		return installDateMS;
	}
	
}
