/*
 * Turns an alarm broadcast into service work: it takes the shared wake lock, then starts
 * TripNotificationService with a copy of the incoming intent.
 */
package com.jalrono.mypnrlib.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Target of the hourly trip check alarm and of the one-tap cab booking alarm. The work needs the
 * network, so it is handed, with the alarm's action and extras, to TripNotificationService under
 * the wake lock.
 */
public class OnAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Taken before onReceive returns, because the device may sleep once the receiver finishes
        // and before the service has started.
        WakefulIntentService.acquireStaticLock(context);
        // The copy keeps the alarm's action and extras, which the service uses to choose between
        // the cab booking and the trip check.
        context.startService(new Intent(intent).setClass(context, TripNotificationService.class));
    }
}
