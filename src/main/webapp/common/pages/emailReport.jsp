<%-- The "email this report" dialog of EmailReportAction: mails the exported report file. --%>
<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<html>
<head><title>E-mail report</title></head>
<body>
<logic:present name="layerViewClose"><script>window.close();</script></logic:present>
<h3>E-mail report <bean:write name="emailConfigForm" property="reportName" ignore="true"/></h3>
<logic:present name="sent"><p class="sent">Report sent.</p></logic:present>
<logic:present name="errormsg"><p class="errormsg"><bean:write name="errormsg"/></p></logic:present>
<logic:notPresent name="hostAvailable"><p class="errormsg">No mail server is set (mailServerConfig.do).</p></logic:notPresent>
<html:form action="/emailReport">
<html:hidden property="reportId"/><html:hidden property="reportName"/>
<input type="hidden" name="exportType" value="<bean:write name="exportedFileType"/>">
<input type="hidden" name="layerView" value="<bean:write name="layerView" ignore="true"/>">
<table>
<tr><td>Mail server</td><td><bean:write name="emailConfigForm" property="mailServerName" ignore="true"/></td></tr>
<tr><td>From</td><td><bean:write name="emailConfigForm" property="fromEmailId" ignore="true"/></td></tr>
<tr><td>To</td><td><html:text property="toEmailId" size="60"/></td></tr>
<logic:present name="user"><tr><td>Users</td><td><bean:write name="user"/></td></tr></logic:present>
<logic:present name="role"><tr><td>Roles</td><td><bean:write name="role"/></td></tr></logic:present>
<logic:present name="group"><tr><td>Groups</td><td><bean:write name="group"/></td></tr></logic:present>
<tr><td>Subject</td><td><html:text property="subject" size="60"/></td></tr>
<tr><td>Message</td><td><html:textarea property="message" rows="6" cols="60"/></td></tr>
<tr><td>Attachment</td><td><bean:write name="exportedFileName" ignore="true"/>.<bean:write name="exportedFileType"/></td></tr>
</table>
<html:submit property="submitButton" value="send"/> <html:submit property="submitButton" value="close"/>
</html:form>
</body>
</html>
