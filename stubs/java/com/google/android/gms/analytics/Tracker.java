// Stand-in for a Google Analytics tracker: keeps its parameters (tracking id "&tid", client id "&cid",
// screen name "&cd") and writes each hit, with them, to the log (tag "GoogleAnalytics").
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private final Map<String, String> parameters = new HashMap<String, String>();

    Tracker(String trackingId, String clientId) {
        parameters.put("&tid", trackingId);
        parameters.put("&cid", clientId);
    }

    /**
     * The stand-in collects no advertising id.
     */
    public void enableAdvertisingIdCollection(boolean enabled) {
    }

    /**
     * The stand-in tracks no activity on its own.
     */
    public void enableAutoActivityTracking(boolean enabled) {
    }

    public void setScreenName(String screenName) {
        parameters.put("&cd", screenName);
    }

    public String get(String key) {
        return parameters.get(key);
    }

    /**
     * Logs at once; the real tracker queues hits and dispatches them in batches.
     */
    public void send(Map<String, String> hit) {
        Map<String, String> sent = new HashMap<String, String>(parameters);
        sent.putAll(hit);
        Log.i("GoogleAnalytics", "Hit " + sent);
    }
}
