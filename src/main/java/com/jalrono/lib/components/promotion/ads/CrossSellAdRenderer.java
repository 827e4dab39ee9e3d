/*
 * Holds a native-ad callback base that binds cross-sell data to MoPub static native ads.
 * setTypeToCrossSellResponse sets the shared map. When binding fields, it is looked up by the
 * upper-cased creative type extra; when a CTA URL is requested, by the upper-cased ad unit id.
 * Subclasses get the matching BaseAd, or null when the map is unset or has no entry.
 */
package com.jalrono.lib.components.promotion.ads;

import android.util.Log;
import android.view.View;

import com.jalrono.lib.components.promotion.ads.model.BaseAd;
import com.mopub.nativeads.NativeAdRenderer;
import com.mopub.nativeads.StaticNativeAd;

import java.util.Map;

public class CrossSellAdRenderer extends AdTag {
	
	public static final String TAG = CrossSellAdRenderer.class.getSimpleName();

	public abstract static class CrossSellCallbacks implements NativeAdRenderer.Callbacks {
		
		/**
		 * Null until set; while it is null both lookups pass null to the subclass.
		 */
		private Map<String, BaseAd> typeToCrossSellResponse;
	    
    	@Override
		public void onBindCustomFields(StaticNativeAd staticNativeAd, View rootView) {
    		BaseAd crossSellResponse = null;
	        if (typeToCrossSellResponse != null) {
	            // The jalrono_creative_type extra is required, and a missing one throws. Its value
	            // is upper-cased before the lookup, so map keys must be upper case.
	            crossSellResponse = typeToCrossSellResponse.get(staticNativeAd.getExtras().get("jalrono_creative_type").toString().toUpperCase());
	        }
	        
	        Log.i(TAG, "Crosssell Response: " + crossSellResponse);
	        
	        onBindCustomFields(staticNativeAd, crossSellResponse, rootView);
	    }
	    
	    @Override
		public String onRequestCustomCtaUrl(String adUnitId) {
	        BaseAd crossSellResponse = null;
	        if (typeToCrossSellResponse != null) {
	            crossSellResponse = typeToCrossSellResponse.get(adUnitId.toUpperCase());
	        }
	        // The subclass builds the URL from the matched item, which may be null.
	        return onRequestCustomCtaUrl(crossSellResponse);
	    }
	    
	    public void setTypeToCrossSellResponse(Map<String, BaseAd> typeToCrossSellResponse) {
	        this.typeToCrossSellResponse = typeToCrossSellResponse;
	    }
	    
	    public abstract void onBindCustomFields(StaticNativeAd staticNativeAd, BaseAd crossSellData, View rootView);
	    
	    public abstract String onRequestCustomCtaUrl(BaseAd item);
    	
	}
	
	
}
