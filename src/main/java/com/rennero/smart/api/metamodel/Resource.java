package com.rennero.smart.api.metamodel;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A resource of the API as the resource definition file describes it: its records (root segment),
 * its read and save handler classes, the fields a save requires and its named save queries.
 */
public class Resource {

	private final String id;
	private final Segment rootSegment;
	private final String readHandler;
	private final String saveHandler;
	private final List<String> required;
	private final Map<String, String> saveQueries;

	@SuppressWarnings("unchecked")
	public Resource(String id, Map<String, Object> definition) {
		this.id = id;
		this.rootSegment = new Segment((String) definition.get("source"),
				(Map<String, String>) definition.get("attributes"), (String) definition.get("idAttribute"));
		this.readHandler = (String) definition.get("readHandler");
		this.saveHandler = (String) definition.get("saveHandler");
		List<String> req = (List<String>) definition.get("required");
		this.required = req == null ? Collections.<String>emptyList() : req;
		Map<String, String> queries = (Map<String, String>) definition.get("saveQueries");
		this.saveQueries = queries == null ? Collections.<String, String>emptyMap() : queries;
	}

	public String getId() {
		return id;
	}

	public Segment getRootSegment() {
		return rootSegment;
	}

	public String getReadHandler() {
		return readHandler;
	}

	public String getSaveHandler() {
		return saveHandler;
	}

	public List<String> getRequired() {
		return required;
	}

	public Map<String, String> getSaveQueries() {
		return saveQueries;
	}
}
