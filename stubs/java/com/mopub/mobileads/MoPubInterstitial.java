// Stand-in for MoPub's interstitial (the MoPub SDK is not served). load() fetches nothing: on the main
// thread it reports the ad loaded, or failed when no ad unit id is set. There is no ad to look at, so
// show() reports the ad shown and then, at once, dismissed. Requests are written to the log (tag "MoPub").
package com.mopub.mobileads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

public class MoPubInterstitial {

    public interface InterstitialAdListener {

        void onInterstitialLoaded(MoPubInterstitial interstitial);

        void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);

        void onInterstitialShown(MoPubInterstitial interstitial);

        void onInterstitialClicked(MoPubInterstitial interstitial);

        void onInterstitialDismissed(MoPubInterstitial interstitial);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final String adUnitId;

    private String keywords;

    private InterstitialAdListener listener;

    private boolean ready;

    private boolean destroyed;

    public MoPubInterstitial(Activity activity, String adUnitId) {
        // The activity is ignored here, whereas the MoPub SDK uses it to show the ad.
        this.adUnitId = adUnitId;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void load() {
        Log.i("MoPub", "Interstitial " + adUnitId + " keywords " + keywords);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    return;
                }
                ready = !TextUtils.isEmpty(adUnitId);
                if (listener != null) {
                    if (ready) {
                        listener.onInterstitialLoaded(MoPubInterstitial.this);
                    } else {
                        listener.onInterstitialFailed(MoPubInterstitial.this, MoPubErrorCode.MISSING_AD_UNIT_ID);
                    }
                }
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public boolean show() {
        if (!ready || destroyed) {
            return false;
        }
        ready = false;
        if (listener != null) {
            listener.onInterstitialShown(this);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onInterstitialDismissed(MoPubInterstitial.this);
                }
            });
        }
        return true;
    }

    public void destroy() {
        destroyed = true;
        ready = false;
    }
}
