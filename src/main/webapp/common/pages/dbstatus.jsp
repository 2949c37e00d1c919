<%-- DB status (dbstatus.do, and included by allLogs.view): DBStatusUtil's report of the database. --%>
<%@ page contentType="text/html" session="false" import="java.io.PrintWriter,com.rennero.raymedi.common.util.CommonAuthUtil,com.rennero.raymedi.common.util.CommonUtil,com.rennero.raymedi.commonweb.util.DBStatusUtil" %><%
	if (CommonUtil.isHQ() && !CommonUtil.isHQServiceUser() && CommonUtil.isSecurityEnforcement()) {
		out.write("Access Denied. You are not authorized to view this page.");
		return;
	}
	if (!CommonAuthUtil.isDebugAllowedForThisIPAddress(request, response)) {
		return;
	}
	PrintWriter writer = new PrintWriter(out);
	new DBStatusUtil().doMain(writer, request.getParameter("profile"));
	writer.flush();
%>
