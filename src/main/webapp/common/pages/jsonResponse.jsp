<%-- The answer of an action called with responseType=json: its request attributes (texts, numbers
     and the form, whose mail password is never sent) and the name of the forward it chose (forwardAction). --%>
<%@ page contentType="application/json; charset=UTF-8" import="java.util.Enumeration,org.json.JSONObject,org.apache.struts.action.ActionForm,org.apache.struts.action.ActionForward" %><%
	JSONObject json = new JSONObject();
	for (Enumeration<String> e = request.getAttributeNames(); e.hasMoreElements();) {
		String name = e.nextElement();
		Object value = request.getAttribute(name);
		if (name.indexOf('.') >= 0) {
			continue;
		} else if (value instanceof String || value instanceof Number) {
			json.put(name, value);
		} else if (value instanceof ActionForm) {
			JSONObject form = new JSONObject(value);
			if (form.optString("mailPassword").length() > 0) {
				form.put("mailPassword", "HIDDENPASSWORD"); // as the mail settings screen shows it
			}
			json.put(name, form);
		} else if (value instanceof ActionForward) {
			json.put(name, ((ActionForward) value).getName());
		}
	}
	out.print(json);
%>
