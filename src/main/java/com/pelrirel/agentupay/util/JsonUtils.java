/*
 * Null-tolerant getters for JSONObject fields. Each returns a default ("", null, 0 or false) when
 * the key is absent or holds JSON null, or when the value cannot be converted; the conversion
 * error is logged instead of thrown.
 */
package com.pelrirel.agentupay.util;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
	private static String TAG = "JsonUtils";

	public static String isNullOrGetStr(JSONObject result, String name) {
		String resultStr = "";
		try {
			// Only this getter also catches other exceptions, such as a null result object, and
			// still returns "".
			if (!result.isNull(name)) {
				try {
					resultStr = result.getString(name);
				} catch (JSONException e) {
					Log.v(TAG, "isNullOrGetStr exp1:" + e.toString());
					e.printStackTrace();
				}
			}
		} catch (Exception ioe) {
			Log.v(TAG, "isNullOrGetStr exp2:" + ioe.toString());
		}
		return resultStr;
	}

	/**
	 * Unlike isNullOrGetStr, a null result argument throws here rather than returning the default.
	 */
	public static JSONArray isNullOrGetArray(JSONObject result, String name) {
		JSONArray array = null;
		if (!result.isNull(name)) {
			try {
				array = result.getJSONArray(name);
			} catch (JSONException e) {
				Log.v(TAG, "isNullOrGetArray exp:" + e.toString());
			}
		}
		return array;
	}

	/**
	 * getInt coerces numeric strings and truncates fractions, so "12" or 12.7 both give 12; a
	 * non-numeric value leaves 0.
	 */
	public static int isNullOrGetInteger(JSONObject result, String name) {
		int resultInt = 0;
		if (!result.isNull(name)) {
			try {
				resultInt = result.getInt(name);
			} catch (JSONException e) {
				Log.v(TAG, "isNullOrGetInteger exp:" + e.toString());
			}
		}
		return resultInt;
	}

	/**
	 * getBoolean accepts true/false values or the strings "true"/"false" in any case; anything
	 * else leaves false.
	 */
	public static boolean isNullOrGetBool(JSONObject result, String name) {
		boolean resultBool = false;
		if (!result.isNull(name)) {
			try {
				resultBool = result.getBoolean(name);
			} catch (JSONException e) {
				Log.v(TAG, "isNullOrGetBool exp:" + e.toString());
			}
		}
		return resultBool;
	}
}
