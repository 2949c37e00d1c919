package com.rennero.smart.api.metamodel;

/**
 * One search criterion from a request parameter named after an attribute. The value may start with
 * an operator: eq: ne: gt: ge: lt: le: like: (e.g. itemTimeStamp=gt:2024-01-01 00:00:00); plain is eq.
 */
public class Search {

	private static final String[][] OPERATORS = { { "eq:", "=" }, { "ne:", "<>" }, { "gt:", ">" }, { "ge:", ">=" },
			{ "lt:", "<" }, { "le:", "<=" }, { "like:", "like" } };

	private final String attribute;
	private final String column;
	private String operator = "=";
	private String value;

	public Search(String attribute, String column, String value) {
		this.attribute = attribute;
		this.column = column;
		this.value = value;
		for (String[] op : OPERATORS) {
			if (value.startsWith(op[0])) {
				this.operator = op[1];
				this.value = value.substring(op[0].length());
			}
		}
	}

	public String getAttribute() {
		return attribute;
	}

	public String getColumn() {
		return column;
	}

	public String getOperator() {
		return operator;
	}

	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		return attribute + " " + operator + " " + value;
	}
}
