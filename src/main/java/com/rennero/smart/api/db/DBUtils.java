package com.rennero.smart.api.db;

import java.sql.ResultSet;

import com.rennero.raymedi.common.util.DatabaseUtil;

public class DBUtils {

	/** Closes the ResultSet and its Statement; null-safe, never throws. */
	public static void closeResultSet(ResultSet rs) {
		DatabaseUtil.closeStatement(rs);
	}

	public static void closeStatement(NamedPreparedStatement statement) {
		if (statement != null) {
			statement.close();
		}
	}
}
