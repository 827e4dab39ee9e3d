/*
 * Form-encodes strings as UTF-8 and appends a parameter map to a URL as a query string, in the
 * map's iteration order.
 */
package com.jalrono.lib.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Query building: values are form-encoded in UTF-8.
 */
public final class UrlUtils {

	private UrlUtils() {
	}

	public static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// The JVM always supports UTF-8, so this branch should not run. It is rethrown
			// unchecked so callers need no catch.
			throw new IllegalStateException(e);
		}
	}

	/** baseUrl plus the parameters as a query; parameters with a null value are left out. */
	public static String buildUrl(String baseUrl, Map<String, String> params) {
		StringBuilder url = new StringBuilder(baseUrl);
		// A base that already has a query is continued with '&'. For example, "a?x=1" plus {y:"2
		// 3"} gives "a?x=1&y=2+3", and "a" plus the same map gives "a?y=2+3".
		char separator = baseUrl.indexOf('?') < 0 ? '?' : '&';
		for (Map.Entry<String, String> param : params.entrySet()) {
			if (param.getValue() != null) {
				url.append(separator).append(encode(param.getKey())).append('=').append(encode(param.getValue()));
				// Set only after a pair is written, so a skipped null value never uses up the '?'.
				separator = '&';
			}
		}
		return url.toString();
	}
}
