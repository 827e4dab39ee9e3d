package com.jalrono.mypnrlib.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalrono.mypnrlib.MyPNR;

/**
 * The receiver used to start timer for periodic updation of trips at systems bootup
 */
public class OnBootReceiver extends BroadcastReceiver {

    /**
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // start trip updation alarm
        MyPNR.getInstance().startAlarmService();
    }
}
