/*
 * Shows one MoPub native ad inside a fragment's view, with a static switch that turns ads off.
 * When this class is used directly, onCreateView inflates the stock layout and onViewCreated
 * requests an ad bound to that layout's ids. For a subclass, both steps fall back to the base
 * Fragment, which leaves view creation and the ad request to it. requestAds reads the ad unit id
 * that newInstance stored in the arguments and sends keywords built by getKeywordString. On load
 * it renders into the fragment view; on failure it collapses the view to zero height.
 */
package com.jalrono.lib.components.promotion.ads;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.jalrono.analytics.JalronoTracker;
import com.jalrono.lib.components.R;
import com.jalrono.lib.utils.AppInfo;
import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.NativeAdRenderer;
import com.mopub.nativeads.NativeErrorCode;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.ViewBinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NativeAdFragment extends Fragment {

	public static final String TAG = NativeAdFragment.class.getSimpleName();

	public static final String CANONICAL_NAME = NativeAdFragment.class.getCanonicalName();

	private static final String KEY_AD_UNIT_ID = "KEY_AD_UNIT_ID";

	/**
	 * Static, so one call to setDisableAds applies to every instance in the process. It is only
	 * read in onCreateView and onViewCreated, so views that already exist are not changed.
	 */
	private static boolean disableAds = false;

	/**
	 * The id goes into the arguments bundle so it is kept when the fragment is re-created.
	 * requestAds reads it back and uses an empty string if it is absent.
	 */
	public static NativeAdFragment newInstance(String adUnitId) {
		final Bundle args = new Bundle();
		args.putString(KEY_AD_UNIT_ID, adUnitId);
		NativeAdFragment fragment = new NativeAdFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// With ads off, the base Fragment view is returned, which is null by default, so the
		// fragment shows nothing.
		if (disableAds) {
			return super.onCreateView(inflater, container, savedInstanceState);
		} else {
			// If not subclass
			if (NativeAdFragment.class.getCanonicalName().equals(getClass().getCanonicalName())) {
				// Inflated with a null parent, so the XML root's layout params are not applied;
				// onNativeLoad later sets FrameLayout params itself.
				return inflater.inflate(R.layout.cmp_fragment_native_ad, null);
			} else {
				return super.onCreateView(inflater, container, savedInstanceState);
			}
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (!disableAds) {
			if (NativeAdFragment.class.getCanonicalName().equals(getClass().getCanonicalName())) {
				// Binds the stock layout's icon, title, text, call-to-action and privacy icon ids,
				// so the ad fields land in the view inflated in onCreateView.
				requestAds(new ViewBinder.Builder(R.layout.cmp_fragment_native_ad).iconImageId(R.id.iv_icon).titleId(
					R.id.tv_title).textId(R.id.tv_text).callToActionId(R.id.tv_cta).privacyInformationIconImageId(
					R.id.iv_privacy_information_icon).build());
			}
		}
	}

	protected void requestAds(ViewBinder viewBinder) {
		this.requestAds(viewBinder, null, null);
	}

	protected void requestAds(ViewBinder viewBinder, Map<String, String> keywordMap) {
		this.requestAds(viewBinder, keywordMap, null);
	}

	/**
	 * Each call builds a new renderer, client and request, and nothing is kept on the fragment, so
	 * two calls make two requests that both render into the same view; callbacks may be null.
	 */
	protected void requestAds(ViewBinder viewBinder, Map<String, String> keywordMap,
		NativeAdRenderer.Callbacks callbacks) {

		final NativeAdRenderer adRenderer = new NativeAdRenderer(viewBinder);
		adRenderer.setCallbacks(callbacks);

		MoPubNative moPubNative = new MoPubNative(getActivity(), getArguments().getString(
			KEY_AD_UNIT_ID, ""), new MoPubNative.MoPubNativeNetworkListener() {

			@Override
			public void onNativeLoad(NativeAd nativeAd) {
				// The response can arrive after the view is gone; getView() is then null and the
				// ad is dropped.
				if (getView() != null) {
					// Keeps the current width and lets the height wrap the ad; getWidth() is 0 if
					// the view has not been laid out yet.
					getView().setLayoutParams(
						new FrameLayout.LayoutParams(getView().getWidth(), FrameLayout.LayoutParams.WRAP_CONTENT));
					nativeAd.renderAdView(getView());
					nativeAd.prepare(getView());
				}
			}

			@Override
			public void onNativeFail(NativeErrorCode nativeErrorCode) {
				if (getView() != null) {
					// On failure the height becomes 0 so the slot takes no space, while the width
					// stays the same.
					getView().setLayoutParams(new FrameLayout.LayoutParams(getView().getWidth(), 0));
				}
			}
		});
		moPubNative.registerAdRenderer(adRenderer);

		// A null map is replaced so getKeywordString can iterate it; the two built-in keywords are
		// still sent.
		if (keywordMap == null) {
			keywordMap = new HashMap<String, String>();
		}

		RequestParameters requestParameters = new RequestParameters.Builder().keywords(
			getKeywordString(keywordMap)).build();
		moPubNative.makeRequest(requestParameters);
	}

	/**
	 * Joins entries as key:value pairs separated by commas, in the map's iteration order, without
	 * escaping, then appends the attribution target and the app version. Example: {route=A-B}
	 * gives "route:A-B,m_attribution_target:<NAME>,m_app_version:<version>".
	 */
	private String getKeywordString(Map<String, String> keywordMap) {
		final List<String> keywordsList = new ArrayList<String>();

		for (Map.Entry<String, String> entry : keywordMap.entrySet()) {
			keywordsList.add(entry.getKey() + ":" + entry.getValue());
		}

		keywordsList.add("m_attribution_target:"
			+ JalronoTracker.getInstance().getAttributionTarget().name());
		keywordsList.add("m_app_version:" + AppInfo.getVersionName(getActivity()));

		Log.i(TAG, "Keywords: " + TextUtils.join(",", keywordsList));
		return TextUtils.join(",", keywordsList);
	}

	/**
	 * Affects only fragments whose views are created after the call.
	 */
	public static void setDisableAds(boolean disableAds) {
		NativeAdFragment.disableAds = disableAds;
	}
}
