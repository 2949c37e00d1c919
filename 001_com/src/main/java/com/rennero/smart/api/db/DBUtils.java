package com.rennero.smart.api.db;

import java.sql.ResultSet;
import java.sql.Statement;

public class DBUtils {

	/** Closes the ResultSet and its Statement; null-safe, never throws. */
	public static void closeResultSet(ResultSet rs) {
		if (rs == null) {
			return;
		}
		try {
			Statement st = rs.getStatement();
			rs.close();
			if (st != null) {
				st.close();
			}
		} catch (Exception e) {
			// nothing left to release
		}
	}

	public static void closeStatement(NamedPreparedStatement statement) {
		if (statement != null) {
			statement.close();
		}
	}
}
