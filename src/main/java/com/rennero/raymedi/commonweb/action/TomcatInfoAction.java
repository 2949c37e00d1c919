package com.rennero.raymedi.commonweb.action;

import com.rennero.raymedi.common.base.CommonCoreAction;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * The Tomcat log page (tomcatInfo.do): today's date for its date picker, in the form the servlets
 * take (dbdate, yyyy-MM-dd) and the form shown to the user (userdate, dd/MM/yyyy).
 */
public class TomcatInfoAction extends CommonCoreAction {

	@Override
	public ActionForward executeCoreAction(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		Date today = new Date();
		request.setAttribute("dbdate", new SimpleDateFormat("yyyy-MM-dd").format(today));
		request.setAttribute("userdate", new SimpleDateFormat("dd/MM/yyyy").format(today));
		return mapping.findForward("success");
	}
}
