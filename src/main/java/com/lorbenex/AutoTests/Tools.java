/*
 * Builds a header string from the telephony device ID, a newline, a "Serial Number:" label and the
 * value of nvReadItem(2824).
 */
package com.lorbenex.AutoTests;

import android.content.Context;
import android.telephony.TelephonyManager;

public class Tools {
	public static String getIMEI(Context  context){
		TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.getDeviceId() +"\nSerial Number:" + telephonyManager.nvReadItem(2824);
	}
}
