// Stand-in for MoPub's native ad loader (the MoPub SDK is not served). makeRequest fetches nothing: on
// the main thread, a network round trip later (so the requesting screen is laid out first, as with the
// SDK), it hands the listener a plain placeholder ad for the registered renderer, or fails when no ad
// unit id is set. Like the app's cross-sell line items, a request whose keywords ask for
// creative types ("m_ad_filter_1:<type>", ...) gets the first type in the ad's "jalrono_creative_type"
// extra. Requests are written to the log (tag "MoPub").
package com.mopub.nativeads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class MoPubNative {

    private static final long ROUND_TRIP_MILLIS = 100;

    public interface MoPubNativeNetworkListener {

        void onNativeLoad(NativeAd nativeAd);

        void onNativeFail(NativeErrorCode errorCode);
    }

    private final Context context;

    private final String adUnitId;

    private final MoPubNativeNetworkListener listener;

    private MoPubAdRenderer<StaticNativeAd> renderer;

    public MoPubNative(Context context, String adUnitId, MoPubNativeNetworkListener listener) {
        this.context = context;
        this.adUnitId = adUnitId;
        this.listener = listener;
    }

    public void registerAdRenderer(MoPubAdRenderer<StaticNativeAd> renderer) {
        this.renderer = renderer;
    }

    public void makeRequest(final RequestParameters requestParameters) {
        final String keywords = requestParameters == null ? null : requestParameters.getKeywords();
        Log.i("MoPub", "Native " + adUnitId + " keywords " + keywords);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(adUnitId)) {
                    listener.onNativeFail(NativeErrorCode.INVALID_REQUEST_URL);
                    return;
                }
                Map<String, Object> extras = new HashMap<String, Object>();
                for (String keyword : TextUtils.split(keywords == null ? "" : keywords, ",")) {
                    if (keyword.startsWith("m_ad_filter_1:")) {
                        extras.put("jalrono_creative_type", keyword.substring("m_ad_filter_1:".length()));
                    }
                }
                listener.onNativeLoad(new NativeAd(context, adUnitId, renderer,
                        new StaticNativeAd("Ad", "A placeholder ad", "Open", null, extras)));
            }
        }, ROUND_TRIP_MILLIS);
    }
}
