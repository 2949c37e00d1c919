<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Sign-in page: an OpenID identifier goes to the OpenID servlet --%>
<html>
<head><title>Sign in</title></head>
<body>
<% if ("true".equals(request.getParameter("is_return"))) { %><p id="refused">Sign-in refused.</p><% } %>
<form action="<%= request.getContextPath() %>/openidservlet.view" method="post">
OpenID <input type="text" name="openid_identifier" size="60"/>
<input type="hidden" name="email" value="1"/><input type="hidden" name="fullname" value="1"/>
<button type="submit">Sign in</button>
</form>
</body>
</html>
