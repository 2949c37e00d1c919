/*
 * Looks up the target table, its key columns and parent-key field in TFW_TABLE, and the writable
 * columns in TFW_TABLE_COLS. It then builds a single parameterized UPDATE or INSERT, binding the
 * column values first and the key values last. All statements share one connection, which is
 * closed in finally; a missing TFW_TABLE row aborts before any write.
 */
package com.rennero.raymedi.common.mfw.server;

import com.rennero.raymedi.common.util.CommonAjaxUtil;
import com.rennero.raymedi.common.util.CommonUtil;
import com.rennero.raymedi.common.util.ConnectionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Saves a master-framework record: {mastId, tabId, operation, params:{COL_NAME:value}} into the master table of
 * TFW_TABLE, writing the columns that TFW_TABLE_COLS lists for it (a column not posted takes the request's default
 * value of the same name, see CommonAjaxUtil). Operation "E" updates the record whose MST_MAINCOL columns have the
 * posted values (or the MAIN_PARENT_KEY_FIELD value), else a new record is inserted. Answers {status, key, rows}.
 */
public class MFWServiceImpl {

	private static final Logger LOGGER = Logger.getLogger("MFWServiceImpl.class");

	public MFWServiceImpl() {
	}

	@SuppressWarnings("unchecked")
	public HashMap<String, Object> saveData(HashMap<String, Object> request) throws Exception {
		// A missing or non-numeric id throws NumberFormatException before any connection is
		// opened.
		int mastId = Integer.parseInt(String.valueOf(request.get("mastId")));
		int tabId = Integer.parseInt(String.valueOf(request.get("tabId")));
		Map<String, Object> params = (Map<String, Object>) request.get("params");
		Map<String, String> defaults = CommonAjaxUtil.getDefaultValues();
		// Any operation other than "E", including a missing one, inserts.
		boolean edit = "E".equalsIgnoreCase(String.valueOf(request.get("operation")));
		Connection connection = ConnectionUtil.getConnection();
		try {
			String tableName, mainCols, pkField;
			PreparedStatement tblStmt = connection.prepareStatement(
					"SELECT MST_TABLENAME, MST_MAINCOL, MAIN_PARENT_KEY_FIELD FROM TFW_TABLE WHERE MST_ID=? AND TABLE_ID=?");
			try {
				tblStmt.setInt(1, mastId);
				tblStmt.setInt(2, tabId);
				ResultSet rs = tblStmt.executeQuery();
				if (!rs.next()) {
					throw new Exception("No TFW_TABLE entry for mastId " + mastId + ", tabId " + tabId);
				}
				tableName = rs.getString(1);
				mainCols = rs.getString(2);
				pkField = rs.getString(3);
			} finally {
				tblStmt.close();
			}
			List<String> columns = new ArrayList<>();
			List<Object> values = new ArrayList<>();
			PreparedStatement colStmt = connection.prepareStatement("SELECT COL_NAME FROM TFW_TABLE_COLS WHERE MST_ID=? AND TABLE_ID=?");
			try {
				colStmt.setInt(1, mastId);
				colStmt.setInt(2, tabId);
				ResultSet rs = colStmt.executeQuery();
				while (rs.next()) {
					String col = rs.getString(1);
					// A column posted with a null value counts as present, so it is neither
					// written nor replaced by the default.
					Object value = params.containsKey(col) ? params.get(col) : defaults.get(col);
					if (value != null) {
						columns.add(col);
						values.add(value);
					}
				}
			} finally {
				colStmt.close();
			}
			StringBuilder sql = new StringBuilder();
			List<Object> keyValues = new ArrayList<>();
			if (edit) {
				// For example, columns [A, B] with MST_MAINCOL "K1,K2" give "UPDATE T SET A=?, B=?
				// WHERE K1=? AND K2=?".
				sql.append("UPDATE ").append(tableName).append(" SET ").append(String.join("=?, ", columns)).append("=? WHERE ");
				for (String col : mainCols.split(",")) {
					sql.append(keyValues.isEmpty() ? "" : " AND ").append(col.trim()).append("=?");
					// When MAIN_PARENT_KEY_FIELD is set, every key column is bound to that one
					// posted value; otherwise each key column is bound to its own posted value.
					keyValues.add(params.get(CommonUtil.isValidString(pkField) ? pkField : col.trim()));
				}
			} else {
				sql.append("INSERT INTO ").append(tableName).append(" (").append(String.join(", ", columns)).append(") VALUES (");
				sql.append(String.join(", ", Collections.nCopies(columns.size(), "?"))).append(")");
			}
			LOGGER.log(Level.INFO, "MFW SAVE QUERY : " + sql);
			PreparedStatement stmt = connection.prepareStatement(sql.toString(), Statement.RETURN_GENERATED_KEYS);
			try {
				// Key values go after the SET values, matching the placeholder order of the
				// UPDATE; on insert the list is empty.
				values.addAll(keyValues);
				for (int i = 0; i < values.size(); i++) {
					stmt.setObject(i + 1, values.get(i));
				}
				int rows = stmt.executeUpdate();
				HashMap<String, Object> response = new HashMap<>();
				// An update that matched no record reports "failure" with 0 rows.
				response.put("status", rows > 0 ? "success" : "failure");
				response.put("rows", rows);
				ResultSet keys = stmt.getGeneratedKeys();
				// On edit, keyValues already holds the WHERE values; on insert it is empty here
				// and gets the posted main-column values instead.
				for (String col : edit ? new String[0] : mainCols.split(",")) {
					keyValues.add(params.get(col.trim()));
				}
				StringBuilder key = new StringBuilder();
				for (Object v : keyValues) {
					key.append(key.length() > 0 ? "," : "").append(v);
				}
				// An insert returns the database's generated key when there is one; otherwise the
				// key values are joined with commas, for example "5,A".
				response.put("key", !edit && keys.next() ? keys.getString(1) : key.toString());
				return response;
			} finally {
				stmt.close();
			}
		} finally {
			connection.close();
		}
	}
}
