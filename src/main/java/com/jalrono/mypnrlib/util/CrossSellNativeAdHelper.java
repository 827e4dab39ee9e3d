package com.jalrono.mypnrlib.util;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.jalrono.lib.components.promotion.ads.model.BaseAd;
import com.jalrono.lib.components.promotion.ads.model.BusAd;
import com.jalrono.lib.components.promotion.ads.model.CabAd;
import com.jalrono.lib.components.promotion.ads.model.CityDealAd;
import com.jalrono.lib.components.promotion.ads.model.FlightAd;
import com.jalrono.lib.components.promotion.ads.model.PackageAd;
import com.jalrono.mypnrlib.R;
import com.mopub.nativeads.NativeAdRenderer;
import com.mopub.nativeads.StaticNativeAd;

/**
 * Binds the app's own cross-sell creatives (the typed ads of CrossSellLoader) into the native ad layout.
 */
public class CrossSellNativeAdHelper {

    /** The click opens the typed ad's deep link; without a typed ad the native ad keeps its own link. */
    public static String getCtaUrl(Context context, BaseAd ad) {
        return ad == null ? null : ad.getDeepLink();
    }

    /** Own cross-sell creatives carry no third-party privacy icon. */
    public static void preRender(NativeAdRenderer.AdCategory adCategory, StaticNativeAd staticNativeAd, View view) {
        View privacyIcon = view.findViewById(R.id.iv_privacy_information_icon);
        if (privacyIcon != null) {
            privacyIcon.setVisibility(adCategory == NativeAdRenderer.AdCategory.CROSS_SELL ? View.GONE : View.VISIBLE);
        }
    }

    /** Shows the typed ad's route (or destination) as the ad's text. */
    public static void bindFields(Context context, StaticNativeAd nativeAd, BaseAd ad, View containerView) {
        String route = null;
        if (ad instanceof FlightAd) {
            route = ((FlightAd) ad).getOriginCode() + " - " + ((FlightAd) ad).getDestinationCode();
        } else if (ad instanceof BusAd) {
            route = ((BusAd) ad).getOriginStationName() + " - " + ((BusAd) ad).getDestinationStationName();
        } else if (ad instanceof CabAd) {
            route = ((CabAd) ad).getOriginStationName() + " - " + ((CabAd) ad).getDestinationStationName();
        } else if (ad instanceof CityDealAd) {
            route = ((CityDealAd) ad).getOriginCity() + " - " + ((CityDealAd) ad).getDestinationCity();
        } else if (ad instanceof PackageAd) {
            route = ((PackageAd) ad).getDestinationStationName();
        }
        TextView text = (TextView) containerView.findViewById(R.id.tv_text);
        if (route != null && text != null) {
            text.setText(route);
        }
    }
}
