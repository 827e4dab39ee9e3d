// Stand-in for the Flurry Analytics SDK, whose served versions lack these calls. Sessions, page views
// and events with their parameters are written to the log (tag "FlurryAgent") instead of being sent.
// A session started within the continue-session interval after the last one ended continues it.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    private static long continueSessionMillis = 10000;

    private static int activeContexts;

    private static long lastEndTime;

    public static void init(Context context, String apiKey) {
        Log.i(TAG, "Init " + apiKey);
    }

    public static void setContinueSessionMillis(long millis) {
        continueSessionMillis = millis;
    }

    public static synchronized void onStartSession(Context context, String apiKey) {
        if (activeContexts++ == 0 && System.currentTimeMillis() - lastEndTime > continueSessionMillis) {
            Log.i(TAG, "New session");
        }
    }

    public static void onPageView() {
        Log.i(TAG, "Page view");
    }

    public static synchronized void onEndSession(Context context) {
        if (activeContexts > 0 && --activeContexts == 0) {
            lastEndTime = System.currentTimeMillis();
        }
    }

    public static void logEvent(String eventId) {
        logEvent(eventId, null);
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        // Parameters are logged unchecked; Flurry keeps at most 10 parameters per event.
        Log.i(TAG, "Event " + eventId + (parameters == null ? "" : " " + parameters));
    }
}
