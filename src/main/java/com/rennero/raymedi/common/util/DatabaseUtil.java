package com.rennero.raymedi.common.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Runs SQL on the application's connections. Given SQL passes through
 * {@link ConnectionUtil#queryOptimisation(String)} first.
 */
public final class DatabaseUtil {

	/** Statements whose connection was opened by getResultSet(String) and is closed with them. */
	private static final Set<Statement> ownConnections = Collections.synchronizedSet(
			Collections.newSetFromMap(new WeakHashMap<Statement, Boolean>()));

	private DatabaseUtil() {
	}

	public static Connection getConnection() throws SQLException {
		return ConnectionUtil.getConnection();
	}

	/** Runs the query; closing the ResultSet closes its Statement too. */
	public static ResultSet getResultSet(Connection c, String sql) throws SQLException {
		Statement st = c.createStatement();
		st.closeOnCompletion();
		return st.executeQuery(ConnectionUtil.queryOptimisation(sql));
	}

	/** Runs the query on a connection of its own, closed by closeResultSet. */
	public static ResultSet getResultSet(String sql) throws SQLException {
		Connection c = getConnection();
		try {
			ResultSet rs = getResultSet(c, sql);
			ownConnections.add(rs.getStatement());
			return rs;
		} catch (SQLException e) {
			closeConnection(c);
			throw e;
		}
	}

	public static String getString(Connection c, String sql) throws SQLException {
		try (ResultSet rs = getResultSet(c, sql)) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	public static String getString(String sql) throws SQLException {
		try (Connection c = getConnection()) {
			return getString(c, sql);
		}
	}

	/** Runs DML or DDL and returns the number of rows changed. */
	public static int executeQuery(Connection c, String sql) throws SQLException {
		try (Statement st = c.createStatement()) {
			return st.executeUpdate(ConnectionUtil.queryOptimisation(sql));
		}
	}

	public static int executeUpdate(Connection c, String sql) throws SQLException {
		return executeQuery(c, sql);
	}

	public static boolean isRecordExists(Connection c, String sql) throws SQLException {
		try (ResultSet rs = getResultSet(c, sql)) {
			return rs.next();
		}
	}

	public static String getProjectProperty(String name) throws SQLException {
		try (Connection c = getConnection()) {
			return getProjectProperty(c, name);
		}
	}

	/** The project property in the database of the connection (a tenant's), or null. */
	public static String getProjectProperty(Connection c, String name) throws SQLException {
		return getString(c, "select PROP_VALUE from project_properties where PROP_NAME=?", name);
	}

	public static String getHqProperty(String name) throws SQLException {
		try (Connection c = getConnection()) {
			return getString(c, "select PROP_VALUE from hq_properties where PROP_NAME=?", name);
		}
	}

	/** The first column of the first row of a query with one parameter, or null. */
	public static String getString(Connection c, String sql, String value) throws SQLException {
		try (PreparedStatement ps = c.prepareStatement(sql)) {
			ps.setString(1, value);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}

	/** Updates the project_properties row, or inserts it when there is none. */
	public static void setProjectProperty(String name, String value) throws SQLException {
		try (Connection c = getConnection();
				PreparedStatement ps = c.prepareStatement("update project_properties set PROP_VALUE=? where PROP_NAME=?")) {
			ps.setString(1, value);
			ps.setString(2, name);
			if (ps.executeUpdate() == 0) {
				try (PreparedStatement ins = c.prepareStatement(
						"insert into project_properties (PROP_NAME, PROP_VALUE) values (?, ?)")) {
					ins.setString(1, name);
					ins.setString(2, value);
					ins.executeUpdate();
				}
			}
		}
	}

	/** Closes the ResultSet and its Statement, not the connection. */
	public static void closeStatement(ResultSet rs) {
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

	/** Closes the ResultSet, its Statement and the connection that getResultSet(String) opened for it. */
	public static void closeResultSet(ResultSet rs) {
		if (rs == null) {
			return;
		}
		try {
			Statement st = rs.getStatement();
			Connection c = st != null && ownConnections.remove(st) ? st.getConnection() : null;
			closeStatement(rs);
			closeConnection(c);
		} catch (Exception e) {
			// nothing left to release
		}
	}

	public static void closeConnection(Connection c) {
		if (c == null) {
			return;
		}
		try {
			c.close();
		} catch (Exception e) {
			// already closed
		}
	}

	/** True when this application runs as the NetTrade (POS) module. */
	public static boolean pos_nt = false;

	public static void setPosNt() {
		pos_nt = "NetTradeJava".equals(ConnectionUtil.moduleName);
	}

	/** The database's current timestamp number (seconds since 1970), as an SQL literal. */
	public static String getTsInt(Connection c) throws SQLException {
		return getString(c, "select unix_timestamp()");
	}

	/** The kind of database (ConnectionUtil.databaseType): 0 MySQL/MariaDB, 2 SQL Server, ... */
	public static int getDatabaseType(Connection c) {
		return ConnectionUtil.databaseType;
	}
}
