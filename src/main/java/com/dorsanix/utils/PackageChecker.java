/*
 * Reports whether the donation key package is installed and signed with the same certificate as
 * this app. A missing package yields false through NameNotFoundException. A package that is
 * present but has a different signature also yields false.
 */
package com.dorsanix.utils;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Process;

public class PackageChecker {

	public static boolean checkForDonationKey(PackageManager pm){
		final String SIXSMS_DONATION_PACK = "com.dorsanix.diecismsdonationkey";
		boolean packageExists;
		try {
		    PackageInfo info = pm.getPackageInfo(SIXSMS_DONATION_PACK, PackageManager.GET_ACTIVITIES);
		    packageExists = info.applicationInfo != null &&
		    		pm.checkSignatures(Process.myUid(), info.applicationInfo.uid) == PackageManager.SIGNATURE_MATCH;
		} catch (PackageManager.NameNotFoundException e) {
			packageExists = false;
	   	}
		return packageExists;
	}
	
}
