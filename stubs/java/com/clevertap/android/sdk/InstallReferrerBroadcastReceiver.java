// Stand-in for CleverTap's install-referrer receiver: writes the referrer to the log (tag "CleverTap").
package com.clevertap.android.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class InstallReferrerBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only logs the referrer; CleverTap's receiver passes it to the SDK.
        Log.i(CleverTapAPI.TAG, "Install referrer " + intent.getStringExtra("referrer"));
    }
}
