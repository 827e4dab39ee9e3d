/*
 * On receiving its broadcast, re-registers geofences for stored alarms that are still pending or
 * active through GeofenceManager.restoreGeofences.
 */
package com.jalrono.lib.stationalarm;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

public class GeofenceBootCompleteReceiver extends WakefulBroadcastReceiver {

    public static final String TAG = GeofenceBootCompleteReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "onReceive");
        GeofenceManager.restoreGeofences(context);
    }

}
