/*
 * Lists every JVM system property as a two-column HTML table with alternating row colours, after
 * the HQ/security check and the CommonAuthUtil address check. writeSystemInfo guards access and
 * closes the writer, while writeProperties produces all the markup.
 */
package com.rennero.raymedi.commonweb.servlet;

import com.rennero.raymedi.common.util.CommonAuthUtil;
import com.rennero.raymedi.common.util.CommonUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SystemInfoServlet extends HttpServlet {

	private Logger logger = Logger.getLogger("SystemInfoServlet.class");

	/**
	 * Read once at class load; it is written after the header, after each row and after the
	 * closing tags.
	 */
	private static String lineSeparator = System.getProperty("line.separator");

	protected void doGet(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		writeSystemInfo(req, res);

	}

	protected void doPost(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		writeSystemInfo(req, res);
	}

	private void writeSystemInfo(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		res.setContentType("text/html");
		PrintWriter out = res.getWriter();
		try {
			// Denies only when all three conditions hold; an exception from any of them becomes a
			// ServletException.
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

		try {
			writeProperties(out);
		} catch (Exception e) {
			// Logged only; returning here skips out.close, and the table may be unfinished.
			logger.log(Level.INFO, "Exception", e);
			return;
		}

		out.close();
	}

	/**
	 * Names and values are written without HTML escaping.
	 */
	private static void writeProperties(PrintWriter out) {

		out.write("     <HTML> "
					+ " \t     <BODY> "
					+ " \t     <h2>System Properties:</h2>"
					+ "\t     <table border=\"1\" cellpadding=\"5\" cellspacing=\"5\">"
					+ "\t       <tr>"
					+ "\t         <th>PROPNAME</th>"
					+ "\t         <th>PROPVALUE</th>"
					+ "\t       </tr>");
		out.write(lineSeparator);
		Properties properties = System.getProperties();
		// Starts at 1, so the first row is odd: rows 1, 3 and 5 get #99CCFF, and rows 2 and 4 get
		// white.
		int i = 1;
		// Follows the key set's iteration order, which is not sorted.
		for (Iterator iterator = properties.keySet().iterator(); iterator
				.hasNext();) {

			// The cast expects String keys; any other key throws ClassCastException, which the
			// caller logs, leaving the table open.
			String propertyName = (String) iterator.next();
			if (i % 2 == 0) {
				out.write("\n<tr bgcolor=#FFFFFF ><td   valign=top>");
			} else {
				out.write("\n<tr bgcolor=#99CCFF><td   valign=top>");
			}
			out.write(propertyName + "</td>"
					+ "\t           <td>"
					+ properties.getProperty(propertyName)
					+ "</td>   </tr>");
			out.write(lineSeparator);
			i++;
		}
		out.write("     </table>");
		out.write(lineSeparator);
		out.write("</BODY>"+"     </HTML>");
		out.write(lineSeparator);
	}
}
