<%@ page contentType="text/html; charset=UTF-8" import="org.apache.commons.lang.StringEscapeUtils" %>
<%-- The end of an OpenID sign-in: the verified identifier and the attributes the provider sent --%>
<html>
<head><title>OpenID sign-in</title></head>
<body>
<h3>Signed in</h3>
<table>
<tr><td>identifier</td><td id="identifier"><%= StringEscapeUtils.escapeHtml(String.valueOf(request.getAttribute("identifier"))) %></td></tr>
<tr><td>secretkey</td><td id="secretkey"><%= StringEscapeUtils.escapeHtml(String.valueOf(request.getAttribute("secretkey"))) %></td></tr>
<% for (String name : new String[] { "email", "fullname", "nickname", "dob", "gender", "postcode", "country", "language", "timezone", "id", "groupids", "roleid" }) {
	if (request.getAttribute(name) != null) { %>
<tr><td><%= name %></td><td id="<%= name %>"><%= StringEscapeUtils.escapeHtml(String.valueOf(request.getAttribute(name))) %></td></tr>
<% } } %>
</table>
</body>
</html>
