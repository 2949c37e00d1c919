/*
 * Opens, closes and lists JDBC connections on demand from a debug page, keeping the open
 * connections in a static list between requests. GET and POST both run handleConnectionCommand,
 * which applies two access checks and then acts on the cmd parameter. The outcome is stored as the
 * "message" request attribute and printed HTML-escaped. Every response ends with three forms that
 * resubmit the chosen command together with the allow_multiple_connection flag.
 */
package com.rennero.raymedi.commonweb.servlet;

import com.rennero.raymedi.common.util.CommonAuthUtil;
import com.rennero.raymedi.common.util.CommonUtil;
import com.rennero.raymedi.common.util.DBCPUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Servlet used to open/close connection and view connection status
 */
public class ConnectionTestServlet extends HttpServlet {

	private Logger logger = Logger.getLogger("ConnectionTestServlet.class");
	/**
	 * The list is static, so it is shared by every instance of this servlet; connections stay open
	 * across requests until close_connection runs.
	 */
	private static List<Connection> connections = new ArrayList<>();

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		handleConnectionCommand(request, response);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		handleConnectionCommand(request, response);
	}

	/**
	 * The method is synchronized, so requests handled by the same servlet instance run one at a
	 * time while they read or change the list.
	 */
	private synchronized void handleConnectionCommand(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		PrintWriter writer = response.getWriter();

		//Security Enforcement
		try {
			if (CommonUtil.isHQ() && !CommonUtil.isHQServiceUser() && CommonUtil.isSecurityEnforcement()) {
				writer.write("Access Denied. You are not authorized to view this page.");
				return;
			}
		} catch (Exception e) {
			throw new ServletException(e);
		}

		if (!CommonAuthUtil.isDebugAllowedForThisIPAddress(request, response)) {
			return;
		}

		response.setContentType("text/html");
		String command = request.getParameter("cmd");
		// Only the value "true", in any case, enables multiple connections; a missing parameter
		// gives false.
		boolean allowMultipleConnections = "true".equalsIgnoreCase(request.getParameter("allow_multiple_connection"));

		try {
			if (command == null) {
				logger.log(Level.FINE, "... donothing...");
			} else if ("open_connection".equalsIgnoreCase(command)) {
				// For example, with one connection already held and the flag false, no new
				// connection is opened and an error message is set.
				if (!allowMultipleConnections && connections.size() > 0) {
					request.setAttribute("message", "ERROR: already connection is open");
				} else {
					Connection con = DatabaseUtil.getConnection();
					connections.add(con);
					request.setAttribute("message", "Opened the connection");
				}
			} else if ("close_connection".equalsIgnoreCase(command)) {
				if (connections.size() <= 0) {
					request.setAttribute("message", "ERROR: connection is not open");
				} else {
					// If a close throws, the remaining connections stay open, clear() is skipped,
					// and the exception message is shown instead.
					for (Connection con : connections) {
						con.close();
					}
					connections.clear();
					request.setAttribute("message", "Successfully closed the connection");
				}
			} else if ("print_connection".equalsIgnoreCase(command)) {
				writer.write("<pre>");
				// detailsWriter wraps the same response writer, so DBCPUtil's details appear
				// inside the same pre block; this command sets no message.
				PrintWriter detailsWriter = new PrintWriter(writer);
				for (Connection con : connections) {
					detailsWriter.write(con.toString() + " closed status : " + con.isClosed() + "</br>");
				}
				DBCPUtil.printConnectionDetails(detailsWriter);
				writer.write("</pre>");
			} else {
				request.setAttribute("message", "Invalid command :: " + command);
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception", e);
			// An exception whose getMessage() is null leaves the attribute null, so no message
			// block is written.
			request.setAttribute("message", e.getMessage());
		}

		String message = (String) request.getAttribute("message");
		if (message != null) {
			writer.write("<pre>");
			writer.write(StringEscapeUtils.escapeHtml(message));
			writer.write("</pre>");
		}

		// The flag is echoed into each form, so the choice made on the first request carries over
		// to every button click.
		String hidden = "<input name='allow_multiple_connection' type='hidden' value='" + allowMultipleConnections + "'>";

		writer.write("<br>");
		writer.write("<br>");
		writer.write("<form action='connectionTestServlet.view'>");
		writer.write(hidden);
		writer.write("<input name='cmd' type='hidden' value='open_connection'>");
		writer.write("<input name='submit' type='submit' value='Open Connection'>");
		writer.write("</form>");
		writer.write("<br>");
		writer.write("<br>");
		writer.write("<form action='connectionTestServlet.view'>");
		writer.write(hidden);
		writer.write("<input name='cmd' type='hidden' value='close_connection'>");
		writer.write("<input name='submit' type='submit' value='Close Connection'>");
		writer.write("</form>");
		writer.write("<form action='connectionTestServlet.view'>");
		writer.write(hidden);
		writer.write("<input name='cmd' type='hidden' value='print_connection'>");
		writer.write("<input name='submit' type='submit' value='Print Connection'>");
		writer.write("</form>");
	}
}
