/*
 * Serves an HTML page with the connection pool's connection count and per-connection details, for
 * both GET and POST. Each request first passes a three-part HQ/security check and then the
 * CommonAuthUtil debug-address check before any markup is written. An optional force=true
 * parameter turns on the shared SetupConfig.is_enable_dbcpstatus flag for the details call and
 * restores it afterwards.
 */
package com.rennero.raymedi.commonweb.servlet;

import com.rennero.raymedi.common.util.CommonAuthUtil;
import com.rennero.raymedi.common.util.CommonUtil;
import com.rennero.raymedi.common.util.DBCPUtil;
import com.rennero.raymedi.common.util.SetupConfig;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DBCPStatusServlet extends HttpServlet {

	private Logger logger = Logger.getLogger("DBCPStatusServlet.class");

	protected void doGet(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		printStatus(req, res);

	}

	protected void doPost(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		printStatus(req, res);
	}

	/**
	 * Synchronized on the servlet instance, so two requests cannot interleave the flip and restore
	 * of the shared flag.
	 */
	private synchronized void printStatus(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		PrintWriter out = res.getWriter();
		try {
			// Denies only when all three hold: HQ deployment, caller not an HQ service user, and
			// security enforcement on. Any exception from these checks becomes a ServletException,
			// so nothing more is written.
			if (CommonUtil.isHQ() && !CommonUtil.isHQServiceUser()  &&  CommonUtil.isSecurityEnforcement()) {
				out.write("Access Denied. You are not authorized to view this page.");
				return;
			}
		} catch (Exception e) {
			throw new ServletException(e);
		}
		boolean isAuthorized = CommonAuthUtil
				.isDebugAllowedForThisIPAddress(req, res);
		if (!isAuthorized) {
			return;
		}

		out.write("     <HTML> "
					+ " \t     <BODY> "
					+ " \t     <h2>DBCP STATUS:</h2>"
					+ "\t     <table border=\"1\" cellpadding=\"5\" cellspacing=\"5\"><tr bgcolor=#FFFFFF >"
					+ "<td>");
		boolean force = false;
		// Only the literal "true", in any case, enables force; a missing or other value leaves it
		// false.
		if ("true".equalsIgnoreCase(req.getParameter("force"))) {
			force = true;
		}
		// Saved before the try, so the finally block can put the flag back even when writing
		// fails.
		boolean originalSetting = SetupConfig.is_enable_dbcpstatus;

		try {

			out.println("Num Connection=" + DBCPUtil.getConnectionCount());
			logger.log(Level.INFO,
					"Num Connection=" + DBCPUtil.getConnectionCount());

			out.write("</td></tr>\n<tr bgcolor=#99CCFF><td>");
			out.write("<pre>");
			if (force) {
				// Set just before printConnectionDetails, the only call here that can depend on
				// it.
				SetupConfig.is_enable_dbcpstatus = true;
			}
			DBCPUtil.printConnectionDetails(out);
			out.write("</pre>");
			out.write("</td></tr></table>"
					+ "</BODY>" + "</HTML>");
		} catch (Exception e) {
			// Exceptions are only logged, so the page can end without its closing tags.
			logger.log(Level.INFO, "Exception", e);
		} finally {
			SetupConfig.is_enable_dbcpstatus = originalSetting;
		}

	}
}
