/*
 * Groups phone-number checks that strip a +39 or 0039 prefix, message encoding into a
 * length-bounded string, and user-rights decisions. The rights decisions combine PackageChecker,
 * LegacyUserChecker and TrialManager. getUserTypeId applies the priority pro, then legacy, then
 * trial, then new.
 */
package com.dorsanix.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import com.dorsanix.logging.Logger;

public class Utils {
	
	// Maximum length of an encoded message
	private static final int _maxLength = 360;
	
	// which user to show?
	public static final int USER_TRIAL = 0;
	public static final int USER_NEW = 1;
	public static final int USER_LEGACY = 2;
	public static final int USER_PRO = 3;
	
	public static boolean isNullOrEmpty(String s){
		return (s == null || s.equals("") || s.length() == 0);
	}
	
	public static boolean numberIsValid(String num) {
		num = washPhoneNumber(num);
		// After washing, "+39 347-123 4567" becomes "3471234567", which passes because it starts
		// with 3 and has 10 digits.
		return !Utils.isNullOrEmpty(num) && num.startsWith("3") && num.length() >= 9 && num.length() <= 10;
	}
	
	public static String washPhoneNumber(String num){
		num = num.replace("-", "");
		num = num.replace(" ", "");
		num = num.replace("(", "");
		// "+39" is removed wherever it appears in the string, while "0039" is stripped only as a
		// leading prefix.
		num = num.replace("+39", "");
		num = num.replace(")", "");
		if(num.startsWith("0039")){
			num = num.substring(4);
		}
		return num;
	}
	
	//
	/////////////////////////////
	///// Encode message 
	/////////////////////////////
	//  
	
	/**
	 * Replaces newlines with spaces, writes every non-ASCII character
	 * as the decimal values of its UTF-8 bytes and truncates the text.
	 */
	
	public static String removeNewLines(String s){
		return s.replace("\r\n", " ").replace("\r", " ").replace("\n", " ");
	}
	
	public static String encodeMessage(String s){
			// First remove newLines
			char[] chrMessage = s.replace("\r\n", " ").replace("\r", " ").replace("\n", " ").toCharArray();
			String encodedMessage = "";
			for (int i = 0; i < chrMessage.length; i++) {
				char c = chrMessage[i];
				// Copies chars below 0x80 unchanged. Other chars append int values, which
				// concatenation prints in decimal. For example, 'è' (0xE8) appends 195 and then
				// 168.
				if(c < 0x080) {
					encodedMessage += c;
				}else if((c > 0x07f) && (c < 0x0800)) {
				    encodedMessage += ((c >> 6) | 192);
				    encodedMessage += ((c & 63) | 128);
				}else{
				    // Chars from 0x800 upward, including each half of a surrogate pair, take the
				    // three-byte form.
				    encodedMessage += ((c >> 12) | 224);
				    encodedMessage += (((c >> 6) & 63) | 128);
				    encodedMessage += ((c & 63) | 128);
				}
			}
			if(encodedMessage.length() > _maxLength){
				// Keeps the first 359 characters (_maxLength - 1), counted on the encoded text, so
				// the digits of one byte value can be cut off.
				encodedMessage = encodedMessage.substring(0, _maxLength-1);
			}
		return encodedMessage;
	}
	
	//
	/////////////////////////////
	///// Check if user has proper rights 
	/////////////////////////////
	//	
	
	public static boolean userIsPro(PackageManager pm, Context cx){
		// A user counts as pro by owning the signed donation key or by having first installed a
		// version code below 9.
		return PackageChecker.checkForDonationKey(pm) || LegacyUserChecker.isLegacy(cx);
	}
	
	public static boolean userDeservesAds(PackageManager pm, Context cx){
		// Depends only on the donation key, so a legacy user without the key still gets ads.
		return !PackageChecker.checkForDonationKey(pm);
	}
	
	public static boolean userisONLYLegacy(PackageManager pm, Context cx){
		return LegacyUserChecker.isLegacy(cx) &&
			   !PackageChecker.checkForDonationKey(pm);
	}
	
	public static boolean userHasBOUGHTProKey(PackageManager pm, Context cx){
		return PackageChecker.checkForDonationKey(pm);
	}
	
	public static int getUserTypeId(PackageManager pm, Context cx, String sender){
		int userTypeId;
		// Checks run in priority order. A key owner is always USER_PRO even if also legacy or in
		// trial, and USER_NEW is returned only when nothing else applies.
		if(PackageChecker.checkForDonationKey(pm)){
			Logger.add(sender + " userTypeId: USER_PRO");
			userTypeId = USER_PRO;
		}else if(LegacyUserChecker.isLegacy(cx)){
			Logger.add(sender + " userTypeId: USER_LEGACY");
			userTypeId = USER_LEGACY;
		}else if(TrialManager.isTrialPeriod(cx)){
			Logger.add(sender + " userTypeId: USER_TRIAL");
			userTypeId = USER_TRIAL;
		}else{
			Logger.add(sender + " userTypeId: USER_NEW");
			userTypeId = USER_NEW;
		}
		return userTypeId;
	}
	
}
