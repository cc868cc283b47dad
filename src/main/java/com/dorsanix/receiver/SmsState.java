/*
 * Shares one process-wide static flag: callers set it with setMustRefresh and poll it with
 * getMustRefresh, with no synchronization between them.
 */
package com.dorsanix.receiver;

/*
 * Holds a flag telling whether the sms list must be refreshed
 * after an sms has been received.
 */

public class SmsState {
	
	private static boolean _smsReceivedMustRefresh = false;
	
	public static boolean getMustRefresh(){
		return _smsReceivedMustRefresh;
	}
	
	public static void setMustRefresh(boolean value){
		_smsReceivedMustRefresh = value;
	}

}
