/*
 * Sends an HTML thread dump produced by DebugUtil.printThreadDumpInHtml, after the same
 * HQ/security check and CommonAuthUtil address check used by the other debug servlets. GET and
 * POST share one static method, and the logger is a static field shared by all instances.
 */
package com.rennero.raymedi.commonweb.servlet;

import com.rennero.raymedi.common.util.CommonAuthUtil;
import com.rennero.raymedi.common.util.CommonUtil;
import com.rennero.raymedi.common.util.DebugUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ThreadDumpServlet extends HttpServlet {

	private static Logger logger = Logger
			.getLogger("DBCPStatusServlet.class");

	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		writeThreadDump(request, response);
	}

	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		writeThreadDump(request, response);
	}

	private static void writeThreadDump(HttpServletRequest req,
			HttpServletResponse response) throws ServletException, IOException {
		PrintWriter out = response.getWriter();
		try {
			// Denies only when HQ, not an HQ service user, and security enforcement all hold;
			// exceptions become ServletException.
			if (CommonUtil.isHQ() && !CommonUtil.isHQServiceUser()  &&  CommonUtil.isSecurityEnforcement()) {
				out.write("Access Denied. You are not authorized to view this page.");
				return;
			}
		} catch (Exception e) {
			throw new ServletException(e);
		}
		// Set only after the denial check, so a denial message goes out without this content type.
		response.setContentType("text/html");
		boolean isAuthorized = CommonAuthUtil
				.isDebugAllowedForThisIPAddress(req, response);
		if (!isAuthorized) {
			return;
		}

		try {
			DebugUtil.printThreadDumpInHtml(out);
		} catch (Exception e) {
			// Logged at INFO only; whatever part of the dump was already written stays in the
			// response.
			logger.log(Level.INFO, "Exception", e);
			return;
		}
	}
}
