<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>WebReporter</title></head>
<body>
<h3>WebReporter</h3>
<a href="<%= request.getContextPath() %>/login.do">Sign in</a>
</body>
</html>
