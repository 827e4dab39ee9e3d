// Stand-in for MoPub's conversion tracker: records the first app open of the install in the app's
// preferences and writes it to the log (tag "MoPub"), where the real SDK reports it once.
package com.mopub.mobileads;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class MoPubConversionTracker {

    public void reportAppOpen(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("mopubSettings", Context.MODE_PRIVATE);
        if (!preferences.getBoolean("appOpenReported", false)) {
            preferences.edit().putBoolean("appOpenReported", true).apply();
            Log.i("MoPub", "App open " + context.getPackageName());
        }
    }
}
