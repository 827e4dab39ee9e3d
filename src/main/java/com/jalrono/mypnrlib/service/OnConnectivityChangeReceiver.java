package com.jalrono.mypnrlib.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

import com.jalrono.lib.utils.DateUtils;

/**
 * The receiver used to start sync when the network is back
 */
public class OnConnectivityChangeReceiver extends BroadcastReceiver {

    public static final String TAG = OnConnectivityChangeReceiver.class.getSimpleName();


    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "onReceive");

        // if trips are not updated since an hour, then start updation
        long lastUpdatedTimestamp = PreferenceManager.getDefaultSharedPreferences(context).getLong(
                "LAST_SYNC_TIMESTAMP", 0L);

        // 3600000 ms is one hour. A missing timestamp reads as 0, so the first connectivity change
        // with no recorded sync always starts an update.
        if (System.currentTimeMillis() - lastUpdatedTimestamp >= DateUtils.MILLIS_PER_HOUR) {
            // The static lock is taken before startService, so the service is started only after
            // the lock is held.
            WakefulIntentService.acquireStaticLock(context);
            context.startService(new Intent(context, TripNotificationService.class));
        }
    }
}
