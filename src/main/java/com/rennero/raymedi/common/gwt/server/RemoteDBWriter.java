/*
 * Reads the table's columns once from JDBC metadata, then builds and runs one parameterized INSERT
 * per posted row on a single connection. It adds up the update counts for the answer.
 */
package com.rennero.raymedi.common.gwt.server;

import com.rennero.raymedi.common.gwt.client.DBWriter;
import com.rennero.raymedi.common.util.CommonAjaxUtil;
import com.rennero.raymedi.common.util.ConnectionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The remoteWrite writer (API id "remoteWrite"): inserts the rows of {tableName, data:[{COLUMN:value, ...}, ...]}
 * into that table of the application's database. The table and the columns must exist; a column of the table not
 * given in a row takes the request's default value of the same name (CommonAjaxUtil). Answers {status, rows}.
 */
public class RemoteDBWriter implements DBWriter {

	@SuppressWarnings("unchecked")
	public HashMap<String, Object> write(HashMap<String, Object> data) throws Exception {
		String tableName = String.valueOf(data.get("tableName"));
		List<Map<String, Object>> rows = (List<Map<String, Object>>) data.get("data");
		Map<String, String> defaults = CommonAjaxUtil.getDefaultValues();
		int count = 0;
		Connection connection = ConnectionUtil.getConnection();
		try {
			List<String> tableCols = new ArrayList<>();
			// With a null schema the lookup may return columns of same-named tables in other
			// schemas, and the name acts as a pattern, so the line below keeps only exact matches,
			// ignoring case.
			ResultSet rs = connection.getMetaData().getColumns(connection.getCatalog(), null, tableName, null);
			try {
				while (rs.next()) {
					if (tableName.equalsIgnoreCase(rs.getString("TABLE_NAME"))) {
						tableCols.add(rs.getString("COLUMN_NAME"));
					}
				}
			} finally {
				rs.close();
			}
			// No matching column means the table does not exist, and nothing is inserted.
			if (tableCols.isEmpty()) {
				throw new Exception("Unknown table " + tableName);
			}
			for (Map<String, Object> posted : rows) {
				// This is a case-insensitive copy, so a posted "qty" matches column QTY, and the
				// removals below leave the caller's map untouched.
				Map<String, Object> row = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
				row.putAll(posted);
				List<String> columns = new ArrayList<>();
				List<Object> values = new ArrayList<>();
				for (String col : tableCols) {
					// Each matched key is removed, so whatever remains afterwards is a posted key
					// with no column. For example, {ID:1, FOO:2} on table (ID, NAME) leaves FOO,
					// and the row is refused.
					Object value = row.containsKey(col) ? row.remove(col) : defaults.get(col);
					// A column with neither a posted value nor a default is left out of the
					// INSERT, so the table's own default applies.
					if (value != null) {
						columns.add(col);
						values.add(value);
					}
				}
				if (!row.isEmpty()) {
					throw new Exception("Unknown columns " + row.keySet() + " of table " + tableName);
				}
				// Column names come only from the metadata list; values are bound as parameters in
				// the same order.
				PreparedStatement stmt = connection.prepareStatement("INSERT INTO " + tableName + " (" + String.join(", ", columns)
						+ ") VALUES (" + String.join(", ", Collections.nCopies(columns.size(), "?")) + ")");
				try {
					for (int i = 0; i < values.size(); i++) {
						stmt.setObject(i + 1, values.get(i));
					}
					count += stmt.executeUpdate();
				} finally {
					stmt.close();
				}
			}
		} finally {
			connection.close();
		}
		HashMap<String, Object> result = new HashMap<>();
		result.put("status", "success");
		result.put("rows", count);
		return result;
	}
}
