/*
 * Null-tolerant helpers for reading a string or a nested object from JSON text or a JSONObject.
 * JSON errors are logged, and a fallback is returned instead of throwing.
 */
package com.garsadex.ssl.service.netmonitor;

import android.text.TextUtils;

import com.garsadex.bugreport.logger.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
    private static final String TAG = "JsonUtils";

    /**
     * Parses the text on every call and then delegates to the JSONObject overload. Empty text, a
     * null key or malformed JSON yields defaultString.
     */
    public static String getString(String json, String key, String defaultString) {
        String value = defaultString;

        if (!TextUtils.isEmpty(json) && key != null) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                value = getString(jsonObject, key, defaultString);
            } catch (JSONException e) {
                Log.error(TAG, "Error,", e);
            }
        }

        return value;
    }

    /**
     * A missing key makes getString throw, which is logged and leaves defaultString. An empty key
     * returns defaultString without a lookup.
     */
    public static String getString(JSONObject jsonObject, String key, String defaultString) {
        if (jsonObject == null || TextUtils.isEmpty(key)) {
            return defaultString;
        }

        String result = defaultString;
        try {
            result = jsonObject.getString(key);
        } catch (JSONException e) {
            Log.error(TAG, "Error,", e);
        }
        return result;
    }

    public static JSONObject getJSONObject(String json, String key) {
        JSONObject subObject = null;

        if (!TextUtils.isEmpty(json) && key != null) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                subObject = getJSONObject(jsonObject, key);
            } catch (JSONException e) {
                Log.error(TAG, "Error,", e);
            }
        }

        return subObject;
    }

    /**
     * Returns null for a null object, an empty key, a missing key or a value that is not an
     * object, so callers must check the result for null.
     */
    public static JSONObject getJSONObject(JSONObject jsonObject, String key) {

        if (jsonObject == null || TextUtils.isEmpty(key)) {
            return null;
        }

        JSONObject result = null;

        try {
            result = jsonObject.getJSONObject(key);
        } catch (JSONException e) {
            Log.error(TAG, "Error,", e);
        }
        return result;
    }
}
