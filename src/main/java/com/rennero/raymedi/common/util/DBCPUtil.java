package com.rennero.raymedi.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InitialContext;

import org.apache.tomcat.dbcp.dbcp2.BasicDataSource;

/**
 * Figures of the container's connection pool (Tomcat DBCP behind JNDI jdbc/mydb).
 */
public final class DBCPUtil {

	private static final Logger logger = Logger.getLogger("DBCPUtil.class");

	private DBCPUtil() {
	}

	/** The pool, or null when the application runs without the container's pool. */
	private static BasicDataSource getDataSource() {
		try {
			Object ds = new InitialContext().lookup("java:comp/env/" + ConnectionUtil.DEFAULT_DS);
			return ds instanceof BasicDataSource ? (BasicDataSource) ds : null;
		} catch (Exception e) {
			return null;
		}
	}

	/** The connections of the pool now in use (borrowed and not yet returned). */
	public static int getConnectionCount() {
		BasicDataSource ds = getDataSource();
		return ds == null ? 0 : ds.getNumActive();
	}

	/** Prints the pool's figures and settings, only while SetupConfig.is_enable_dbcpstatus is on. */
	public static void printConnectionDetails(PrintWriter out) {
		if (!SetupConfig.is_enable_dbcpstatus) {
			return;
		}
		BasicDataSource ds = getDataSource();
		if (ds == null) {
			out.println("No connection pool " + ConnectionUtil.DEFAULT_DS + " in this application");
			return;
		}
		out.println("Active connections=" + ds.getNumActive());
		out.println("Idle connections=" + ds.getNumIdle());
		out.println("Max total=" + ds.getMaxTotal());
		out.println("Max idle=" + ds.getMaxIdle());
		out.println("Min idle=" + ds.getMinIdle());
		out.println("Max wait millis=" + ds.getMaxWaitMillis());
		out.println("Url=" + ds.getUrl());
		out.println("User=" + ds.getUsername());
		out.flush();
	}

	/** Logs the same details. */
	public static void printConnectionDetails() {
		StringWriter sw = new StringWriter();
		printConnectionDetails(new PrintWriter(sw));
		logger.log(Level.INFO, "DBCP status:" + CommonUtil.nl + sw);
	}
}
