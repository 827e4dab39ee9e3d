// Stand-in for the Pushwoosh SDK (old PushManager API), which no registry serves. Registering gives
// the install a push token (a random id kept in the app's preferences). sendTags keeps the tags,
// merged over the earlier ones, and getTagsAsync returns them; both answer on the main thread. Tags
// are written to the log (tag "Pushwoosh"). Nothing is sent and no push arrives.
package com.pushwoosh;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class PushManager {

    private static final String TAG = "Pushwoosh";

    private static final String KEY_PUSH_TOKEN = "push_token";

    /**
     * Tags are held in memory only, so they are lost when the process ends, whereas Pushwoosh
     * keeps a device's tags on its server.
     */
    private static final Map<String, Object> tags = new HashMap<String, Object>();

    private final Context context;

    public interface GetTagsListener {

        void onTagsReceived(Map<String, Object> tags);

        void onError(Exception e);
    }

    private PushManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static PushManager getInstance(Context context) {
        return new PushManager(context);
    }

    /**
     * The stand-in needs no application id, so there is nothing to start.
     */
    public void onStartup(Context context) throws Exception {
    }

    public void registerForPushNotifications() {
        SharedPreferences preferences = preferences(context);
        if (!preferences.contains(KEY_PUSH_TOKEN)) {
            preferences.edit().putString(KEY_PUSH_TOKEN, UUID.randomUUID().toString()).apply();
        }
        Log.i(TAG, "Registered " + getPushToken(context));
    }

    /**
     * Null until the install has registered.
     */
    public static String getPushToken(Context context) {
        return preferences(context).getString(KEY_PUSH_TOKEN, null);
    }

    public static void sendTags(Context context, final Map<String, Object> newTags,
            final SendPushTagsCallBack callback) {
        callback.taskStarted();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (tags) {
                    tags.putAll(newTags);
                    Log.i(TAG, "Tags " + tags);
                }
                // No tag is skipped
                callback.onSentTagsSuccess(new HashMap<String, String>());
            }
        });
    }

    public static void getTagsAsync(Context context, final GetTagsListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (tags) {
                    listener.onTagsReceived(new HashMap<String, Object>(tags));
                }
            }
        });
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("pushwoosh", Context.MODE_PRIVATE);
    }
}
