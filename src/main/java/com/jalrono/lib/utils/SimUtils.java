/*
 * Returns the SIM operator name from TelephonyManager through the application context, or null
 * when getting the service or the name throws.
 */
package com.jalrono.lib.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

public class SimUtils {

	public static final String TAG = SimUtils.class.getSimpleName();

	public static String getSimOperatorName(Context context) {
        String simOperatorName = null;
        try {
        	TelephonyManager telephonyManager = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        	simOperatorName = telephonyManager.getSimOperatorName();
        } catch (Exception e) {}
        return simOperatorName;
	}
}
