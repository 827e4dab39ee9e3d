/*
 * Works out the backend base URL from a chosen environment, derives the API host and domain
 * strings from it, and reports whether the device has an active connection. init loads the saved
 * choice into a volatile field. setEnvironment updates that field only after writing preferences.
 * getEnvironment falls back to a system-property check when nothing was saved. getBaseUrl is the
 * only source for the static, image, host and domain getters, so all of them change together when
 * the environment changes.
 */
package com.jalrono.lib.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.URI;

/**
 * Where the app's backend is, and whether the device is online. The backend is chosen by
 * environment, kept in preferences (AboutActivity's hidden picker sets it) and read back by init.
 * LOCAL is the stand-in server on this machine (stubs/backend): its base URL is the system
 * property jalrono.baseUrl, else http://127.0.0.1:8080. Without a saved choice the environment is
 * LOCAL when that property is set, else PRODUCTION.
 */
public final class NetworkUtils {

	public static final String BASE_URL_PROPERTY = "jalrono.baseUrl";

	private static final String PREFS = "com.jalrono.lib.utils.network";

	private static final String KEY_ENVIRONMENT = "ENVIRONMENT";

	public enum Environment {
		/** The production host is not part of this tree, so its URL stays unset. */
		PRODUCTION("Production", null),
		LOCAL("Local stand-in", "http://127.0.0.1:8080");

		private final String displayName;

		private final String baseUrl;

		Environment(String displayName, String baseUrl) {
			this.displayName = displayName;
			this.baseUrl = baseUrl;
		}

		public String getDisplayName() {
			return displayName;
		}
	}

	/**
	 * Null until init finds a saved choice or setEnvironment runs. While it is null,
	 * getEnvironment decides from the system property on every call.
	 */
	private static volatile Environment environment;

	/**
	 * Set only by init from the context, and visible to the rest of this package.
	 */
	static volatile String packageName;

	private NetworkUtils() {
	}

	/** Reads the saved environment back; called once at start. */
	public static void init(Context context) {
		packageName = context.getPackageName();
		String saved = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
				.getString(KEY_ENVIRONMENT, null);
		// Environment.valueOf throws IllegalArgumentException when the saved name matches no
		// constant, so init fails instead of keeping an unknown value.
		environment = saved == null ? null : Environment.valueOf(saved);
	}

	public static void setEnvironment(Context context, Environment env) {
		// commit writes synchronously, so the choice is stored before the field changes and before
		// any URL is built from it.
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
				.putString(KEY_ENVIRONMENT, env.name()).commit();
		environment = env;
	}

	public static Environment getEnvironment() {
		Environment env = environment;
		if (env != null) {
			return env;
		}
		return System.getProperty(BASE_URL_PROPERTY) != null ? Environment.LOCAL : Environment.PRODUCTION;
	}

	/** No trailing slash. */
	public static String getBaseUrl() {
		Environment env = getEnvironment();
		return env == Environment.LOCAL ? System.getProperty(BASE_URL_PROPERTY, env.baseUrl) : env.baseUrl;
	}

	public static String getStaticBaseUrl() {
		return getBaseUrl();
	}

	public static String getImageServerUrl() {
		return getBaseUrl();
	}

	/** host:port of the backend, or null when its URL is unset. */
	public static String getApiHost() {
		URI uri = baseUri();
		return uri == null ? null : uri.getPort() < 0 ? uri.getHost() : uri.getHost() + ":" + uri.getPort();
	}

	/** The backend's host, "" when its URL is unset; a login counts only on the domain it was made on. */
	public static String getDomain() {
		URI uri = baseUri();
		return uri == null ? "" : uri.getHost();
	}

	private static URI baseUri() {
		String baseUrl = getBaseUrl();
		// A null base yields null, so each caller can map it to its own empty value. URI.create
		// throws IllegalArgumentException on a malformed base URL.
		return baseUrl == null ? null : URI.create(baseUrl);
	}

	public static boolean isConnected(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when no network is active, hence the null check before
		// isConnected.
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
}
