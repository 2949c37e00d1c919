/*
 * Turns :name parameters into JDBC ? markers. prepare scans the query once, recording the 1-based
 * positions each name occupies, and setObject binds a value at every position of that name.
 * prepare must run before setObject or any execute call, since the statement is null until then.
 */
package com.rennero.smart.api.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A PreparedStatement whose parameters are written :name in the SQL; a name may occur more than once. */
public class NamedPreparedStatement {

	/**
	 * A quoted literal matches whole, so colons inside it are skipped. The lookbehind makes a::int
	 * no parameter.
	 */
	private static final Pattern PARAMETER = Pattern.compile("'[^']*'|(?<!:):(\\w+)");

	private final Connection connection;
	private final String query;
	private final Map<String, List<Integer>> positions = new HashMap<>();
	private PreparedStatement statement;

	public NamedPreparedStatement(Connection connection, String query) {
		this.connection = connection;
		this.query = query;
	}

	/** Replaces each :name (outside quotes) with ? and prepares the statement. */
	public void prepare() throws SQLException {
		StringBuffer sql = new StringBuffer();
		Matcher m = PARAMETER.matcher(query);
		int n = 0;
		while (m.find()) {
			if (m.group(1) == null) {
				// Literals are copied back unchanged; quoteReplacement keeps any $ or backslash in
				// them literal.
				m.appendReplacement(sql, Matcher.quoteReplacement(m.group()));
			} else {
				// Positions count every parameter in order, so "a = :x or b = :x and c = :y" maps
				// x to [1, 2] and y to [3].
				positions.computeIfAbsent(m.group(1), k -> new ArrayList<>()).add(++n);
				m.appendReplacement(sql, "?");
			}
		}
		m.appendTail(sql);
		statement = connection.prepareStatement(sql.toString());
	}

	public void setObject(String name, Object value) throws SQLException {
		List<Integer> at = positions.get(name);
		if (at == null) {
			throw new SQLException("No parameter :" + name + " in " + query);
		}
		for (int i : at) {
			statement.setObject(i, value);
		}
	}

	public ResultSet executeQuery() throws SQLException {
		return statement.executeQuery();
	}

	public int executeUpdate() throws SQLException {
		return statement.executeUpdate();
	}

	public void addBatch() throws SQLException {
		statement.addBatch();
	}

	public int[] executeBatch() throws SQLException {
		return statement.executeBatch();
	}

	public void close() {
		try {
			if (statement != null) {
				statement.close();
			}
		} catch (SQLException e) {
			// already closed
		}
	}
}
