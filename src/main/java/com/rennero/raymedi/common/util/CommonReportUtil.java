package com.rennero.raymedi.common.util;

import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Helpers of the report screens (mail dialog, scheduled report mails).
 */
public final class CommonReportUtil {

	/** This program is the web reporter: its scheduled mails run per data source, and its mail dialog has no address book. */
	public static boolean isWebReporter = true;

	private CommonReportUtil() {
	}

	/**
	 * The address pick-lists ("user", "role", "group") of the mail dialog. They come from the user administration
	 * of the full report product, which the web reporter does not hold, so there are none here.
	 */
	public static HashMap getEmailList(String type, HttpServletRequest request) throws ServletException {
		return new HashMap();
	}

	/** null for null, blank or "null"; else the value. */
	public static String getNullCheckedValue(String value) {
		return CommonUtil.isNotNull(value) ? value : null;
	}

	/** The state of the session's report (ReportDesigner) as XML, for the audit of an action on it. */
	public static String getReportSnapShotXML(HttpServletRequest request, String snapType, String action, String reportId, int version) throws Exception {
		ReportDesigner designer = (ReportDesigner) request.getSession().getAttribute("ReportDesigner");
		StringBuilder xml = new StringBuilder("<report id=\"").append(StringEscapeUtils.escapeXml(reportId))
				.append("\" action=\"").append(StringEscapeUtils.escapeXml(action)).append("\">");
		if (designer != null) {
			xml.append("<name>").append(StringEscapeUtils.escapeXml(designer.reportName)).append("</name>");
		}
		return xml.append("</report>").toString();
	}
}
