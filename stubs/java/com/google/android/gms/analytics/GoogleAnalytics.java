// Stand-in for Google Analytics in Play services (Play services is not on these machines). Trackers
// write their hits to the log (tag "GoogleAnalytics") instead of sending them. The client id is a
// random id made once per install and kept in the app's preferences.
package com.google.android.gms.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class GoogleAnalytics {

    private final Context context;

    private final Logger logger = new Logger();

    private GoogleAnalytics(Context context) {
        this.context = context.getApplicationContext();
    }

    public static GoogleAnalytics getInstance(Context context) {
        // Builds a new object on each call, unlike the real singleton; the client id still agrees,
        // as it lives in preferences.
        return new GoogleAnalytics(context);
    }

    public Logger getLogger() {
        return logger;
    }

    public Tracker newTracker(String trackingId) {
        SharedPreferences preferences = context.getSharedPreferences("gms.analytics", Context.MODE_PRIVATE);
        if (!preferences.contains("clientId")) {
            preferences.edit().putString("clientId", UUID.randomUUID().toString()).apply();
        }
        return new Tracker(trackingId, preferences.getString("clientId", null));
    }

    public static class Logger {

        /**
         * The stand-in logs every hit at any level.
         */
        public void setLogLevel(int level) {
        }
    }
}
