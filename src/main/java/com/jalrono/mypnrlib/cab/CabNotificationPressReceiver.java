/*
 * Handles the broadcast sent when the cab notification is pressed. It opens the cab app at the
 * location carried in the intent, or else the app's store page, through CabAppHelper. Intents with
 * any other action are ignored.
 */
package com.jalrono.mypnrlib.cab;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import com.jalrono.lib.utils.AppInfo;

public class CabNotificationPressReceiver extends BroadcastReceiver {

    private static final String TAG = CabNotificationPressReceiver.class.getSimpleName();

    public static final String KEY_LOCATION_POINT = "KEY_LOCATION_POINT";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "onReceive");
        if (intent.getAction().equals("com.jalrono.mypnrlib.ACTION_CAB_NOTIFICATION_PRESS")) {
            if (AppInfo.isPackageInstalled(context, "com.jalrono.cabs")) {
                // The location extra is read only when the cab app is installed. A missing or null
                // extra also leads to the store page, since launchCabsApp needs a location.
                if (intent.hasExtra(KEY_LOCATION_POINT)
                        && intent.getParcelableExtra(KEY_LOCATION_POINT) != null) {
                    Location userLocation = intent.getParcelableExtra(KEY_LOCATION_POINT);
                    CabAppHelper.newInstance().launchCabsApp(context, userLocation);
                } else {
                    CabAppHelper.newInstance().launchCabsAppDownloadPage(context);
                }

            } else {
                CabAppHelper.newInstance().launchCabsAppDownloadPage(context);
            }
        }
    }

}
