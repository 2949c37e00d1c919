package com.rennero.raymedi.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the table names and columns out of the INSERT and MERGE statements that DBUtil diagnoses.
 */
public final class SQLQueryParser {

	private static final Pattern INSERT = Pattern.compile("^\\s*insert\\s+into\\s+([\\w.$#\"`\\[\\]]+)\\s*\\(([^)]*)\\)",
			Pattern.CASE_INSENSITIVE);
	private static final Pattern MERGE_USING = Pattern.compile("\\busing\\s+([\\w.$#\"`\\[\\]]+)", Pattern.CASE_INSENSITIVE);

	private SQLQueryParser() {
	}

	/** "table": the table of the INSERT; "columnlist": its column names in order. */
	public static HashMap parseSQLQuery(String insertSql) throws Exception {
		Matcher m = INSERT.matcher(insertSql);
		if (!m.find()) {
			throw new Exception("Not an insert statement with a column list: " + insertSql);
		}
		ArrayList<String> columns = new ArrayList<String>();
		for (String c : m.group(2).split(",")) {
			columns.add(c.trim());
		}
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("table", m.group(1));
		map.put("columnlist", columns);
		return map;
	}

	/** "merge_from_tablename": the source table of the MERGE (its USING clause). */
	public static HashMap parseMergeSQLQuery(String mergeSql) throws Exception {
		Matcher m = MERGE_USING.matcher(mergeSql);
		if (!m.find()) {
			throw new Exception("Not a merge statement with a source table: " + mergeSql);
		}
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("merge_from_tablename", m.group(1));
		return map;
	}
}
