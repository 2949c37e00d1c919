package com.rennero.raymedi.webreporter.servlet;

import javax.servlet.http.HttpServlet;

import com.rennero.raymedi.common.util.ConnectionUtil;

/**
 * The web reporter's start.
 */
public class InitWebReporterServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	/** The base product of db_config.ini (BaseProduct), set at start. */
	public static String base_product;

	/** Sets base_product at start (after InitDatabaseServlet has found db_config.ini). */
	@Override
	public void init() {
		base_product = ConnectionUtil.getDBConfigProperty("BaseProduct");
	}
}
