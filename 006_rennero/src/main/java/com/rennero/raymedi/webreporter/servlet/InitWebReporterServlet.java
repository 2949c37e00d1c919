package com.rennero.raymedi.webreporter.servlet;

import javax.servlet.http.HttpServlet;

/**
 * The web reporter's start.
 */
public class InitWebReporterServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	/** The base product of db_config.ini (BaseProduct), set at start. */
	public static String base_product;
}
