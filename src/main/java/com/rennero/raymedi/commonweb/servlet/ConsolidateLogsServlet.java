/*
 * Builds a single diagnostic HTML page by including the output of five other resources, each under
 * its own heading: DBCP status, thread dump, DB status, system info and scheduler status. GET and
 * POST share includeStatusPages, which first applies the same two access checks as the other debug
 * servlets. The sections are written one after another into the same response writer.
 */
package com.rennero.raymedi.commonweb.servlet;

import com.rennero.raymedi.common.util.CommonAuthUtil;
import com.rennero.raymedi.common.util.CommonUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ConsolidateLogsServlet extends HttpServlet{

	private Logger  logger  = Logger.getLogger("DBCPStatusServlet.class");

	@Override
	protected void doGet(HttpServletRequest httpServletRequest,HttpServletResponse httpServletResponse) throws ServletException, IOException {
		includeStatusPages(httpServletRequest, httpServletResponse);
	}

	@Override
	protected void doPost(HttpServletRequest httpServletRequest,HttpServletResponse httpServletResponse) throws ServletException, IOException {
		includeStatusPages(httpServletRequest, httpServletResponse);
	}

	private void includeStatusPages(HttpServletRequest httpServletRequest,HttpServletResponse httpServletResponse) throws ServletException, IOException {
		// The content type is set before getWriter so that the writer uses the encoding of this
		// type, and the included resources write into that same response.
		httpServletResponse.setContentType("text/html");
		PrintWriter writer = httpServletResponse.getWriter();

		//Security Enforcement
		try {
			if (CommonUtil.isHQ() && !CommonUtil.isHQServiceUser() && CommonUtil.isSecurityEnforcement()) {
				writer.write("Access Denied. You are not authorized to view this page.");
				return;
			}
		} catch (Exception e) {
			throw new ServletException(e);
		}

		if (!CommonAuthUtil.isDebugAllowedForThisIPAddress(httpServletRequest, httpServletResponse)) {
			return;
		}

		// The includes run in a fixed order. If one throws, the later sections are skipped and the
		// exception is logged at INFO, while the sections already written stay in the page.
		try {
			writer.write("<b><u>DBCP Status</u>:</b><br>");
			RequestDispatcher dbcpPage=httpServletRequest.getRequestDispatcher("/dbcpstatus.view");
			dbcpPage.include(httpServletRequest, httpServletResponse);
			
			writer.write("<b><u>Thread Dump</u>:</b><br>");
			RequestDispatcher tdumpPage = httpServletRequest.getRequestDispatcher("/tdump.view");
			tdumpPage.include(httpServletRequest, httpServletResponse);
			
			writer.write("<b><u>DB Status</u>:</b><br>");
			RequestDispatcher dbStatusPage = httpServletRequest.getRequestDispatcher("/common/pages/dbstatus.jsp");
			dbStatusPage.include(httpServletRequest, httpServletResponse);
			
			writer.write("<b><u>System Info</u>:</b><br>");
			RequestDispatcher sysInfoPage = httpServletRequest.getRequestDispatcher("/sysInfo.do");
			sysInfoPage.include(httpServletRequest, httpServletResponse);
			
			writer.write("<b><u>Scheduler Status</u>:</b><br>");
			RequestDispatcher schedulerStatusPage = httpServletRequest.getRequestDispatcher("/schedulerstatusservlet.view");
			schedulerStatusPage.include(httpServletRequest, httpServletResponse);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception" , e);
		}  
		// The writer is closed only on this path; the refusal branches above return without
		// closing it.
		writer.close();
	}
	
}
