// Stand-in for the legacy Keen IO Android client (io.keen.client.android), which no registry serves.
// addEvent queues the event in memory, merged over the global properties; upload writes the queued
// events to the log (tag "KeenClient") as the real client posts them, empties the queue and calls back.
package io.keen.client.android;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import io.keen.client.android.exceptions.KeenException;
import io.keen.client.android.exceptions.KeenInitializationException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KeenClient {

    private static final String TAG = "KeenClient";

    private static KeenClient client;

    private final String projectId;

    private Map<String, Object> globalProperties;

    private final List<String> queue = new ArrayList<String>();

    private KeenClient(String projectId) {
        this.projectId = projectId;
    }

    public static void initialize(Context context, String projectId, String writeKey, String readKey)
            throws KeenInitializationException {
        if (TextUtils.isEmpty(projectId) || TextUtils.isEmpty(writeKey)) {
            throw new KeenInitializationException("A project id and a write key are needed");
        }
        client = new KeenClient(projectId);
    }

    public static KeenClient client() {
        if (client == null) {
            throw new IllegalStateException("Call KeenClient.initialize() first");
        }
        return client;
    }

    public void setGlobalProperties(Map<String, Object> globalProperties) {
        this.globalProperties = globalProperties;
    }

    /**
     * Only the collection name is checked, not the property names the real client validates, so
     * events it would reject still queue here.
     */
    public synchronized void addEvent(String eventCollection, Map<String, Object> event) throws KeenException {
        if (TextUtils.isEmpty(eventCollection)) {
            throw new KeenException("An event collection name is needed");
        }
        Map<String, Object> properties = new HashMap<String, Object>();
        if (globalProperties != null) {
            properties.putAll(globalProperties);
        }
        if (event != null) {
            properties.putAll(event);
        }
        queue.add(eventCollection + " " + properties);
    }

    /**
     * Sends nothing over the network and never fails, so the callback always runs before this
     * returns.
     */
    public synchronized void upload(UploadFinishedCallback callback) {
        for (String event : queue) {
            Log.i(TAG, projectId + ": " + event);
        }
        queue.clear();
        if (callback != null) {
            callback.callback();
        }
    }
}
