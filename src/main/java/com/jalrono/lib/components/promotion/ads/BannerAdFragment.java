/*
 * Fragment that shows one banner ad inside a scroll view; it is placed through attachTo and driven
 * by its argument bundle. The ad unit id comes from an explicit argument or from remote config,
 * keyed by the parent fragment's or activity's class name plus the Size constant name.
 * onCreateView picks AdMob, DFP or MoPub by testing the id's format in that order. It builds the
 * ad view hidden and reveals it once the network reports a load. A missing id or any exception
 * leaves the fragment without an ad view. onDestroy releases the MoPub view, the only ad view kept
 * in a field.
 */
package com.jalrono.lib.components.promotion.ads;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.jalrono.analytics.JalronoTracker;
import com.jalrono.lib.utils.AdUtils;
import com.jalrono.lib.utils.AppInfo;
import com.jalrono.lib.utils.CommonUtils;
import com.jalrono.lib.utils.RemoteConfig;
import com.jalrono.lib.utils.SimUtils;
import com.jalrono.lib.utils.StringUtils;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A fragment for displaying a banner ad.
 * 
 */
public class BannerAdFragment extends Fragment {

    public static final String TAG = BannerAdFragment.class.getSimpleName();
    
    /**
     * Maps each slot size to the Google AdSize used by all three branches. The constant's name()
     * is also part of the remote config key, so renaming a constant changes which key is looked
     * up.
     */
    public static enum Size {
        BANNER(AdSize.BANNER), 
        SMART_BANNER(AdSize.SMART_BANNER),
        LARGE_BANNER(AdSize.LARGE_BANNER),
        MEDIUM_RECTANGLE(AdSize.MEDIUM_RECTANGLE),
        /**
         * Custom sizes in dp; for example, COVER_IMAGE is 360 wide by 240 high.
         */
        COVER_IMAGE(new AdSize(360, 240)),
        FULL_SCREEN(new AdSize(360, 640));
        
        private AdSize adSize;
        
        private Size(AdSize adSize) {
            this.adSize = adSize;
        }
        
        public AdSize getAdSize() {
            return adSize;
        }
    }
    
    public static final String CANONICAL_NAME = BannerAdFragment.class.getCanonicalName();
    
    /**
     * When present in the arguments, this id is used as is and remote config is skipped.
     */
    public static final String KEY_AD_UNIT_ID = "KEY_AD_UNIT_ID";
    
    private static final String KEY_TARGETING_KEYWORDS = "KEY_TARGETING_KEYWORDS";
    
    private static final String KEY_SIZE = "KEY_SIZE";
    
    /**
     * Checked by attachTo; while it is true no fragment is created and attachTo returns null.
     */
    private static boolean adsDisabled;
    
    private AdLoadCallback adListener;
    
    /**
     * Kept only so onDestroy can destroy the MoPub view; AdMob and DFP views are not held.
     */
    private MoPubView moPubView;
    
    public static interface AdLoadCallback {

    }

    /**
     * The targeting map is cast to Serializable, so a map type that is not Serializable throws
     * here; attachTo catches that, logs it and returns null.
     */
    private static BannerAdFragment newInstance(Size size, Map<String, String> targetingKeywords) {
        Bundle arguments = new Bundle();
        arguments.putSerializable(KEY_SIZE, size);
        arguments.putSerializable(KEY_TARGETING_KEYWORDS, (Serializable) targetingKeywords);
        BannerAdFragment fragment = new BannerAdFragment();
        fragment.setArguments(arguments);
        return fragment;
    }
    
    /**
     * Passes an empty HashMap so the MoPub path always has a map to add its own keywords to.
     */
    public static BannerAdFragment attachTo(FragmentManager fm, int containerId, Size size) {
        return attachTo(fm, containerId, size, new HashMap<String, String>());
    }

    /**
     * Adds the fragment to containerId with commitAllowingStateLoss, so the transaction goes
     * through even after state is saved. The result is null when ads are disabled or the
     * transaction throws, and the exception is sent to Crashlytics.
     */
    public static BannerAdFragment attachTo(FragmentManager fm, int containerId, Size size, Map<String, String> targetingKeywords) {
        BannerAdFragment fragment = null;
        if (!adsDisabled) {
            try {
                BannerAdFragment newFragment = newInstance(size, targetingKeywords);
                fm.beginTransaction().add(containerId, newFragment).commitAllowingStateLoss();
                fragment = newFragment;
            } catch (Exception e) {
                com.crashlytics.android.Crashlytics.logException(e);
            }
        }
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            
            String adUnitId = null;
            if (getArguments().containsKey(KEY_AD_UNIT_ID)) {
                adUnitId = getArguments().getString(KEY_AD_UNIT_ID);
            } else {
                // Throws NoAdUnitIdFoundException when neither remote key has a value; the catch
                // below logs it and the no-ad fallback follows.
                adUnitId = resolveAdUnitId();
            }

            Log.i(TAG, "adUnitId: " + adUnitId);
            if (!StringUtils.isEmpty(adUnitId)) {
                
                // Every network branch returns this wrapper around its ad view.
                ScrollView scrollView = new ScrollView(getActivity());
                scrollView.setVerticalScrollBarEnabled(false);
                scrollView.setFillViewport(true);
                
                // Order matters: the first network that is enabled and accepts the id's format
                // wins, so an id passing several checks goes to AdMob before DFP, and DFP before
                // MoPub.
                if (AdUtils.isNetworkSupported(AdUtils.AdNetwork.ADMOB) && AdUtils.isAdmobAppId(adUnitId)) {
                    
                    Log.i(TAG, "Loading AdMob");
                    
                    final AdView adView = new AdView(getActivity());
                    adView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    // Hidden until onAdLoaded, so a slot whose ad fails takes no space.
                    adView.setVisibility(View.GONE);
                    adView.setAdUnitId(adUnitId);
                    adView.setAdSize(((Size) getArguments().getSerializable(KEY_SIZE)).getAdSize());
                    
                    AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
                    // The emulator is always a test device; a debuggable build also registers this
                    // device by its Android id.
                    adRequestBuilder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
                    if (AppInfo.isDebuggable(getActivity())) {
                        adRequestBuilder.addTestDevice(AppInfo.getAndroidId(getActivity()));
                    }
                    
                    AdRequest adRequest = adRequestBuilder.build();
                    adView.loadAd(adRequest);
                    adView.setAdListener(new AdListener() {

                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            Log.i(TAG, "onAdFailedToLoad errorCode: " + errorCode);
                            if (BannerAdFragment.this.adListener != null) {
                            }
                        }

                        @Override
                        public void onAdLoaded() {
                            Log.i(TAG, "onAdLoaded");
                            adView.setVisibility(View.VISIBLE);
                            if (BannerAdFragment.this.adListener != null) {
                            }
                        }

                    });
                    
                    scrollView.addView(adView);
                    return scrollView;

                } else if (AdUtils.isNetworkSupported(AdUtils.AdNetwork.DFP) && AdUtils.isAdUnitId(adUnitId)) {
                    
                    Log.i(TAG, "Loading DFP ");
                    
                    final PublisherAdView adView = new PublisherAdView(getActivity());
                    adView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    adView.setVisibility(View.GONE);
                    adView.setAdUnitId(adUnitId);
                    // DFP accepts a list of sizes, but only the one Size from the arguments is
                    // passed.
                    adView.setAdSizes(((Size) getArguments().getSerializable(KEY_SIZE)).getAdSize());
                    
                    PublisherAdRequest.Builder adRequestBuilder = new PublisherAdRequest.Builder();
                    adRequestBuilder.addTestDevice(PublisherAdRequest.DEVICE_ID_EMULATOR);
                    if (AppInfo.isDebuggable(getActivity())) {
                        adRequestBuilder.addTestDevice(AppInfo.getAndroidId(getActivity()));
                    }
                    
                    adView.loadAd(adRequestBuilder.build());
                    adView.setAdListener(new AdListener() {

                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            Log.i(TAG, "onAdFailedToLoad errorCode: " + errorCode);
                            if (BannerAdFragment.this.adListener != null) {
                            }
                        }

                        @Override
                        public void onAdLoaded() {
                            Log.i(TAG, "onAdLoaded");
                            adView.setVisibility(View.VISIBLE);
                            if (BannerAdFragment.this.adListener != null) {
                            }
                        }

                    });
                    scrollView.addView(adView);
                    return scrollView;

                } else if (AdUtils.isNetworkSupported(AdUtils.AdNetwork.MOPUB) && AdUtils.isHexString(adUnitId)) {
                    Log.i(TAG, "Loading MoPub");
                    final MoPubView adView  = new MoPubView(getActivity());
                    Size size = (Size) getArguments().getSerializable(KEY_SIZE);
                    AdSize adSize = size.getAdSize();
                    Log.i(TAG, "Requested Ad Size: " + adSize.getHeight());
                    // MoPub gets an explicit pixel height converted from the AdSize's dp height.
                    // For example, COVER_IMAGE asks for 240dp, turned into pixels for the screen
                    // density.
                    adView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, CommonUtils.dpToPx(getActivity(), adSize.getHeight())));
                    adView.setVisibility(View.GONE);
                    adView.setAdUnitId(adUnitId);

                    // Adds three keys to the map read from the arguments, replacing any caller
                    // value under the same keys.
                    @SuppressWarnings("unchecked")
                    Map<String, String> targetingKeywords = (Map<String, String>) getArguments().getSerializable(KEY_TARGETING_KEYWORDS);
                    targetingKeywords.put("attribution_target", JalronoTracker.getInstance().getAttributionTarget().name());
                    targetingKeywords.put("app_version", AppInfo.getVersionName(getActivity()));
                    targetingKeywords.put("sim_operator", SimUtils.getSimOperatorName(getActivity()));
                    // The combined map is handed to MoPub as a single string built by
                    // AdUtils.toParamString.
                    adView.setKeywords(AdUtils.toParamString(targetingKeywords));
                    adView.loadAd();
                    
                    adView.setBannerAdListener(new MoPubView.BannerAdListener() {

                        @Override
                        public void onBannerLoaded(MoPubView banner) {
                            Log.i(TAG, "onAdLoaded");
                            adView.setVisibility(View.VISIBLE);
                            if (BannerAdFragment.this.adListener != null) {
                            }
                        }
                        
                        @Override
                        public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
                            Log.i(TAG, "onBannerFailed errorCode: " + errorCode);
                            if (BannerAdFragment.this.adListener != null) {
                            }
                        }
                        
                        @Override
                        public void onBannerExpanded(MoPubView banner) {

                        }
                        
                        @Override
                        public void onBannerCollapsed(MoPubView banner) {

                        }
                        
                        @Override
                        public void onBannerClicked(MoPubView banner) {

                        }

                    });

                    scrollView.addView(adView);
                    
                    // Stored so onDestroy can release it.
                    this.moPubView = adView;
                    
                    return scrollView;
                }
                
            }
        } catch (NoAdUnitIdFoundException e) {
            // A missing id is an expected case and is logged by message only; other exceptions
            // below are logged with their stack trace.
            Log.i(TAG, e.getMessage());
        } catch (Exception e) {
            Log.i(TAG, e.getMessage(), e);
        }
        // Reached when the id is blank, no network accepts it, or an exception was caught. The
        // support Fragment default returns null here, so no ad view is shown.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Tries the parent fragment's class name first when this fragment is nested, then the
     * activity's; if both values are blank it throws. For example, a BANNER inside HomeFragment in
     * MainActivity looks up ads_HomeFragment_BANNER, then ads_MainActivity_BANNER.
     */
    private String resolveAdUnitId() throws NoAdUnitIdFoundException {
        if (getParentFragment() != null) {
            String remoteKey = buildConfigKey(getParentFragment().getClass().getSimpleName());
            Log.i(TAG, "RemoteConstantKey: " + remoteKey);
            String adUnitId = RemoteConfig.getString(remoteKey, null);
            if (StringUtils.isNotBlank(adUnitId)) {
                return adUnitId;
            }
        } 
        
        String remoteKey = buildConfigKey(getActivity().getClass().getSimpleName());
        Log.i(TAG, "RemoteConstantKey: " + remoteKey);
        String adUnitId = RemoteConfig.getString(remoteKey, null);
        if (StringUtils.isNotBlank(adUnitId)) {
            return adUnitId;
        } else {
            throw new NoAdUnitIdFoundException();
        }

    }
    
    /**
     * Joins ads, the class name and the Size name with underscores, e.g.
     * ads_MainActivity_MEDIUM_RECTANGLE.
     */
    private String buildConfigKey(String className) {
        StringBuilder remoteKeyBuilder = new StringBuilder();
        remoteKeyBuilder.append("ads");
        remoteKeyBuilder.append("_");
        remoteKeyBuilder.append(className);
        remoteKeyBuilder.append("_");
        remoteKeyBuilder.append(((Size) getArguments().getSerializable(KEY_SIZE)).name());
        return remoteKeyBuilder.toString();
    }
    
    @Override
    public void onDestroy() {
        // Only the MoPub branch keeps a view that needs an explicit destroy.
        if (moPubView != null) {
            moPubView.destroy();
        }
        super.onDestroy();
    }
    
    /**
     * Signals that no checked remote config key held a non-blank id.
     */
    private class NoAdUnitIdFoundException extends Exception {

        private static final long serialVersionUID = -1610360202624570450L;

        public NoAdUnitIdFoundException() {
            super("No Ad Unit Id Found");
        }
        
    }
    
}
