package com.dorsanix.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/*
 * Told by the phone that an sms has arrived: the sms list must be refreshed.
 */

public class SmsReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent){
		SmsState.setMustRefresh(true);
	}

}
