// Stand-in for Google Analytics' install-referrer receiver: writes the referrer to the log (tag
// "GoogleAnalytics").
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CampaignTrackingReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only logs; the real receiver hands the referrer to a Google Analytics service.
        Log.i("GoogleAnalytics", "Campaign " + intent.getStringExtra("referrer"));
    }
}
