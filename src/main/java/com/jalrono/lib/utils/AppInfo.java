package com.jalrono.lib.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

import java.util.Locale;

public class AppInfo {
	
	public static final String TAG = AppInfo.class.getSimpleName();
	
	/**
	 * Any exception while reading the flags gives false.
	 */
	public static boolean isDebuggable(Context context) {
        boolean debuggable = false;
        try{
            ApplicationInfo appInfo = context.getApplicationInfo();
            debuggable = (0 != (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
        } catch (Exception e) {}
        return debuggable;
    }
	
	/**
	 * Returns the Application Name.
	 */
	public static String getAppName(Context context) {
		// Returns null if the label is null.
		return StringUtils.nullableToString(context.getApplicationInfo().loadLabel(context.getPackageManager())); 	
	}
	
	/**
	 * Returns the Version Name.
	 */
	public static String getVersionName(Context context) {
		String versionName = null;
		try {
			// Flags 0 asks for no extra package data. Any failure gives null, not an empty string.
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionName = pinfo.versionName;
		} catch (Exception e) {}
		return versionName;
	}
	
	
	/**
	 * Returns the Version code.
	 */
	public static Integer getVersionCode(Context context) {
		Integer versionCode = null;
		try {
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// Null, not 0, when the package info cannot be read.
			versionCode = pinfo.versionCode;
		} catch (Exception e) {}
		return versionCode;
	}	
	
	/**
	 * Returns a Device ID: the upper-cased MD5 hash of the Android ID.
	 */
	public static String getAndroidId(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// md5 returns an empty string when MD5 is unavailable, and then the result is empty too.
		return CommonUtils.md5(id).toUpperCase(Locale.ENGLISH); 
	}
	
	/**
	 * Checks if a particular app corresponding to the given package name is installed, 
	 * 
	 * @param context The context
	 * @return True if the package with the given name is installed, false otherwise
	 */
	public static boolean isPackageInstalled(Context context, String packagename) {
		// Only NameNotFoundException marks the package as missing. Any other exception propagates.
		boolean found = true;
	    PackageManager pm = context.getPackageManager(); 
	    try {
	        pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
	    } catch (PackageManager.NameNotFoundException e) {
	    	found = false;
	    }
	    return found;
	}
 
}
