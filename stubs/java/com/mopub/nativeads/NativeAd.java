// Stand-in for MoPub's loaded native ad: renders through its renderer; prepare() writes the
// impression to the log (tag "MoPub") where the real SDK starts impression tracking.
package com.mopub.nativeads;

import android.content.Context;
import android.util.Log;
import android.view.View;

public class NativeAd {

    private final Context context;

    private final String adUnitId;

    private final MoPubAdRenderer<StaticNativeAd> renderer;

    private final StaticNativeAd ad;

    NativeAd(Context context, String adUnitId, MoPubAdRenderer<StaticNativeAd> renderer, StaticNativeAd ad) {
        this.context = context;
        this.adUnitId = adUnitId;
        this.renderer = renderer;
        this.ad = ad;
    }

    public void renderAdView(View view) {
        renderer.renderAdView(view, ad);
    }

    public void prepare(View view) {
        Log.i("MoPub", "Impression " + adUnitId + " " + ad.getExtras());
    }
}
