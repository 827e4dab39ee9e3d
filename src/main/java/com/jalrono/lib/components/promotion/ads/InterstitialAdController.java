/*
 * Loads and shows one full-screen interstitial for the hosting activity. AdMob or DFP ids use
 * Google's InterstitialAd, and hex ids use MoPubInterstitial. loadAd must run first: it resolves
 * the id from remote config under the activity's class name and starts a load. showAd then shows a
 * ready ad, clears it and preloads the next one. Closing or dismissing a shown ad finishes the
 * hosting activity. setFinishOnShow also launches InterstitialAdExitActivity just before showing.
 * destroy releases the current and the last shown MoPub ads.
 */
package com.jalrono.lib.components.promotion.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.jalrono.analytics.JalronoTracker;
import com.jalrono.lib.utils.AdUtils;
import com.jalrono.lib.utils.AppInfo;
import com.jalrono.lib.utils.RemoteConfig;
import com.jalrono.lib.utils.SimUtils;
import com.jalrono.lib.utils.StringUtils;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

import java.util.HashMap;
import java.util.Map;

/**
 * Helper for loading and showing interstitial ad
 * It adds a padding of 15 seconds, i.e. the interstitial ad is not shown again if it was shown in the last 15 seconds.
 */
public class InterstitialAdController {

    public static final String TAG = InterstitialAdController.class.getSimpleName();

    public static interface InterstitialAdCallback {

    }

    private com.google.android.gms.ads.InterstitialAd adMobInterstitial;
    
    /**
     * Static, so the gap between shows applies across every controller in the process; null means
     * nothing has been shown yet.
     */
    private static Long lastShownTime;
    
    /**
     * The Google listener and the MoPub listener both finish this activity when the ad closes.
     */
    private Activity context;
    
    private MoPubInterstitial moPubInterstitial;
    
    /**
     * Keeps the last resolved id: a failed resolve leaves the old value, and while it is null
     * showAd returns false.
     */
    private String adUnitId;
    
    private boolean finishActivityOnShow;
    
    private InterstitialAdCallback callback;
    
    /**
     * Set only on the MoPub path, as a copy of the caller's map plus three added keys; showAd
     * reuses it to preload the next ad.
     */
    private Map<String, String> targetingKeywords;
    
    /**
     * The last shown MoPub ad, kept so destroy can release it after moPubInterstitial has moved on
     * to a fresh one.
     */
    private MoPubInterstitial previousMoPubInterstitial;
    
    /**
     * While true, loadAd does nothing and showAd returns false.
     */
    private static boolean adsDisabled;

    public InterstitialAdController(Activity context) {
        this.context = context;
    }
    
    public void loadAd() {
        loadAd(new HashMap<String, String>());
    }

    public void loadAd(Map<String, String> targetingKeywords) {
        if (!adsDisabled) {
            try {
                // Throws when remote config has no non-blank value; the catch at the end of this
                // method logs it and loading stops.
                adUnitId = resolveAdUnitId();
                if (adUnitId != null) {
                	// AdMob and DFP ids both go through Google's InterstitialAd, and this path
                	// does not use the targeting map.
                	if ((AdUtils.isNetworkSupported(AdUtils.AdNetwork.ADMOB) && AdUtils.isAdmobAppId(adUnitId)) ||
                			AdUtils.isNetworkSupported(AdUtils.AdNetwork.DFP) && AdUtils.isAdUnitId(adUnitId)){
                        // Skips a new load while a loaded Google ad is waiting to be shown.
                        if (adMobInterstitial == null || !adMobInterstitial.isLoaded()) {
                            // Built on the application context, while the MoPub ad below takes the
                            // activity.
                            final com.google.android.gms.ads.InterstitialAd interstitialAd = new com.google.android.gms.ads.InterstitialAd(context.getApplicationContext());
                            interstitialAd.setAdUnitId(adUnitId);
                            final AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
                            adRequestBuilder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
                            if (AppInfo.isDebuggable(context)) {
                                adRequestBuilder.addTestDevice(AppInfo.getAndroidId(context));
                            }
                            final AdRequest adRequest = adRequestBuilder.build();
                            
                            interstitialAd.setAdListener(new AdListener() {
                            	
                                @Override
                                public void onAdLoaded() {
                                	super.onAdLoaded();
                                    Log.i(TAG, "Ad Loaded");
                                }
                                
                                @Override
                                public void onAdFailedToLoad(int errorCode) {
                                    Log.i(TAG, "onAdFailedToLoad: " + AdUtils.getErrorMessage(errorCode));
                                    // Only an internal error triggers another load with the same
                                    // request; any other error leaves the ad unloaded until loadAd
                                    // runs again.
                                    if (errorCode == AdRequest.ERROR_CODE_INTERNAL_ERROR) {
                                        interstitialAd.loadAd(adRequest);
                                    }
                                }

                                @Override
                                public void onAdClosed() {
                                    if (callback != null) {
                                    }
                                    // Runs whether or not finishOnShow was set.
                                    context.finish();
                                }
                            });
                            interstitialAd.loadAd(adRequest);
                            Log.i(TAG, "Loading Google Ad");
                            adMobInterstitial = interstitialAd;
                        }
                    } else if (AdUtils.isNetworkSupported(AdUtils.AdNetwork.MOPUB) 
                            && AdUtils.isHexString(adUnitId) && context instanceof Activity) {
                        // A ready MoPub ad is kept; otherwise a new one replaces the reference.
                        if (moPubInterstitial == null || !moPubInterstitial.isReady()) {
                            MoPubInterstitial interstitialAd = new MoPubInterstitial(context, adUnitId);
                            // Copies the map so the added keys do not change the caller's map; a
                            // null map throws here and the catch below logs it.
                            this.targetingKeywords = new HashMap<String, String>(targetingKeywords);
                            this.targetingKeywords.put("attribution_target", JalronoTracker.getInstance().getAttributionTarget().name());
                            this.targetingKeywords.put("app_version", AppInfo.getVersionName(context));
                            this.targetingKeywords.put("sim_operator", SimUtils.getSimOperatorName(context));
                            interstitialAd.setKeywords(AdUtils.toParamString(this.targetingKeywords));
                            interstitialAd.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {

                                @Override
                                public void onInterstitialShown(MoPubInterstitial interstitial) {

                                }

                                @Override
                                public void onInterstitialLoaded(MoPubInterstitial interstitial) {
                                    Log.i(TAG, "Ad Loaded");
                                }

                                @Override
                                public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {

                                }

                                @Override
                                public void onInterstitialDismissed(MoPubInterstitial interstitial) {
                                    if (callback != null) {
                                    }
                                    context.finish();
                                }

                                @Override
                                public void onInterstitialClicked(MoPubInterstitial interstitial) {

                                }
                                
                            });
                            interstitialAd.load();
                            Log.i(TAG, "Loading MoPub Ad");
                            this.moPubInterstitial = interstitialAd;
                        }
                    }
                }
            } catch (Exception e) {
                Log.i(TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * Stores the callback, then shows only if the id matches a network, an ad is loaded, and at
     * least 15000 ms have passed since any controller's last show. Example: after a show at 10000
     * ms, a call at 20000 ms sees a gap of 10000 and returns false, while a call at 25000 ms
     * shows. Returns true only when show was called.
     */
    public boolean showAd(InterstitialAdCallback callback) {
        boolean shown = false;
        if (!adsDisabled) {
            if (adUnitId != null) {
                try {
                    this.callback = callback;
                	// Unlike loadAd, this routing checks only the id's format, not whether the
                	// network is enabled.
                	if (AdUtils.isAdmobAppId(adUnitId) || AdUtils.isAdUnitId(adUnitId)){
                        if (adMobInterstitial != null 
                                && (lastShownTime == null || (System.currentTimeMillis() - lastShownTime) >= 15*1000)
                                && adMobInterstitial.isLoaded()) {
                            // The exit activity is started just before show is called.
                            if (finishActivityOnShow) {
                                startExitActivity(context);
                            }
                            adMobInterstitial.show();
                            lastShownTime = System.currentTimeMillis();
                            // Clearing the shown ad lets loadAd's loaded check pass, so a fresh ad
                            // is fetched at once.
                            adMobInterstitial = null;
                            loadAd(targetingKeywords);
                            shown = true;
                        }
                    } else if (AdUtils.isHexString(adUnitId) && moPubInterstitial != null) {
                        if ((lastShownTime == null || (System.currentTimeMillis() - lastShownTime) >= 15*1000)
                                && moPubInterstitial.isReady()) {
                            if (finishActivityOnShow) {
                                startExitActivity(context);
                            }
                            moPubInterstitial.show();
                            lastShownTime = System.currentTimeMillis();
                            // The shown ad moves to previousMoPubInterstitial so destroy still
                            // reaches it, and clearing moPubInterstitial lets loadAd fetch the
                            // next one with the stored keywords.
                            previousMoPubInterstitial = moPubInterstitial;
                            moPubInterstitial = null;
                            loadAd(targetingKeywords);
                            shown = true;
                        }
                    }
                } catch (Exception e) {
    				Log.i(TAG, e.getMessage());
    			}
            }
        }
        return shown;
    }

    public boolean showAd() {
        return showAd(null);
    }
    
    /**
     * NEW_TASK allows the start from any Context, and NO_ANIMATION suppresses the transition.
     */
    private static void startExitActivity(Context context) {
    	final Intent intent = new Intent(context, InterstitialAdExitActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        Log.i(TAG, "Starting Exit Activity");
        context.startActivity(intent);
    }
    
	/**
	 * Call when the hosting activity ends; Google interstitials are not released here.
	 */
	public void destroy() {
    	if (moPubInterstitial != null) {
    		moPubInterstitial.destroy();
    	}
		if (previousMoPubInterstitial != null) {
			previousMoPubInterstitial.destroy();
		}
    }

    /**
     * When true, each successful show also starts InterstitialAdExitActivity.
     */
    public void setFinishOnShow(boolean finishActivityOnShow) {
        this.finishActivityOnShow = finishActivityOnShow;
    }

    /**
     * Looks up ads_ActivityName_INTERSTITIAL, e.g. ads_MainActivity_INTERSTITIAL, and throws when
     * the value is blank.
     */
    private String resolveAdUnitId() throws NoAdUnitIdFoundException {
        
        String remoteKey = buildConfigKey(context.getClass().getSimpleName());
        Log.i(TAG, "RemoteConstantKey: " + remoteKey);
        String adUnitId = RemoteConfig.getString(remoteKey, null);
        if (StringUtils.isNotBlank(adUnitId)) {
            return adUnitId;
        } else {
            throw new NoAdUnitIdFoundException();
        }
    }

	private String buildConfigKey(String className) {
        StringBuilder remoteKeyBuilder = new StringBuilder();
        remoteKeyBuilder.append("ads");
        remoteKeyBuilder.append("_");
        remoteKeyBuilder.append(className);
        remoteKeyBuilder.append("_");
        remoteKeyBuilder.append("INTERSTITIAL");
        return remoteKeyBuilder.toString();
    }

    private class NoAdUnitIdFoundException extends Exception {

        private static final long serialVersionUID = -1610360202624570450L;

        public NoAdUnitIdFoundException() {
            super("No Ad Unit Id Found");
        }
        
    }
    
}
