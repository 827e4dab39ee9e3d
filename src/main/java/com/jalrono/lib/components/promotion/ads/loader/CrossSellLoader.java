/*
 * Fetches travel ads in the background for a route and turns the JSON responses into BaseAd
 * objects. loadInBackground calls loadAds, which, depending on Params.mode, fetches a city-deal ad
 * from the bbc endpoint, a list of cross-sell ads, or both in that order, and returns them in one
 * list. The static helpers can also be used alone: buildBbcUrl with parseCityDeal for the city
 * deal, and buildCrossSellUrl with parseAds and parseAd for the cross-sell list. Network and parse
 * failures are printed or ignored, so the loader returns whatever ads it got, possibly none.
 */
package com.jalrono.lib.components.promotion.ads.loader;

import static com.jalrono.lib.utils.JsonValues.getDouble;
import static com.jalrono.lib.utils.JsonValues.getInteger;
import static com.jalrono.lib.utils.JsonValues.getJSONArray;
import static com.jalrono.lib.utils.JsonValues.getJSONObject;
import static com.jalrono.lib.utils.JsonValues.getString;
import static com.jalrono.lib.utils.JsonValues.hasValue;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import com.jalrono.lib.components.promotion.ads.model.BaseAd;
import com.jalrono.lib.components.promotion.ads.model.BusAd;
import com.jalrono.lib.components.promotion.ads.model.CabAd;
import com.jalrono.lib.components.promotion.ads.model.CityDealAd;
import com.jalrono.lib.components.promotion.ads.model.FlightAd;
import com.jalrono.lib.components.promotion.ads.model.PackageAd;
import com.jalrono.lib.utils.CurrencyUtils;
import com.jalrono.lib.utils.DateUtils;
import com.jalrono.lib.utils.HttpClient;
import com.jalrono.lib.utils.NetworkUtils;
import com.jalrono.lib.utils.StringUtils;
import com.jalrono.lib.utils.UrlUtils;

import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CrossSellLoader extends AsyncTaskLoader<List<BaseAd>> {

	private static final String TAG = CrossSellLoader.class.getSimpleName();

	/**
	 * BLABLA fetches only the city deal, CROSS_SELL only the cross-sell list, and
	 * BLABLA_CROSS_SELL both.
	 */
	public static enum Mode {
		BLABLA, CROSS_SELL, BLABLA_CROSS_SELL
	}

	public static class Params implements Serializable {

		private Mode mode;

		private String type;

		private String origin;

		private String destination;

		/**
		 * Not a constructor argument: it stays false until setWaitlisted is called and is sent as
		 * isWaitlisted.
		 */
		private boolean waitlisted;

		private boolean tatkal;

		private String travelClass;

		private Date travelDate;

		public Params(Mode mode, String type, String origin, String destination, String travelClass, Date travelDate) {
			this.mode = mode;
			this.type = type;
			this.origin = origin;
			this.destination = destination;
			this.travelClass = travelClass;
			this.travelDate = travelDate;
		}

		/**
		 * Shorter form that requests both kinds of ads.
		 */
		public Params(String type, String origin, String destination, String travelClass, Date travelDate) {
			this(Mode.BLABLA_CROSS_SELL, type, origin, destination, travelClass, travelDate);
		}

		public Mode getMode() {
			return mode;
		}

		public String getType() {
			return type;
		}

		public String getOrigin() {
			return origin;
		}

		public String getDestination() {
			return destination;
		}

		public String getTravelClass() {
			return travelClass;
		}

		public Date getTravelDate() {
			return travelDate;
		}

		public boolean isTatkal() {
			return tatkal;
		}

		public boolean isWaitlisted() {
			return waitlisted;
		}

		public void setWaitlisted(boolean waitlisted) {
			this.waitlisted = waitlisted;
		}
	}

	private Params params;

	public CrossSellLoader(Context context, Params params) {
		super(context);
		this.params = params;
	}

	@Override
	public List<BaseAd> loadInBackground() {
		return loadAds();
	}

	/**
	 * The result is never null; the city deal, if any, comes first, followed by the cross-sell ads
	 * in response order.
	 */
	public List<BaseAd> loadAds() {
		List<BaseAd> ads = new ArrayList<BaseAd>();
		// The outer try catches any exception from URL building or parsing, so the method returns
		// the ads already collected instead of failing the loader.
		try {
			if (Mode.BLABLA == params.getMode() || Mode.BLABLA_CROSS_SELL == params.getMode()) {
				// The city deal needs type, origin and destination; if any is null that request is
				// skipped, while the cross-sell step can still run. The travel date may be null.
				if (params.getType() != null && params.getOrigin() != null && params.getDestination() != null) {
					String cityDealUrl = buildBbcUrl(getContext(), params.getType(), params.getOrigin(),
							params.getDestination(), params.getTravelDate());
					try {
						CityDealAd cityDeal = parseCityDeal(HttpClient.getInstance().fetch(JSONObject.class,
								cityDealUrl));
						if (cityDeal != null) {
							ads.add(cityDeal);
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			if (Mode.CROSS_SELL == params.getMode() || Mode.BLABLA_CROSS_SELL == params.getMode()) {
				String url = buildCrossSellUrl(params);
				try {
					List<BaseAd> crossSellAds = parseAds(HttpClient.getInstance().fetch(JSONObject.class, url));
					// parseAds returns null when data is missing, empty or malformed, hence the
					// check before addAll.
					if (crossSellAds != null) {
						ads.addAll(crossSellAds);
					}
				} catch (IOException e) {
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ads;
	}

	/**
	 * Returns null, not an empty list, when data is absent or empty. A JSONException on any
	 * element discards the whole list, including entries already parsed, while entries parseAd
	 * returns null for are just skipped. Example: data holding BUS, an unknown TRAIN and CAB
	 * entries gives a two-element list.
	 */
	public static List<BaseAd> parseAds(JSONObject jsonObject) {
		List<BaseAd> ads = null;

		try {
			final JSONArray adArray = getJSONArray(jsonObject, "data");
			if (adArray != null && adArray.length() > 0) {
				ads = new ArrayList<BaseAd>();
				for (int i = 0; i < adArray.length(); i++) {
					BaseAd ad = parseAd(adArray.getJSONObject(i));
					if (ad != null) {
						ads.add(ad);
					}
				}
			}
		} catch (JSONException e) {
			ads = null;
		}

		return ads;
	}

	/**
	 * Matches BUS, FLIGHT, CAB and PACKAGE case-insensitively; any other or missing type gives
	 * null. Any exception while reading fields is printed and also gives null, so parseAds skips
	 * that one entry. Duration is parsed from a string for BUS and FLIGHT but read as an integer
	 * for CAB.
	 */
	private static BaseAd parseAd(JSONObject jsonObject) {

		String type = getString(jsonObject, "type");
		if (type != null) {
			// Upper-cased so the stored type is uniform, e.g. "bus" is stored as "BUS".
			type = type.toUpperCase();
		}
		Log.i(TAG, "ResponseType: " + type);

		try {
			if ("BUS".equalsIgnoreCase(type)) {
				BusAd ad = new BusAd();
				ad.setType(type);
				ad.setOriginStationName(getString(jsonObject, "originStationName"));
				ad.setDestinationStationName(getString(jsonObject, "destinationStationName"));
				ad.setTourOperator(getString(jsonObject, "tourOperator"));
				ad.setDuration(Integer.parseInt(getString(jsonObject, "duration")));
				ad.setPrice(getDouble(jsonObject, "price").doubleValue());
				ad.setDeepLink(getString(jsonObject, "appDeepLink"));
				// Stores the Quote that CurrencyUtils returns for the currency code, not the raw
				// code.
				ad.setCurrency(CurrencyUtils.getInstance().getRate(getString(jsonObject, "currency")));
				return ad;
			} else if ("FLIGHT".equalsIgnoreCase(type)) {
				FlightAd ad = new FlightAd();
				ad.setType(type);
				ad.setOriginCode(getString(jsonObject, "originCode"));
				ad.setDestinationCode(getString(jsonObject, "destinationCode"));
				ad.setDuration(Integer.parseInt(getString(jsonObject, "duration")));
				ad.setPrice(getDouble(jsonObject, "price").doubleValue());
				ad.setCurrency(CurrencyUtils.getInstance().getRate(getString(jsonObject, "currency")));
				ad.setDeepLink(getString(jsonObject, "appDeepLink"));
				return ad;
			} else if ("CAB".equalsIgnoreCase(type)) {
				CabAd ad = new CabAd();
				ad.setType(type);
				ad.setOriginStationName(getString(jsonObject, "originStationName"));
				ad.setDestinationStationName(getString(jsonObject, "destinationStationName"));
				ad.setCurrency(CurrencyUtils.getInstance().getRate(getString(jsonObject, "currency")));
				ad.setPrice(getDouble(jsonObject, "price").doubleValue());
				ad.setDuration(getInteger(jsonObject, "duration").intValue());
				ad.setDeepLink(getString(jsonObject, "appDeepLink"));
				return ad;
			} else if ("PACKAGE".equalsIgnoreCase(type)) {
				PackageAd ad = new PackageAd();
				ad.setType(type);
				ad.setDestinationStationName(getString(jsonObject, "destinationStationName"));
				ad.setNights(getInteger(jsonObject, "nights").intValue());
				ad.setDays(getInteger(jsonObject, "days").intValue());
				ad.setPrice(getDouble(jsonObject, "price").doubleValue());
				ad.setCurrency(CurrencyUtils.getInstance().getRate(getString(jsonObject, "currency")));
				ad.setDeepLink(getString(jsonObject, "appDeepLink"));
				return ad;
			}
		} catch (Exception e) {
			// Exception is thrown while accessing elements in json
			// So, return null;
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Type and class are appended as they are, while origin and destination go through
	 * UrlUtils.encode. Example: type TRAIN, destination Pune, not waitlisted, class SL gives
	 * ".../api/v2/ads/crosssell?type=TRAIN&origin=...&destination=Pune&isWaitlisted=false&isTatkal=false&class=SL".
	 */
	public static String buildCrossSellUrl(Params params) {

		String url = NetworkUtils.getBaseUrl() + "/api/v2/ads/crosssell?type=" + params.getType() + "&origin="
				+ UrlUtils.encode(params.getOrigin()) + "&destination=" + UrlUtils.encode(params.getDestination()) + "&isWaitlisted="
				+ params.isWaitlisted() + "&isTatkal=" + params.isTatkal();

		// Travel date and class are optional: each is appended only when present, and a null or
		// empty class is left out.
		if (params.getTravelDate() != null) {
			url = url + "&travelDate=" + DateUtils.formatWithPattern(params.getTravelDate(), "ddMMyyyy");
		}
		if (StringUtils.isNotEmpty(params.getTravelClass())) {
			url = url + "&class=" + params.getTravelClass();
		}

		return url;
	}

	/**
	 * Returns null when response is null or has no data; otherwise it builds the ad even if single
	 * fields are absent. The type is fixed to BLABLA rather than read from the JSON, and the
	 * deeplink and appinstalllink keys are lower-case here.
	 */
	public static CityDealAd parseCityDeal(JSONObject response) {
		if (response != null && hasValue(response, "data")) {
			JSONObject data = getJSONObject(response, "data");
			CityDealAd ad = new CityDealAd();
			ad.setType("BLABLA");
			ad.setOriginCity(getString(data, "originCity"));
			ad.setDestinationCity(getString(data, "destinationCity"));
			ad.setAvgPrice(getInteger(data, "avgPrice"));
			ad.setLink(getString(data, "link"));
			ad.setDeepLink(getString(data, "deeplink"));
			ad.setAppInstallLink(getString(data, "appinstalllink"));
			return ad;
		}
		return null;
	}

	/**
	 * source is chosen by the running app's package name; for any other package it stays null and
	 * the concatenation writes "source=null".
	 */
	public static String buildBbcUrl(Context context, String type, String origin, String destination, Date travelDate) {

		String source = null;
		if ("com.example.train".equals(context.getPackageName())) {
			source = "APP-TRAIN";
		} else if ("com.example.bus".equals(context.getPackageName())) {
			source = "APP-BUS";
		} else if ("com.jalrono.mypnr".equals(context.getPackageName())) {
			source = "APP-PNR";
		}

		StringBuilder bbcUrl = new StringBuilder(NetworkUtils.getBaseUrl()).append("/rest/ads/bbc?type=" + type)
				.append("&origin=" + UrlUtils.encode(origin)).append("&destination=" + UrlUtils.encode(destination))
				.append("&source=" + source).append("&mobile=true");

		if (travelDate != null) {
			// This endpoint takes dd-MM-yyyy with an English locale, unlike the ddMMyyyy used for
			// cross-sell; a new formatter is made on each call.
			bbcUrl.append("&travelDate=" + new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH).format(travelDate));
		}

		return bbcUrl.toString();
	}

}
