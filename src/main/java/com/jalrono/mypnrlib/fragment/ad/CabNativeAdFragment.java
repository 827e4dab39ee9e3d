/*
 * Shows one native cab-booking ad tied to a single flight segment. The factory stores the ad unit
 * id and the segment in the arguments. onCreateView inflates the container, and onViewCreated
 * builds a renderer and a MoPubNative loader, then requests an ad with targeting keywords. When
 * the ad loads, it is rendered straight into the fragment's root view. The renderer's callbacks
 * supply the call-to-action URL, which depends on whether the cabs app is installed and on where
 * the traveller is in the segment's timeline, worked out by getTargetAirportCode.
 */
package com.jalrono.mypnrlib.fragment.ad;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.jalrono.analytics.JalronoTracker;
import com.jalrono.lib.components.promotion.ads.CrossSellAdRenderer;
import com.jalrono.lib.components.promotion.ads.model.BaseAd;
import com.jalrono.lib.utils.AppInfo;
import com.jalrono.lib.utils.StringUtils;
import com.jalrono.mypnrlib.R;
import com.jalrono.mypnrlib.model.flight.FlightSegment;
import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.NativeAdRenderer;
import com.mopub.nativeads.NativeErrorCode;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.StaticNativeAd;
import com.mopub.nativeads.ViewBinder;

public class CabNativeAdFragment extends Fragment {
    public static final String TAG = CabNativeAdFragment.class.getSimpleName();

    public static final String CANONICAL_NAME = CabNativeAdFragment.class.getCanonicalName();

    private static final String KEY_FLIGHT_SEGMENT = "KEY_FLIGHT_SEGMENT";

    private static final String KEY_AD_UNIT_ID = "KEY_AD_UNIT_ID";

    private static final String KEY_ITINERARY = "KEY_ITINERARY";

    /**
     * This is the only place that stores the segment. getTargetAirportCode reads it back without a
     * null check, so a fragment built another way fails when the CTA URL is requested. The segment
     * goes into the Bundle as a Serializable.
     */
    public static CabNativeAdFragment getInstanceForFlight(String adUnitId, FlightSegment flightSegment) {
        CabNativeAdFragment fragment = new CabNativeAdFragment();
        Bundle args = new Bundle();
        args.putString(KEY_AD_UNIT_ID, adUnitId);
        args.putSerializable(KEY_FLIGHT_SEGMENT, flightSegment);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.pnr_fragment_cab_native_ad, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Ad views are inflated from the shared native ad layout, with these four ids mapped to
        // the icon, title, body text and call-to-action.
        ViewBinder binder = new ViewBinder.Builder(R.layout.cmp_fragment_native_ad)
                .iconImageId(R.id.iv_icon)
                .titleId(R.id.tv_title)
                .textId(R.id.tv_text)
                .callToActionId(R.id.tv_cta)
                .build();

        NativeAdRenderer adRenderer = new NativeAdRenderer(binder);
        adRenderer.setCallbacks(new CrossSellAdRenderer.CrossSellCallbacks() {
            @Override
            public void onPreAdRender(NativeAdRenderer.AdCategory category, StaticNativeAd ad, View view) {
            }

            @Override
            public void onBindCustomFields(StaticNativeAd ad, BaseAd baseAd, View view) {
            }

            @Override
            public String onRequestCustomCtaUrl(BaseAd baseAd) {
                // The CTA deep-links to a cab search for the target airport only when the cabs app
                // is installed and a code was found. Otherwise, including when the trip window has
                // closed and the code is null, it opens the app's store listing.
                String destinationCode = getTargetAirportCode();
                String url;
                if (AppInfo.isPackageInstalled(getActivity(), "com.jalrono.cabs")
                        && StringUtils.isNotEmpty(destinationCode)) {
                    url = "ixigocabs://www.jalrono.com/search-cabs?airportCode=" + destinationCode;
                } else {
                    url = "market://details?id=com.jalrono.cabs";
                }
                return url;
            }
        });

        // An empty id is used when the argument is missing.
        String adUnitId = getArguments().getString(KEY_AD_UNIT_ID, "");
        MoPubNative moPubNative = new MoPubNative(getActivity(), adUnitId, new MoPubNative.MoPubNativeNetworkListener() {

            @Override
            public void onNativeLoad(NativeAd nativeAd) {
                Log.i(TAG, "onNativeLoad");
                // The ad arrives asynchronously and the fragment's view may be gone by then, so
                // nothing is drawn in that case.
                if (getView() != null) {
                    // Height is set to wrap content as the actual height is not known.
                    getView().setLayoutParams(new FrameLayout.LayoutParams(getView().getWidth(), FrameLayout.LayoutParams.WRAP_CONTENT));
                    // The ad renders into the root view itself rather than into a child view.
                    // prepare runs after rendering so that it acts on the filled view.
                    nativeAd.renderAdView(getView());
                    nativeAd.prepare(getView());
                }
            }

            @Override
            public void onNativeFail(NativeErrorCode errorCode) {
                // A failed load is only logged, and the inflated container is left as it was.
                Log.i(TAG, "onNativeFail");
            }

        });
        moPubNative.registerAdRenderer(adRenderer);

        // This builds a string such as m_attribution_target:<target name>,m_app_version:<version
        // name>, the comma-separated key:value form sent as request keywords.
        StringBuilder keywords = new StringBuilder()
                .append("m_attribution_target:")
                .append(JalronoTracker.getInstance().getAttributionTarget().name())
                .append(",m_app_version:")
                .append(AppInfo.getVersionName(getActivity()));

        RequestParameters parameters = new RequestParameters.Builder().keywords(keywords.toString()).build();
        moPubNative.makeRequest(parameters);
    }

    /**
     * Picks the airport that matters right now. It returns the departure airport up to the updated
     * departure time, then the arrival airport until one hour past the updated arrival, and null
     * after that. Example: for a segment departing at 10:00 and arriving at 12:00, a call at 09:30
     * gives the departure code, 12:30 gives the arrival code and 13:05 gives null.
     */
    private String getTargetAirportCode() {
        FlightSegment flightSegment = (FlightSegment) (getArguments().getSerializable(KEY_FLIGHT_SEGMENT));
        String destinationCode = null;
        // Up to one hour after arrival
        if (System.currentTimeMillis() < flightSegment.getUpdatedArrive().getTime() + DateUtils.HOUR_IN_MILLIS) {
            if (System.currentTimeMillis() <= flightSegment.getUpdatedDepart().getTime()) {
                destinationCode = flightSegment.getDepartAirportCode();
            } else {
                destinationCode = flightSegment.getArriveAirportCode();
            }
        }
        return destinationCode;
    }
}
