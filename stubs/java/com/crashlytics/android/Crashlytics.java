// Stand-in for Crashlytics (Fabric), which no registry serves. It keeps the keys and the user e-mail
// in memory and writes each logged exception to the log (tag "Crashlytics") together with them, where
// the real SDK would send a report. Nothing leaves the device.
package com.crashlytics.android;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Works without Fabric.with(...); the real static calls are ignored until Fabric has been
 * initialized.
 */
public class Crashlytics {

    private static final String TAG = "Crashlytics";

    private static final Map<String, String> keys = new LinkedHashMap<String, String>();

    private static String userEmail;

    public static synchronized void setString(String key, String value) {
        keys.put(key, value);
    }

    public static synchronized void setBool(String key, boolean value) {
        keys.put(key, String.valueOf(value));
    }

    public static synchronized void setUserEmail(String email) {
        userEmail = email;
    }

    public static synchronized void logException(Throwable throwable) {
        Log.w(TAG, "Non-fatal for " + userEmail + ", keys " + keys, throwable);
    }
}
