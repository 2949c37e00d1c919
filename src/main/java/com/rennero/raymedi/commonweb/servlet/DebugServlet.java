/*
 * Renders a debug index page of links to the other diagnostic views, followed by any links
 * registered at runtime through addLinks. Access goes through the same HQ/security check as the
 * other servlets, then through a CommonAuthUtil address check that is also handed the writer.
 * Before that check, it builds a summary of the configured allowed-domain and allowed-IP lists and
 * the request's host header. The summary is written as an HTML comment only after the check
 * passes. The static links list is shared by every instance and request.
 */
package com.rennero.raymedi.commonweb.servlet;

import com.rennero.raymedi.common.util.CommonAuthUtil;
import com.rennero.raymedi.common.util.CommonUtil;
import com.rennero.raymedi.common.util.SetupConfig;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;

public class DebugServlet extends HttpServlet {

	private Logger logger = Logger.getLogger("DBCPStatusServlet.class");
	/**
	 * Holds ready-made anchor strings and is never cleared here, so calling addLinks twice with
	 * the same arguments shows the link twice.
	 */
	private static ArrayList links = new ArrayList();

	/**
	 * Inserts path and text verbatim, with an unquoted href and no escaping, so callers must pass
	 * values fit for HTML. Example: addLinks("Cache", "cache.view") stores <a class="hrefclass"
	 * href=cache.view>Cache</a>.
	 */
	public static void addLinks(String text, String path) {

		String link = "<a class=\"hrefclass\" href=" + path + ">" + text + "</a>";
		links.add(link);
	}

	protected void doGet(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		writeDebugPage(req, res);

	}

	protected void doPost(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		writeDebugPage(req, res);
	}

	private void writeDebugPage(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		// Set before getWriter, because the servlet API ignores charset changes after the writer
		// is obtained.
		res.setContentType("text/html");
		PrintWriter out = res.getWriter();
		try {
			if (CommonUtil.isHQ() && !CommonUtil.isHQServiceUser()  &&  CommonUtil.isSecurityEnforcement()) {
				out.write("Access Denied. You are not authorized to view this page.");
				return;
			}
		} catch (Exception e) {
			throw new ServletException(e);
		}


		StringBuilder sbuf = new StringBuilder(1024);
		// A null array writes a marker instead of looping; an empty array appends nothing.
		if (SetupConfig.debugAllowedDomainList == null) {
			sbuf.append(" dlist= null ");
		} else {
			// Each entry is appended as " dlist [i] = value"; for example, two domains a and b
			// yield " dlist [0] = a dlist [1] = b".
			for (int i = 0; i < SetupConfig.debugAllowedDomainList.length; i++) {

				String domain = SetupConfig.debugAllowedDomainList[i];
				sbuf.append(" dlist [" + i + "] = " + domain);
			}
		}
		if (SetupConfig.debugAllowedIPAddressList == null) {
			sbuf.append("dlist2 = null ");
		} else {
			for (int i = 0; i < SetupConfig.debugAllowedIPAddressList.length; i++) {

				String ipAddress = SetupConfig.debugAllowedIPAddressList[i];
				sbuf.append(" dlist2 [" + i + "] = " + ipAddress);
			}
		}
		// Only the host header is escaped; list entries go in as configured.
		sbuf.append(" host=" + StringEscapeUtils.escapeHtml(req.getHeader("host")));
		boolean isAuthorized = CommonAuthUtil
				.isDebugAllowedForThisIPAddress(req, res, out);
		// On failure, returns before the summary or any links are written.
		if (!isAuthorized) {
			return;
		}
		// Inside an HTML comment, the summary is hidden on the rendered page but visible in the
		// page source.
		out.write("<!-- " + sbuf.toString() + " -->");
		try {
			out.write("<style type=\"text/css\">.listclass{color:green;list-style-type:circle;} .hrefclass{color:black;text-decoration:none;}</style>");
			out.write("<div id=\"mydiv\" style=\"line-height:170%;overflow-x:auto;width:auto;min-height:500px;max-height:500px;overflow-y:scroll;font-family: Verdana, Arial, Helvetica, sans-serif;font-size: 15px;background-color:#e9e9e9;border-color:black;border-width:3px;border-style:solid;\" ><p style=\"font-weight:bold;color:green;\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;Click on Debug Interfaces to Go</p><ul>");
			out.write("<li class=\"listclass\"><a class=\"hrefclass\" href=dbcpstatus.view>DBCP status</a>");
			out.write("<li class=\"listclass\"><a class=\"hrefclass\" href=connectionTestServlet.view>Connection Test Servlet</a>");
			out.write("<li class=\"listclass\"><a class=\"hrefclass\" href=tdump.view>Thread Dump</a>");
			out.write("<li class=\"listclass\"><a class=\"hrefclass\" href=dbstatus.do>DB Status</a>");
			out.write("<li class=\"listclass\"><a class=\"hrefclass\" href=debugconfig.do>Debug config</a>");
			out.write("<li class=\"listclass\"><a class=\"hrefclass\" href=sessionInfo.do>Session Info</a>");
			out.write("<li class=\"listclass\"><a class=\"hrefclass\" href=requestInfo.view>Http Request Info</a>");
			out.write("<li class=\"listclass\"><a class=\"hrefclass\" href=systemInfo.view>System Properties</a>");
			out.write("<li class=\"listclass\"><a class=\"hrefclass\" href=systemInfo.do>System Info </a>");
			out.write("<li class=\"listclass\"><a class=\"hrefclass\" href=schedulerstatusservlet.view>Scheduler Status</a>");
			out.write("<li class=\"listclass\"><a class=\"hrefclass\" href=logLevelManager.do>LogLevel Config</a>");
			out.write("<li class=\"listclass\"><a class=\"hrefclass\" href=allLogs.view>Consolidated Logs</a>");
			out.write("<li class=\"listclass\"><a class=\"hrefclass\" href=runSQL.do>DataBase Information</a>");
			out.write("<li class=\"listclass\"><a class=\"hrefclass\" href=tomcatInfo.do>Tomcat Log Download</a>");
			out.write("<li class=\"listclass\"><a class=\"hrefclass\" href=commonDownloadServlet.view>Download Utility</a>");
			out.write("<li class=\"listclass\"><a class=\"hrefclass\" href=commonTail.do>Tail log view</a>");
			
			// Registered links follow the fixed entries in insertion order, each in its own list
			// item.
			for (int i = 0; i < links.size(); i++) {
				out.write("<li class=\"listclass\">");
				out.write((String) links.get(i));
			}

			
			out.write("</ul></div>");
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception", e);
			// Returns before out.close, leaving the list unterminated.
			return;
		}

		out.close();

	}
}
