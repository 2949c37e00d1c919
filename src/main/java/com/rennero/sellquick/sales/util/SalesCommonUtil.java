/*
 * Writes rows with :name parameters through one NamedPreparedStatement batch. executeupdateMap
 * wraps a single row in a list and passes it to executeUpdateList, which prepares the statement,
 * binds each row, adds it to the batch and runs the batch once.
 */
package com.rennero.sellquick.sales.util;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.rennero.smart.api.db.DBUtils;
import com.rennero.smart.api.db.DataAccessException;
import com.rennero.smart.api.db.NamedPreparedStatement;

/** Runs a save query with :name parameters; the names of paramNames (a comma list) are bound from each row. */
public final class SalesCommonUtil {

	private SalesCommonUtil() {
	}

	public static void executeupdateMap(Connection con, String sql, String paramNames, Map<String, Object> row)
			throws DataAccessException {
		executeUpdateList(con, sql, paramNames, Collections.singletonList(row));
	}

	/** One batch of all rows. */
	public static void executeUpdateList(Connection con, String sql, String paramNames, List<Map<String, Object>> rows)
			throws DataAccessException {
		NamedPreparedStatement statement = new NamedPreparedStatement(con, sql);
		try {
			statement.prepare();
			for (Map<String, Object> row : rows) {
				// Names are trimmed, so "a, b" binds :a and :b. A name absent from the row is
				// bound as null, while a name the SQL lacks makes setObject throw.
				for (String name : paramNames.split(",")) {
					statement.setObject(name.trim(), row.get(name.trim()));
				}
				statement.addBatch();
			}
			statement.executeBatch();
		} catch (SQLException e) {
			throw new DataAccessException("Save failed: " + e.getMessage(), e);
		} finally {
			// The statement is closed whether the batch succeeds or fails; the connection stays
			// open for the caller.
			DBUtils.closeStatement(statement);
		}
	}
}
