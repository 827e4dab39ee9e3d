package com.jalrono.lib.utils;

import android.content.Context;

/**
 * A utility class for handling currency urls.
 */
public final class CurrencyUrls {
	
	/**
	 * Prepare currency url as required for searchFor currency action
	 */
	public static String getCurrencyUrl(Context context) {
		// Appends fixed query parameters to the base URL from NetworkUtils.
		String url = NetworkUtils.getBaseUrl()
				.concat("/action/content/currency?searchFor=currency&").concat("&ixi_src=iximaad");
		return url;
	}

}
