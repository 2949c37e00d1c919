package com.rennero.smart.api.metamodel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** The records of a resource: its source view or table and its attributes (name to column). */
public class Segment {

	private final String source;
	private final Map<String, String> attributes;
	private final String idAttributeName;

	public Segment(String source, Map<String, String> attributes, String idAttributeName) {
		this.source = source;
		this.attributes = attributes == null ? Collections.<String, String>emptyMap() : attributes;
		this.idAttributeName = idAttributeName;
	}

	public Map<String, String> getAttributes() {
		return attributes;
	}

	public String getIdAttributeName() {
		return idAttributeName;
	}

	/** The requested attributes that the segment has, or all of them when fields is null. */
	public String[] getAttributeNamesToShow(String[] fields) {
		if (fields == null) {
			return attributes.keySet().toArray(new String[0]);
		}
		List<String> names = new ArrayList<>();
		for (String field : fields) {
			if (attributes.containsKey(field)) {
				names.add(field);
			}
		}
		return names.toArray(new String[0]);
	}

	/** select <column> as <attribute>, ... from <source> */
	public String getSelectQuery() {
		StringBuilder sql = new StringBuilder();
		for (Map.Entry<String, String> a : attributes.entrySet()) {
			sql.append(sql.length() == 0 ? "select " : ", ").append(a.getValue()).append(" as ").append(a.getKey());
		}
		return sql.append(" from ").append(source).toString();
	}
}
