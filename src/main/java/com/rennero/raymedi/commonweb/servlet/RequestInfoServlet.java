/*
 * Echoes the incoming request as an HTML page: method, URI, protocol, remote user, local and
 * remote addresses, names and ports, then a table of every header. GET and POST share one static
 * writer, which applies the HQ/security check but no address check. Every string taken from the
 * request goes through the local escapeHtml before output; ports are ints and are written
 * directly.
 */
package com.rennero.raymedi.commonweb.servlet;

import com.rennero.raymedi.common.util.CommonUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RequestInfoServlet extends HttpServlet {

	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		writeRequestInfo(request, response);
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		writeRequestInfo(request, response);
	}

	private static void writeRequestInfo(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		String title = "Showing Request Headers";
		response.setContentType("text/html");
		PrintWriter out = response.getWriter();
		Enumeration en;
		try {
			// Denies only when HQ, not an HQ service user, and security enforcement all hold; a
			// failing check becomes a ServletException.
			if (CommonUtil.isHQ() && !CommonUtil.isHQServiceUser()  &&  CommonUtil.isSecurityEnforcement()) {
				out.write("Access Denied. You are not authorized to view this page.");
				return;
			}
		} catch (Exception e) {
			throw new ServletException(e);
		}
		out.println("<BODY BGCOLOR=\"#FDF5E6\">\n"
				+ "<H1 ALIGN=CENTER>"
				+ title
				+ "</H1>\n"
				+ "<B>Request Method: </B>"
				+ escapeHtml(request.getMethod())
				+ "<BR>\n"
				+ "<B>Request URI: </B>"
				+ escapeHtml(request.getRequestURI())
				+ "<BR>\n"
				+ "<B>Request Protocol: </B>"
				+ escapeHtml(request.getProtocol())
				+ "<BR>\n"
				+ "<B>Remote User: </B>"
				+ escapeHtml(request.getRemoteUser())
				+ "<BR>\n"
				+ "<B>Local Address: </B>"
				+ escapeHtml(request.getLocalAddr())
				+ "<BR>\n"
				+ "<B>Local Address: </B>"
				+ escapeHtml(request.getLocalName())
				+ "<BR>\n"
				+ "<B>Local Port: </B>"
				+ request.getLocalPort()
				+ "<BR>\n"
				+ "<B>Remote Host: </B>"
				+ escapeHtml(request.getRemoteHost())
				+ "<BR>\n"
				+ "<B>Remote Address: </B>"
				+ escapeHtml(request.getRemoteAddr())
				+ "<BR>\n"
				+ "<B>Remote Port: </B>"
				+ request.getRemotePort()
				+ "<BR>\n<BR>\n"
				+ "<TABLE BORDER=1 ALIGN=CENTER>\n"
				+ "<TR BGCOLOR=\"#FFAD00\">\n"
				+ "<TH>Header Name<TH>Header Value");

		// Walks headers in the container's order. For a header sent several times, getHeader
		// yields only its first value.
		for (en = request.getHeaderNames(); en.hasMoreElements();) {
			String headerName = (String) en.nextElement();
			out.println("<TR><TD>" + escapeHtml(headerName));
			out.println("    <TD>" + escapeHtml(request.getHeader(headerName)));
		}
		out.println("</TABLE>\n</BODY></HTML>");
	}

	/**
	 * Replaces <, >, &, double quote and single quote with entities and copies every other
	 * character. String.valueOf turns null into the text "null", so an absent value such as a
	 * missing remote user prints "null" instead of throwing. Example: a<b&"c" becomes
	 * a&lt;b&amp;&quot;c&quot;.
	 */
	private static String escapeHtml(String value) {
		String s = String.valueOf(value);
		// The capacity is only a starting size; the builder grows when entities make the output
		// longer.
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
