package com.jalrono.lib.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.jalrono.lib.utils.rates.Quote;
import com.jalrono.lib.utils.tasks.CurrencyDownloadTask;

import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This singleton helps in handling all currency-related tasks for the apps, including getting the currency code, symbol and rate.
 */

public class CurrencyUtils {
	private static final String TAG = CurrencyUtils.class.getSimpleName();

	private SharedPreferences preferences;
	
	private Context context;
	
	private static CurrencyUtils instance = null;
	private String selectedCurrency;
	private Map<String, Quote> ratesByCode;
	private ArrayList<Quote> rateList;
	
	public static void init(Context context) {

		long lastRatesUpdate = CurrencyUtils.getLastRatesUpdateTime(context);
		
		Long timeCurrent = System.currentTimeMillis();
		// 86400000 ms is one day (24 × 60 × 60 × 1000). The stored time defaults to 0, so a first
		// run always starts a download.
		if(timeCurrent - lastRatesUpdate > 86400000L) {
			new CurrencyDownloadTask(context).execute((Void) null);
		}

		// Reads whatever rates are stored when it is built, not those of the download started
		// above.
		instance = new CurrencyUtils(context);
	}
	
	private CurrencyUtils(Context context) {
		this.context = context;
		
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Falls back to the rates bundled as a raw resource when nothing is stored under
		// GET_CURRENCY_RATES.
		String ratesAsJson = preferences.getString("GET_CURRENCY_RATES", CommonUtils.readRawResourceAsString(context, R.raw.static_currency_conversion_rates));
		
		this.ratesByCode = new HashMap<String, Quote>();
		this.rateList = new ArrayList<Quote>();
		
		try {
			JSONArray jsonArray = new JSONArray(ratesAsJson);
			
			for(int i = 0; i < jsonArray.length(); i++) {
				JSONObject json = (JSONObject) jsonArray.get(i);

				// Entries without a code or a rate are skipped; symbol may be missing.
				if (JsonValues.hasValue(json, "code") && JsonValues.hasValue(json, "rate")) {
					Quote rate = new Quote(
							JsonValues.getString(json, "code"),
							JsonValues.getString(json, "symbol"),
							JsonValues.getDouble(json, "rate"));
					ratesByCode.put(JsonValues.getString(json, "code"), rate);
					rateList.add(rate);
				}
			}
		} catch (JSONException e) {
			// Malformed rate data is ignored; rates read so far are kept
		}

	}
	
	/**
	 * Returns the instance of currency utils.
	 * The singleton is initialized when init(Context) is called, and can then be used afterwards.
	 * @return the instance, or null if init(Context) has not been called
	 */
	public static CurrencyUtils getInstance(){
		if(instance == null){
			Log.e(TAG, "init currencyUtils from Application file  to use it");
			return null;
		}
		return instance;
	}
	
	/**
	 * Returns the symbol of the currency specified by 'currencyCode'.
	 * If currencyCode is null, then it uses the selected currency.
	 * 
	 * @return the symbol, or null if the currency is unknown
	 */
	public String getCurrencySymbol (String currencyCode) {
		if (null == currencyCode) {
			currencyCode = this.getCurrencyCode();
		}
		
		// These four symbols are fixed and do not need an entry in the rate data.
		if (currencyCode.equalsIgnoreCase("INR")) {
			return "\u20B9";
		} else if (currencyCode.equalsIgnoreCase("USD")) {
			return "$";
		} else if (currencyCode.equalsIgnoreCase("GBP")) {
			return "\u00A3";
		} else if (currencyCode.equalsIgnoreCase("EUR")) {
			return "\u20AC";
		} else if (ratesByCode.containsKey(currencyCode)) {
			// Other codes get the platform's symbol, but only if the rate data lists them.
			return Currency.getInstance(currencyCode).getSymbol();
		} else {
			return null;
		}
	}
	
	/**
	 * Returns the rate of the specified currency.
	 * 
	 * @return the stored rate, or a rate of 1 if no rate is found
	 */
	public Quote getRate (String currencyCode) {
		if (null != ratesByCode && ratesByCode.containsKey(currencyCode)) {
			return this.ratesByCode.get(currencyCode);
		} else {
			// A rate of 1 for unknown codes leaves amounts unchanged, and the code is also used as
			// the symbol.
			return new Quote(currencyCode, currencyCode, 1);
		}
	}
	
	/**
	 * Returns the currency code which was selected by the user in the settings.
	 * If user has not yet selected any currency, it will defaults to INR.
	 */
	public String getCurrencyCode () {
		// Read once and cached, so later changes to the preference are not seen by this instance.
		if (null == selectedCurrency) {
			SharedPreferences	sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
			selectedCurrency = sharedPreferences.getString(context.getResources().getString(R.string.prefCurrency), "INR");
		}
		return selectedCurrency;
	}
	
	private static long getLastRatesUpdateTime(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPreferences.getLong("PREF_LAST_CURRENCY_RATES_TASK_COMPLETE_TIME", 0);
	}
	
}
