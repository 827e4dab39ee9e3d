/*
 * Typed readers over org.json objects that share one rule: an absent key or a JSON null yields
 * null, a value the typed getter rejects yields the default, and only JSONException is caught. The
 * two-argument overloads pass a null default, so for them every miss is null. The json argument
 * must be non-null except in hasValue, which RemoteConfig checks before reading.
 */
package com.jalrono.lib.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonValues {
	
	public static String getString(JSONObject json, String key) {
		return getString(json, key, null);
	}
	
	/**
	 * Returns the value for the key, or null if it is absent or null.
	 * The given value is only returned when reading the value fails.
	 */
	public static String getString(JSONObject json, String key, String defValue) {
		String value = defValue;
		try {
			if (json.has(key) && !json.isNull(key)) {
				value = json.getString(key);
			} else {
				value = null;
			}
		} catch (JSONException e) {
			// Failures are only printed; callers get defValue and cannot tell it from a stored
			// value equal to it.
			e.printStackTrace();
		}
		return value;
	}

	public static Long getLong(JSONObject json, String key) {
		return getLong(json, key, null);
	}
	
	public static Long getLong(JSONObject json, String key, Long defValue) {
		Long value = defValue;
		try {
			// Example: a value of "abc" makes getLong throw JSONException, so defValue comes back;
			// a missing key gives null.
			if (json.has(key) && !json.isNull(key)) {
				value = json.getLong(key);
			} else {
				value = null;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return value;
	}

	public static Integer getInteger(JSONObject json, String key) {
		return getInteger(json, key, null);
	}

	public static Integer getInteger(JSONObject json, String key, Integer defValue) {
		Integer value = defValue;
		try {
			if (json.has(key) && !json.isNull(key)) {
				value = json.getInt(key);
			} else {
				value = null;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return value;
	}
	
	public static Double getDouble(JSONObject json, String key) {
		return getDouble(json, key, null);
	}
	
	public static Double getDouble(JSONObject json, String key, Double defValue) {
		Double value = defValue;
		try {
			if (json.has(key) && !json.isNull(key)) {
				value = json.getDouble(key);
			} else {
				value = null;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return value;
	}

	public static Boolean getBoolean(JSONObject json, String key) {
		return getBoolean(json, key, null);
	}
	
	public static Boolean getBoolean(JSONObject json, String key, Boolean defValue) {
		Boolean value = defValue;
		try {
			if (json.has(key) && !json.isNull(key)) {
				value = json.getBoolean(key);
			} else {
				value = null;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return value;
	}
	
	public static JSONObject getJSONObject(JSONObject json, String key) {
		return getJSONObject(json, key, null);
	}
	
	/**
	 * A key holding a string or array instead of an object throws JSONException here, so defValue
	 * is returned.
	 */
	public static JSONObject getJSONObject(JSONObject json, String key, JSONObject defValue) {
		JSONObject value = defValue;
		try {
			if (json.has(key) && !json.isNull(key)) {
				value = json.getJSONObject(key);
			} else {
				value = null;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return value;
	}
	
	public static JSONArray getJSONArray(JSONObject json, String key) {
		return getJSONArray(json, key, null);
	}
	
	public static JSONArray getJSONArray(JSONObject json, String key, JSONArray defValue) {
		JSONArray value = defValue;
		try {
			if (json.has(key) && !json.isNull(key)) {
				value = json.getJSONArray(key);
			} else {
				value = null;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return value;
	}
	
	/**
	 * The only method that accepts a null json, returning false for it; true means a typed getter
	 * gets past its has/isNull check.
	 */
	public static boolean hasValue(JSONObject json, String key) {
		return json != null && json.has(key) && !json.isNull(key);
	}	
	
}
