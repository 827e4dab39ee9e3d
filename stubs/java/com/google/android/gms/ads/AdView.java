// Stand-in for Google Mobile Ads' banner view (Play services is not on these machines). loadAd()
// fetches nothing: on the main thread it shows a plain placeholder ("Ad" on grey, of the ad size) and
// reports the load to the listener, or reports an invalid request when no ad unit id is set.
// Requests are written to the log (tag "Ads").
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {

    private String adUnitId;

    /**
     * BANNER by default here; the real view starts with no size, and its loadAd then throws.
     */
    private AdSize adSize = AdSize.BANNER;

    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        Log.i("Ads", "Banner " + adUnitId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Without a unit id the listener gets ERROR_CODE_INVALID_REQUEST here, later on
                // the main thread; the real loadAd throws IllegalStateException at once.
                if (TextUtils.isEmpty(adUnitId)) {
                    if (adListener != null) {
                        adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                    }
                    return;
                }
                float density = getResources().getDisplayMetrics().density;
                TextView placeholder = new TextView(getContext());
                placeholder.setText("Ad");
                placeholder.setGravity(Gravity.CENTER);
                placeholder.setTextColor(Color.DKGRAY);
                placeholder.setBackgroundColor(Color.LTGRAY);
                placeholder.setMinWidth((int) (Math.max(adSize.getWidth(), 0) * density));
                // A smart banner's -2 becomes 50 dp here; a real one is 32, 50 or 90 dp by screen
                // height.
                placeholder.setMinHeight((int) (Math.max(adSize.getHeight(), 50) * density));
                removeAllViews();
                addView(placeholder, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                if (adListener != null) {
                    adListener.onAdLoaded();
                }
            }
        });
    }
}
