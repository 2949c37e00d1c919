<%-- The mail server (SMTP) settings screen of MailServerConfigAction. --%>
<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<html>
<head><title>Mail server</title></head>
<body>
<h3>Mail server</h3>
<logic:present name="updated"><p class="updated">Settings saved.</p></logic:present>
<logic:present name="sent"><p class="sent">Test mail sent.</p></logic:present>
<logic:present name="failed"><p class="failed"><bean:write name="failed"/></p></logic:present>
<html:form action="/mailServerConfig">
<table>
<tr><td>Mail server</td><td><html:text property="mailServerName"/></td></tr>
<tr><td>Port</td><td><html:text property="mailPort"/></td></tr>
<tr><td>From address</td><td><html:text property="fromEmailId"/></td></tr>
<tr><td>User</td><td><html:text property="mailUserName"/></td></tr>
<tr><td>Password</td><td><html:password property="mailPassword"/></td></tr>
<tr><td>E-mail</td><td><html:select property="emailStatus"><html:option value="ACTIVE">Active</html:option><html:option value="INACTIVE">Inactive</html:option></html:select></td></tr>
<tr><td>TLS</td><td><html:select property="tlsStatus"><html:option value="TRUE">On</html:option><html:option value="FALSE">Off</html:option></html:select></td></tr>
</table>
<html:submit property="submitButton" value="Save"/>
<p>Test mail to <html:text property="toEmailId"/> <html:submit property="submitButton" value="TestMail"/></p>
</html:form>
</body>
</html>
