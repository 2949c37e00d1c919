package com.rennero.smart.api.metamodel;

import java.util.List;
import java.util.Map;

/** One record of a request body: the JSON object as a mutable map, nested arrays as mutable lists. */
public class RequestData {

	private final Map<String, Object> data;

	public RequestData(Map<String, Object> data) {
		this.data = data;
	}

	public Map<String, Object> getData() {
		return data;
	}

	public Object get(String key) {
		return data.get(key);
	}

	@SuppressWarnings("unchecked")
	public List<Map<String, Object>> getList(String key) {
		return (List<Map<String, Object>>) data.get(key);
	}
}
