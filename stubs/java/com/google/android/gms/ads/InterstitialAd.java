// Stand-in for Google Mobile Ads' interstitial (Play services is not on these machines). loadAd()
// fetches nothing: on the main thread it reports the ad loaded, or an invalid request when no ad unit
// id is set. There is no ad to look at, so show() reports the ad closed on the main thread at once.
// Requests are written to the log (tag "Ads").
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

public final class InterstitialAd {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private String adUnitId;

    private AdListener adListener;

    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        // Can be set again here; the real ad allows the unit id to be set only once.
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        Log.i("Ads", "Interstitial " + adUnitId);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // An empty id gives ERROR_CODE_INVALID_REQUEST here; the real loadAd throws
                // IllegalStateException when no unit id was set.
                loaded = !TextUtils.isEmpty(adUnitId);
                if (adListener != null) {
                    if (loaded) {
                        adListener.onAdLoaded();
                    } else {
                        adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                    }
                }
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onAdClosed();
                }
            }
        });
    }
}
