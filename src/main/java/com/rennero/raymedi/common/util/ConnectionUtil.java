package com.rennero.raymedi.common.util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * Hands out database connections: from the container's pool (JNDI jdbc/mydb) when the application
 * runs in a servlet container, otherwise directly with the settings of dev_help/db_config.ini.
 */
public final class ConnectionUtil {

	private static final Logger logger = Logger.getLogger("ConnectionUtil.class");

	public static final String DEFAULT_DS = "jdbc/mydb";

	/** 0 MySQL/MariaDB, 1 Oracle, 2 SQL Server, 4 DB2, 5 PostgreSQL. */
	public static int databaseType = 0;

	/** The process group of this installation; "0" is the head office (HQ). */
	public static String proccesGroupID = null;

	/**
	 * Data sources posted at start, jdbc/&lt;database&gt; (a DE company's year, jdbc/C&lt;company&gt;_&lt;year&gt;, the
	 * outbound's CONN_INFO): without such a name in the container, a connection to that database of db_config.ini's server.
	 */
	public static final Set<String> postedDataSources = ConcurrentHashMap.newKeySet();

	private ConnectionUtil() {
	}

	public static Connection getConnection() throws SQLException {
		return getConnection(DEFAULT_DS);
	}

	/** A connection from the named data source, or a direct one when there is no container. */
	public static Connection getConnection(String dsName) throws SQLException {
		DataSource ds;
		try {
			ds = (DataSource) new InitialContext().lookup("java:comp/env/" + dsName);
		} catch (NamingException e) {
			return getDirectConnection(postedDataSources.contains(dsName) ? dsName.substring("jdbc/".length())
					: getDBConfigProperty("Database_Name"));
		}
		return ds.getConnection();
	}

	public static Connection getConnection(String dsName, boolean b1, boolean b2) throws SQLException {
		return getConnection(dsName == null ? DEFAULT_DS : dsName);
	}

	public static Connection getBaseDBConnection(String dbName, boolean b1, boolean b2) throws SQLException {
		return getConnection(dbName, b1, b2);
	}

	private static Connection getDirectConnection(String database) throws SQLException {
		return DriverManager.getConnection(getConnectionString(getDBConfigProperty("Host"), getDBConfigProperty("PortNo"), database),
				getDBConfigProperty("User_Name"), getDBConfigProperty("Password"));
	}

	/** A value of dev_help/db_config.ini, or null. */
	public static String getDBConfigProperty(String name) {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(SetupConfig.devHelpDir + "db_config.ini")) {
			p.load(in);
		} catch (Exception e) {
			logger.log(Level.INFO, "db_config.ini not read", e);
		}
		String v = p.getProperty(name);
		return v == null ? null : v.trim();
	}

	public static String getDatabaseEnumName(int type) {
		switch (type) {
		case 1: return "oracle";
		case 2: return "mssql";
		case 4: return "db2";
		case 5: return "postgresql";
		default: return "mysql";
		}
	}

	public static String getDatabaseTypeName() {
		return getDatabaseEnumName(databaseType);
	}

	/** Maps the SQL Server idioms that the given SQL uses onto the configured database. */
	public static String queryOptimisation(String sql) {
		if (sql == null || databaseType != 0) {
			return sql;
		}
		String s = sql.replaceAll("(?i)\\.dbo\\.", ".").replaceAll("\\.\\.", ".");
		s = s.replaceAll("\\[([^\\]']+)\\]", "`$1`");
		s = s.replaceAll("(?i)\\bisnull\\s*\\(", "ifnull(").replaceAll("(?i)\\bgetdate\\s*\\(\\s*\\)", "now()");
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)^(\\s*select\\s+(?:distinct\\s+)?)top\\s+(\\d+)\\s+(.*)$",
				java.util.regex.Pattern.DOTALL).matcher(s);
		if (m.matches()) {
			s = m.group(1) + m.group(3).replaceAll(";\\s*$", "") + " limit " + m.group(2);
		}
		s = s.replaceAll("(?i)\\bconvert\\s*\\(\\s*int\\s*,\\s*((?:[^()]|\\([^()]*\\))*)\\)", "cast($1 as signed)");
		s = s.replaceAll("(?i)\\bcharindex\\s*\\(", "locate(");
		// further idioms: one statement each, added here
		return s;
	}

	/** Doubles the quotes of a value that is put into an SQL literal; null becomes "". */
	public static String getEscapeString(String s) {
		return s == null ? "" : s.replace("'", "''");
	}

	/** A connection to the tenant's database: the data source named after the tenant (jdbc/<tenant>). */
	public static Connection getMultiTenantConnection(String tenant) throws SQLException {
		return getConnection("jdbc/" + tenant);
	}

	/** The module that runs this application, e.g. "NetTradeJava" (set by its start servlet). */
	public static String moduleName = null;

	/** The company of this installation, for the file-transaction queue. */
	public static String companyCode = "1";

	/** Owner names put for ##HqUserName##, ##csUserName##, ##AudUserName## in outbound SQL; none on MariaDB. */
	public static String hqUserName = "", csUserName = "", AudUserName = "";

	/** The JDBC URL of the database of dev_help/db_config.ini. */
	public static String getConnectionString() {
		return getConnectionString(getDBConfigProperty("Host"), getDBConfigProperty("PortNo"), getDBConfigProperty("Database_Name"));
	}

	private static String getConnectionString(String host, String port, String database) {
		return "jdbc:mariadb://" + host + ":" + port + "/" + database;
	}

	/** A direct connection to the database an ini file describes (keys as in db_config.ini). */
	public static Connection getOutboundConnection(String iniFilePath) throws Exception {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(iniFilePath)) {
			p.load(in);
		}
		return DriverManager.getConnection(getConnectionString(p.getProperty("Host", "localhost").trim(), p.getProperty("PortNo").trim(),
				p.getProperty("Database_Name").trim()), p.getProperty("User_Name").trim(), p.getProperty("Password").trim());
	}
}
