<%@ page contentType="text/html; charset=UTF-8" import="java.util.Map,org.openid4java.message.AuthRequest,org.apache.commons.lang.StringEscapeUtils" %>
<%-- OpenID 2 form redirection: posts the authentication request (request attribute "message") to the provider --%>
<% AuthRequest message = (AuthRequest) request.getAttribute("message"); %>
<html>
<head><title>OpenID sign-in</title></head>
<body onload="document.forms['openid-form-redirection'].submit();">
<form name="openid-form-redirection" action="<%= StringEscapeUtils.escapeHtml(message.getOPEndpoint()) %>" method="post" accept-charset="utf-8">
<% for (Object o : message.getParameterMap().entrySet()) { Map.Entry e = (Map.Entry) o; %>
<input type="hidden" name="<%= StringEscapeUtils.escapeHtml(String.valueOf(e.getKey())) %>" value="<%= StringEscapeUtils.escapeHtml(String.valueOf(e.getValue())) %>"/>
<% } %>
<button type="submit">Continue...</button>
</form>
</body>
</html>
