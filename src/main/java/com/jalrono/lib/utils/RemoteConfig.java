/*
 * Holds app-wide remote constants as one static JSONObject tagged with a _remoteConstantVersion.
 * init loads, in order, the JSON cached in the REMOTE_PREFS preferences, the JSON bundled as a raw
 * resource, and then, at most hourly and with a network, a copy fetched from baseUrl in the
 * background. A source replaces the constants only when its version is higher than the one held,
 * and each accepted copy is written back to the cache. The typed getters read these values with
 * defaults, and showUpdateDialog uses them to prompt for a Play Store update.
 */
package com.jalrono.lib.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.util.Log;

import com.github.johnpersano.supertoasts.SuperToast;
import com.github.johnpersano.supertoasts.util.Style;
import com.jalrono.lib.utils.HttpClient;

import java.io.InputStream;

import org.json.JSONObject;

public final class RemoteConfig {

	private static JSONObject remoteConstants;
	/**
	 * Starts at 0, so any JSON with version 1 or more is accepted first; init does not reset it.
	 */
	private static int remoteVersion = 0;
	private static Dialog updateDialog;

	/**
	 * Static for the process: once the user presses either button, non-forced prompts stop
	 * appearing until the process restarts.
	 */
	private static boolean dialogDismissed = false;

	private static String baseUrl;
	private static int resourceId;

	public static void init(Context context, int resourceId, String baseUrl) {

		remoteConstants = new JSONObject();

		RemoteConfig.baseUrl = baseUrl;
		RemoteConfig.resourceId = resourceId;

		String cachedJSON = context.getSharedPreferences("REMOTE_PREFS", Context.MODE_PRIVATE)
				.getString("RemoteConstantsJson", "");

		// Example: cached version 5 and bundled version 3 keep the cached constants, since 3 is
		// not above 5; after an app update bundling version 7, the bundled JSON wins and
		// overwrites the cache.
		if (StringUtils.isNotEmpty(cachedJSON)) {
			parseRemoteJson(context, cachedJSON);
		}
		
		parseRemoteJson(context, readRawResource(context, RemoteConfig.resourceId));

		refreshIfStale(context, false);

	}
	
	public static String getString(String key, String defaultValue) {
		String strVal = defaultValue;
		// Before init remoteConstants is null, and hasValue returns false for it, so every getter
		// then returns its default.
		if (JsonValues.hasValue(remoteConstants, key)) {
			strVal = JsonValues.getString(remoteConstants, key);
		}
		return strVal;
	}
	
	public static Integer getInteger(String key, Integer defaultValue) {
		Integer value = defaultValue;
		if (JsonValues.hasValue(remoteConstants, key)) {
			// A present value that cannot be read as an int makes this one-argument overload
			// return null, not defaultValue.
			value = JsonValues.getInteger(remoteConstants, key);
		}
		return value;
	}
	
	public static Long getLong(String key, Long defaultValue) {
		Long value = defaultValue;
		if (JsonValues.hasValue(remoteConstants, key)) {
			value = JsonValues.getLong(remoteConstants, key);
		}
		return value;
	}
	
	public static Boolean getBoolean(String key, Boolean defaultValue) {
		Boolean value = defaultValue;
		if (JsonValues.hasValue(remoteConstants, key)) {
			value = JsonValues.getBoolean(remoteConstants, key);
		}
		return value;
	}

	private static void saveJson(Context context, String json) {
		SharedPreferences.Editor prefsEditor = context.getSharedPreferences("REMOTE_PREFS", Context.MODE_PRIVATE).edit();
		prefsEditor.putString("RemoteConstantsJson", json);
		prefsEditor.commit();
	}
	
	private static String readRawResource(Context context, int resourceId) {
		String strJson = null;
		try {
			InputStream is = context.getResources().openRawResource(resourceId);
			byte[] buffer = new byte[is.available()];
			is.read(buffer);
			strJson = new String(buffer);			
		} catch (Exception e) {
			Log.e("RemoteConstants", "Error loading json file! ", e);
		}
		return strJson;
	}

	private static void refreshIfStale(Context context, boolean forceRefresh) {

		long lastUpdateTime = context.getSharedPreferences("REMOTE_PREFS", Context.MODE_PRIVATE).getLong("lastUpdate", 0);
		// A zero lastUpdate means no non-empty response has ever been received, so it forces a
		// fetch; init always passes false for forceRefresh.
		boolean forceUpdate = lastUpdateTime == 0 || forceRefresh;
		long currentTimeMillis = System.currentTimeMillis();

		// refresh at most once an hour unless forced
		if (isNetworkAvailable(context) && (currentTimeMillis >= lastUpdateTime + 60 * 60 * 1000 || forceUpdate)) {
			fetchRemoteConstants(context);
		}

	}

	private static boolean parseRemoteJson(Context context, String json) {
		boolean updated = false;
		if (StringUtils.isEmpty(json)) return false;
		try {
			JSONObject remoteJsonObject = new JSONObject(json);
			// A missing key throws JSONException and a non-Integer value throws
			// ClassCastException; both are caught below, leaving the current constants unchanged.
			Integer remoteVer = (Integer) remoteJsonObject.get("_remoteConstantVersion");
			if (remoteVer != null && remoteVer > remoteVersion) {
				remoteConstants = remoteJsonObject;
				remoteVersion = remoteVer;
				Log.i("RemoteConstants", "RemoteConstants updated to version: " + remoteVer);
				saveJson(context, json);
				updated = true;
			}
		} catch (Exception e) {
			Log.e("RemoteConstants", "Error parsing from json string to hashmap! ", e);
		}
		
		return updated;

	}

	private static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	private static void fetchRemoteConstants(final Context context) {

		try {

			AsyncTask<Void, Void, String> loadTask = new AsyncTask<Void, Void, String>() {

				@Override
				protected String doInBackground(Void... params) {
					Log.i("RemoteConstants", "doInBackground");
					String remoteJson = null;
					try {
						remoteJson = HttpClient.getInstance().fetch(String.class, baseUrl);
					} catch (Exception e) {
						remoteJson = null;
					}
					return remoteJson;
				}

				@Override
				protected void onPostExecute(String json) {
					// onPostExecute runs on the main thread, so the static constants are replaced
					// there rather than from the worker thread.
					cacheRemoteJson(json);
				}

				protected void cacheRemoteJson(String json) {
					if (StringUtils.isNotEmpty(json)) {
						parseRemoteJson(context, json);
						// The timestamp is written after any non-empty response, even one
						// parseRemoteJson rejected as not newer, so a failed or empty fetch is
						// retried at the next init while a stale one waits an hour.
						SharedPreferences.Editor prefsEditor = context.getSharedPreferences("REMOTE_PREFS", Context.MODE_PRIVATE).edit();
						prefsEditor.putLong("lastUpdate", System.currentTimeMillis());
						prefsEditor.commit();
					} else {
						Log.e("RemoteConstants", "Error retrieving remote json");
					}
				}
			};

			loadTask.execute();

		} catch (Exception e) {
			Log.e("RemoteConstants", "Error getting remote JSON file... ", e);
		}
	}

	public static void showUpdateDialog(final Context context) {

		// The context must be an Activity, since it is cast for isFinishing. A forced update skips
		// the dismissed and finishing checks, but a dialog already showing is never duplicated.
		boolean forcedUpdate = getBoolean("forcedUpdate", false);

		if ((forcedUpdate || !dialogDismissed && !((Activity) context).isFinishing())
				&& (updateDialog == null || !updateDialog.isShowing())) {

			int currentVersion = 0;
			try {
				currentVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				currentVersion = 0;
			}

			// Defaults to the installed version code, so without a remote versionNumber no dialog
			// appears; example: installed 40 and remote 42 shows it, remote 40 does not.
			Integer newVersion = getInteger("versionNumber", currentVersion);

			if (newVersion > currentVersion) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				String appUpdaterDiscription = getString("appUpdaterDescription",
						context.getString(AppResources.StringResources.appupdater_description));
				String lastChanges = getString("lastChanges", "");
				String appUpdaterTitle = context.getString(AppResources.StringResources.appupdater_title, getString("versionCode", ""));
				String appUpdaterOk = getString("appUpdaterOk",
						context.getString(AppResources.StringResources.appupdater_update_button));
				builder.setMessage(Html.fromHtml(appUpdaterDiscription+"<br/>"+lastChanges))
						.setTitle(appUpdaterTitle)
						.setIcon(context.getApplicationInfo().icon)
						.setCancelable(false)
						.setPositiveButton(appUpdaterOk,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int id) {

										Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
												+ context.getPackageName()));
										
										if (goToMarket.resolveActivity(context.getPackageManager()) != null) {
											context.startActivity(goToMarket);
										} else {
											SuperToast.create(context,
													"You will need Google Play Store to update this app!",
													2000,
													Style.getStyle(2, SuperToast.Animations.FLYIN))
													.show();
										}
										
										dialog.dismiss();
										dialogDismissed = true;

									}
								}
						);

				// Forced updates get no cancel button, and with setCancelable(false) the dialog
				// can then be closed only through the update button.
				if (!forcedUpdate) {
					String appUpdaterCancel = getString("appUpdaterCancel",
							context.getString(AppResources.StringResources.appupdater_cancel_button));
					builder.setNegativeButton(appUpdaterCancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									try {
										dialogDismissed = true;
										if (dialog != null) {
											dialog.dismiss();
										}
									} catch (Exception e) {
									}
								}
							});
				}

				updateDialog = builder.create();
				if (!((Activity) context).isFinishing()) {
					updateDialog.show();
				}
			}

		}

	}

}
