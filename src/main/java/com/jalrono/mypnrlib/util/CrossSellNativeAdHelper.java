/*
 * Serves as the app's side of NativeAdRenderer's hooks for cross-sell ads. preRender hides the
 * privacy icon before fields are bound, and bindFields then overwrites the text and price views
 * from the typed ad. bindFields picks a route, a price and a currency for each ad type and hands
 * the price to formatPrice, which reads the chosen currency and its rate from CurrencyUtils.
 */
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
import com.jalrono.lib.utils.CurrencyUtils;
import com.jalrono.lib.utils.rates.Quote;
import com.jalrono.mypnrlib.R;
import com.mopub.nativeads.NativeAdRenderer;
import com.mopub.nativeads.StaticNativeAd;

import java.text.DecimalFormat;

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
            // Both branches set the visibility, so a view that showed a cross-sell ad before shows
            // the icon again for a third-party one.
            privacyIcon.setVisibility(adCategory == NativeAdRenderer.AdCategory.CROSS_SELL ? View.GONE : View.VISIBLE);
        }
    }

    /** Shows the typed ad's route (or destination) as the ad's text, and its price in the chosen currency. */
    public static void bindFields(Context context, StaticNativeAd nativeAd, BaseAd ad, View containerView) {
        // All three stay null for an unknown ad type or a null ad, because instanceof fails on
        // null. That leaves the text view as it is and clears the price.
        String route = null;
        Double price = null;
        Quote currency = null;
        if (ad instanceof FlightAd) {
            FlightAd flightAd = (FlightAd) ad;
            route = flightAd.getOriginCode() + " - " + flightAd.getDestinationCode();
            price = flightAd.getPrice();
            currency = flightAd.getCurrency();
        } else if (ad instanceof BusAd) {
            BusAd busAd = (BusAd) ad;
            route = busAd.getOriginStationName() + " - " + busAd.getDestinationStationName();
            price = busAd.getPrice();
            currency = busAd.getCurrency();
        } else if (ad instanceof CabAd) {
            CabAd cabAd = (CabAd) ad;
            route = cabAd.getOriginStationName() + " - " + cabAd.getDestinationStationName();
            price = cabAd.getPrice();
            currency = cabAd.getCurrency();
        } else if (ad instanceof CityDealAd) {
            CityDealAd cityDealAd = (CityDealAd) ad;
            route = cityDealAd.getOriginCity() + " - " + cityDealAd.getDestinationCity();
            // A city deal names no currency: its average price is in the rates' base currency.
            price = cityDealAd.getAvgPrice() == null ? null : cityDealAd.getAvgPrice().doubleValue();
        } else if (ad instanceof PackageAd) {
            PackageAd packageAd = (PackageAd) ad;
            route = packageAd.getDestinationStationName();
            price = packageAd.getPrice();
            currency = packageAd.getCurrency();
        }
        TextView text = (TextView) containerView.findViewById(R.id.tv_text);
        // Without a route, the view keeps whatever text it already had.
        if (route != null && text != null) {
            text.setText(route);
        }
        TextView priceText = (TextView) containerView.findViewById(R.id.tv_price);
        if (priceText != null) {
            // The text is set even when the price is null, so a price from an earlier bind does
            // not remain.
            priceText.setText(price == null ? null : formatPrice(price, currency));
        }
    }

    /**
     * The price converted from the ad's currency into the one chosen in the settings. A rate is what
     * one unit of the base currency buys, so the price goes back to the base first: 4650 INR (rate 1)
     * in USD (rate 0.012) is "$ 55.8".
     */
    private static String formatPrice(double price, Quote currency) {
        CurrencyUtils currencyUtils = CurrencyUtils.getInstance();
        String code = currencyUtils.getCurrencyCode();
        // With no currency, as for a city deal, the price is taken as already in the base currency
        // and is only multiplied by the chosen rate.
        double basePrice = currency == null ? price : price / currency.getAmount();
        double chosenPrice = basePrice * currencyUtils.getRate(code).getAmount();
        String symbol = currencyUtils.getCurrencySymbol(code);
        // DecimalFormat groups thousands and keeps at most two decimals, using the default
        // locale's symbols: 12345.678 becomes "12,345.68" in an English locale. When no symbol is
        // known, the currency code leads instead, as in "USD 55.8".
        return (symbol != null ? symbol : code) + " " + new DecimalFormat("#,##0.##").format(chosenPrice);
    }
}
