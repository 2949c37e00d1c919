package com.rennero.raymedi.common.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Helpers of the AJAX servlets: the request's values kept as default column values for the writes that
 * follow in the same request (thread), and the JSON conversions of JSONUtil.
 */
public final class CommonAjaxUtil {

	private static final ThreadLocal<Map<String, String>> defaultValues = new ThreadLocal<Map<String, String>>();

	private CommonAjaxUtil() {
	}

	public static void setDefaultValues(Map<String, String> values) {
		defaultValues.set(values);
	}

	/** The values set for this request's writes; empty when none were set. */
	public static Map<String, String> getDefaultValues() {
		Map<String, String> values = defaultValues.get();
		return values == null ? Collections.<String, String>emptyMap() : values;
	}

	public static HashMap<String, Object> getHashMap(JSONObject json) {
		return JSONUtil.getHashMap(json);
	}

	public static JSONObject getJSONObject(HashMap<String, Object> map) {
		return JSONUtil.getJSONObject(map);
	}
}
