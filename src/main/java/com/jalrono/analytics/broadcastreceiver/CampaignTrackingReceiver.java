package com.jalrono.analytics.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.jalrono.analytics.JalronoTracker;
import com.jalrono.lib.utils.AppInfo;
import com.jalrono.lib.utils.CommonUtils;
import com.jalrono.lib.utils.HttpClient;
import com.jalrono.lib.utils.NetworkUtils;
import com.jalrono.lib.utils.StringUtils;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;

import java.util.UUID;

/**
 * Receives the install referrer broadcast. It saves an attribution channel from it, passes it to
 * each enabled tracking service, then reports the install to the backend.
 */
public class CampaignTrackingReceiver extends BroadcastReceiver {
    public static final String logTag = CampaignTrackingReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(logTag, "onReceive " + intent.describeContents());
        try {

            JalronoTracker jalronoTracker = JalronoTracker.getInstance();

            // This call catches its own exceptions, so an unparsable referrer never stops the
            // forwarding or the install event below.
            extractCampaign(intent);

            // Forward the referrer broadcast to every enabled tracking service
            if (jalronoTracker.isServiceEnabled(JalronoTracker.Service.GA)) {
                // Each forward catches Throwable on its own, so a failing library, even with an
                // Error, does not skip the others or the install event.
                try {
                    new com.google.android.gms.analytics.CampaignTrackingReceiver().onReceive(
                            context, intent);
                } catch (Throwable e) {
                    Crashlytics.logException(e);
                }
            }

            if (jalronoTracker.isServiceEnabled(JalronoTracker.Service.CLEVERTAP)) {
                try {
                    new com.clevertap.android.sdk.InstallReferrerBroadcastReceiver().onReceive(
                            context, intent);
                } catch (Throwable e) {
                    Crashlytics.logException(e);
                }
            }

            if (jalronoTracker.isServiceEnabled(JalronoTracker.Service.BRANCH)) {
                try {
                    new io.branch.referral
                            .InstallListener().onReceive(context, intent);
                } catch (Throwable e) {
                    Crashlytics.logException(e);
                }
            }

            // Exceptions thrown while building the form, before the post is queued, reach the
            // outer catch.
            sendInstallEvent(context, intent);

        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    private void extractCampaign(Intent intent) {
        try {
            String referrer = intent.getStringExtra("referrer");
            // The referrer extra is a bare query string with no scheme or host. Setting it as the
            // encoded query lets Uri split and decode its parameters:
            // "utm_source=a&utm_campaign=b" yields utm_campaign "b".
            Uri parsedReferrerUri = new Uri.Builder().encodedQuery(referrer).build();
            String channel = null;
            // The lower-case key wins. The upper-case key is read only when the lower-case one is
            // absent.
            if (parsedReferrerUri.getQueryParameter("utm_campaign") != null) {
                channel = parsedReferrerUri.getQueryParameter("utm_campaign");
            } else {
                channel = parsedReferrerUri.getQueryParameter("UTM_CAMPAIGN");
            }

            // Fall back to the source when no campaign is given
            if (StringUtils.isBlank(channel)) {
                if (parsedReferrerUri.getQueryParameter("utm_source") != null) {
                    channel = parsedReferrerUri.getQueryParameter("utm_source");
                } else {
                    channel = parsedReferrerUri.getQueryParameter("UTM_SOURCE");
                }
            }

            // A blank channel never overwrites a previously saved one.
            if (StringUtils.isNotBlank(channel)) {
                JalronoTracker.getInstance().saveAttributionChannel(channel);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendInstallEvent(Context context, Intent intent) {
        final FormEncodingBuilder formBuilder = new FormEncodingBuilder();
        formBuilder.add("referrer", intent.getStringExtra("referrer"));
        formBuilder.add("os", "android");
        formBuilder.add("appversioncode", "" + AppInfo.getVersionCode(context));
        formBuilder.add("appversionname", AppInfo.getVersionName(context));
        // Joins the stored install id and the tracker client id with "|", e.g.
        // "<uuid>|<clientId>".
        formBuilder.add("uuid", getOrCreateUuid(context) + "|" + JalronoTracker.getInstance()
                                                                             .getClientId());
        formBuilder.add("androidid", Settings.Secure
                .getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        formBuilder.add("emails", StringUtils.join(CommonUtils.getGoogleAccounts(context), ","));
        formBuilder.add("apilevel", "" + Build.VERSION.SDK_INT);
        formBuilder.add("appid", context.getPackageName());

        // The request is posted from a background thread
        HandlerThread handlerThread = new HandlerThread("CampaignTrackingReceiver");
        handlerThread.start();
        new Handler(handlerThread.getLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    String requestUrl = NetworkUtils.getBaseUrl() + "/ixi-api/appInstalls/install";
                    Request.Builder requestBuilder = HttpClient.getInstance().newRequestBuilder(requestUrl);
                    requestBuilder.post(formBuilder.build());
                    HttpClient.getInstance().executeRequest(String.class, requestBuilder.build());
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
            }
        });
    }

    /**
     * Returns a per-install id kept under "prefUUID" and creates it on first use.
     */
    private String getOrCreateUuid(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String uuid = prefs.getString("prefUUID", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            // commit writes synchronously, so the id is stored before it is sent and every later
            // call reuses it.
            prefs.edit().putString("prefUUID", uuid).commit();
        }
        return uuid;
    }
}
