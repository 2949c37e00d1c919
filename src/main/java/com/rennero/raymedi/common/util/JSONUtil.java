package com.rennero.raymedi.common.util;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Conversions between org.json objects and maps: nested objects become maps, arrays lists, and back.
 */
public final class JSONUtil {

	private JSONUtil() {
	}

	public static HashMap<String, Object> getHashMap(JSONObject json) {
		return new HashMap<String, Object>(json.toMap());
	}

	public static JSONObject getJSONObject(HashMap<String, Object> map) {
		return new JSONObject(map);
	}
}
