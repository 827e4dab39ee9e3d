/*
 * Shows a cross-sell native ad. Unless ads are switched off, the view is inflated and a
 * CrossSellLoader is restarted with the serialized params taken from the fragment arguments. When
 * the loader returns a non-empty list of BaseAd, the ads are indexed by type and a ViewBinder maps
 * the layout's views. The inherited requestAds is then called with targeting built from the
 * distinct ad types, plus renderer callbacks that look up the matching BaseAd. The static
 * disableAds flag is shared by every instance and is read only when a view is created.
 */
package com.jalrono.mypnrlib.crosspromotion.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalrono.lib.components.promotion.ads.NativeAdFragment;
import com.jalrono.lib.components.promotion.ads.loader.CrossSellLoader;
import com.jalrono.lib.components.promotion.ads.model.BaseAd;
import com.jalrono.mypnrlib.R;
import com.jalrono.mypnrlib.util.CrossSellNativeAdHelper;
import com.mopub.nativeads.NativeAdRenderer;
import com.mopub.nativeads.StaticNativeAd;
import com.mopub.nativeads.ViewBinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * A fragment used specifically for cross-selling with showing binding of ads helped via
 * mopub's ViewBinder and NativeAdRenderer
 *
 */
public class CrossSellNativeAdFragment extends NativeAdFragment {

    private static final String TAG = CrossSellNativeAdFragment.class.getSimpleName();
    public static final String CANONICAL_NAME = CrossSellNativeAdFragment.class.getCanonicalName();

    private static final String KEY_AD_UNIT_ID = "KEY_AD_UNIT_ID";
    /**
     * Used both for the fragment arguments and for the bundle handed to the loader, so
     * onCreateLoader reads the params under the same key.
     */
    private static final String KEY_PARAMS = "KEY_PARAMS";

    /**
     * The single loader id in this fragment's LoaderManager; restartLoader with it replaces any
     * loader started earlier.
     */
    private static int ID_LOADER_CROSS_SELL = 1;
    /**
     * Static, so one call to setDisableAds affects every instance, but only for views created
     * after the change.
     */
    private static boolean disableAds = false;

    /**
     * Both values go in as Serializable extras, so the Params type must be serializable;
     * onCreateView reads the params back from these arguments, so instances should be built here.
     */
    public static CrossSellNativeAdFragment newInstance(String adUnitId, CrossSellLoader.Params params) {
        CrossSellNativeAdFragment fragment = new CrossSellNativeAdFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(KEY_AD_UNIT_ID, adUnitId);
        bundle.putSerializable(KEY_PARAMS, params);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // When disabled, no loader is started and the view is whatever the base fragment creates.
        if (disableAds) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        View view = inflater.inflate(R.layout.cmp_fragment_cross_sell_native_ad, container, false);

        // load ad
        Bundle bundle = new Bundle();
        // Params are copied into a fresh bundle, which onCreateLoader receives as args.
        bundle.putSerializable(KEY_PARAMS, getArguments().getSerializable(KEY_PARAMS));
        // restartLoader drops any earlier loader with this id, so every new view triggers a fresh
        // load; forceLoad asks the new loader to start now, and its result reaches onLoadFinished.
        getLoaderManager().restartLoader(ID_LOADER_CROSS_SELL, bundle, loaderCallbacks).forceLoad();

        return view;

    }

    private LoaderManager.LoaderCallbacks<List<BaseAd>> loaderCallbacks = new LoaderManager.LoaderCallbacks<List<BaseAd>>() {
        @Override
        public Loader<List<BaseAd>> onCreateLoader(int id, Bundle args) {
            // The id is not checked, because only one loader is started here.
            return new CrossSellLoader(getActivity(), (CrossSellLoader.Params) args.getSerializable(KEY_PARAMS));
        }

        @Override
        public void onLoadFinished(Loader<List<BaseAd>> loader, List<BaseAd> data) {

            // With nothing loaded, no ads are requested and the inflated layout is left as it is.
            if (data == null || data.isEmpty()) {
                return;
            }

            // Keys are BaseAd types; if two ads share a type, the later one in the list wins, e.g.
            // [a:flight, b:flight] leaves flight mapped to b.
            final Map<String, BaseAd> typeToCrossSellResonse = new HashMap<>();
            for (BaseAd response : data) {
                typeToCrossSellResonse.put(response.getType(), response);
            }

            // Binds into the same layout the fragment inflates: the icon, title, text,
            // call-to-action and privacy icon views.
            ViewBinder viewBinder = new ViewBinder.Builder(R.layout.cmp_fragment_cross_sell_native_ad)
                    .iconImageId(R.id.iv_icon)
                    .titleId(R.id.tv_title)
                    .textId(R.id.tv_text)
                    .callToActionId(R.id.tv_cta)
                    .privacyInformationIconImageId(R.id.iv_privacy_information_icon)
                    .build();

            NativeAdRenderer.Callbacks callbacks = new NativeAdRenderer.Callbacks() {

                @Override
                public String onRequestCustomCtaUrl(String adId) {
                    // The ad id is used as a type key; an id with no matching type passes null to
                    // the helper.
                    return CrossSellNativeAdHelper.getCtaUrl(getActivity(),
                            typeToCrossSellResonse.get(adId));
                }

                @Override
                public void onPreAdRender(NativeAdRenderer.AdCategory adCategory, StaticNativeAd staticNativeAd, View view) {
                    CrossSellNativeAdHelper.preRender(adCategory, staticNativeAd, view);
                }

                @Override
                public void onBindCustomFields(StaticNativeAd nativeAd, View containerView) {
                    // The creative type comes from the ad extras under "jalrono_creative_type". It
                    // must equal a BaseAd type, or the helper gets null.
                    BaseAd ad = typeToCrossSellResonse.get(nativeAd.getExtras().get("jalrono_creative_type"));
                    CrossSellNativeAdHelper.bindFields(getActivity(), nativeAd, ad, containerView);
                }

            };

            // Targeting is built from the same loaded list, so the filters name exactly the types
            // that were loaded.
            requestAds(viewBinder, buildRequestParameters(getActivity(), data), callbacks);
        }

        @Override
        public void onLoaderReset(Loader<List<BaseAd>> loader) {

        }
    };

    /**
     * Builds the targeting parameters for mopub: one m_ad_filter_N entry per distinct ad type,
     * in sorted order, numbered from 1.
     *
     * @param data ads whose types should be fetched from mopub
     * @return a Map of key-value pairs for querying mopub
     */
    public static Map<String, String> buildRequestParameters(Context context, List<BaseAd> data) {

        // The TreeSet drops duplicate types and sorts them in natural string order; a null type
        // makes add throw NullPointerException. Example: types [hotel, flight, hotel] become
        // {flight, hotel}, giving m_ad_filter_1=flight and m_ad_filter_2=hotel.
        TreeSet<String> availableAds = new TreeSet<>();
        for (BaseAd response : data) {
            availableAds.add(response.getType());
        }

        Map<String, String> params = new HashMap<>();
        // An empty list gives an empty map.
        if (!availableAds.isEmpty()) {
            for (int i = 0; i < availableAds.size(); i++) {
                // Index i is the i-th type in sorted order, stored under the 1-based key.
                params.put("m_ad_filter_" + (i + 1),
                        new ArrayList<>(availableAds).get(i));
            }
        }

        return params;
    }

    /**
     * Use this method to disable ads
     */
    public static void setDisableAds(boolean disabled) {
        // Takes effect at the next onCreateView of any instance; views that already exist are not
        // changed here.
        disableAds = disabled;
    }

}
