/*
 * Struts action base that runs shared paging and routing before handing a request to a subclass.
 * execute reads the paging fields of a CommonCoreActionForm, moves the page by the
 * first/prev/next/last button, and writes the results back to the form and to request attributes.
 * It then lets SetupConfig.initUserActionInterface return a forward first; only when that gives
 * none does executeCoreAction run. With responseType=json, the chosen forward is stored in
 * "forwardAction" and the "jsonResponse" forward is returned instead.
 */
package com.rennero.raymedi.common.base;

import com.rennero.raymedi.common.util.SetupConfig;
import com.rennero.raymedi.common.util.WebUtil;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public abstract class CommonCoreAction extends Action
{
	Logger logger = Logger.getLogger("CommonCoreAction.class");
	
	public CommonCoreAction()
	{

	}

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException
	{
		boolean ajaxJSON = "json".equalsIgnoreCase(request.getParameter("responseType"));
		
		long startTime=System.currentTimeMillis();
		CommonCoreActionForm commonForm = null;
		if (form instanceof CommonCoreActionForm)
		{
			commonForm = (CommonCoreActionForm) form;
		}

		if (commonForm != null)
		{
			// Checks the request parameter before currentPage is read, so a noRowChange request
			// starts again from page 0.
			if ("noRowChange".equalsIgnoreCase(request.getParameter("actionButton")))
				commonForm.setCurrentPage(0);

			int currentPage = commonForm.getCurrentPage();
			int numRows = commonForm.getNoRows();

			// Zero means unset and takes the configured default page size.
			if (numRows == 0)
			{
				numRows = SetupConfig.default_report_numRows;
			}

			String actionButton = commonForm.getActionButton();
			if (actionButton != null)
			{
				// Lower-casing makes button matching case-insensitive; a null button matches no
				// branch and leaves the page unchanged.
				actionButton = actionButton.toLowerCase();
			}

			if ("first".equals(actionButton))
			{
				currentPage = 0;
			}
			else if ("prev".equals(actionButton) && currentPage > 0)
			{
				// Reached only when currentPage > 0, so prev never goes below page 0; next has no
				// upper bound here.
				currentPage--;
			}
			else if ("next".equals(actionButton))
			{
				currentPage++;
			}
			else if ("last".equalsIgnoreCase(actionButton) && commonForm.getTotalRecord() > 0
					&& numRows > 0)
			{
				// Zero-based last page: 45 records at 10 rows gives (45 - 1) / 10 = 4, the page
				// holding rows 41 to 45. The guards avoid division by zero and a page of -1.
				currentPage = (commonForm.getTotalRecord() - 1) / numRows;
			}
			// Runs before the page and row count are written back, so an override that resets the
			// form cannot erase them.
			clearBean(commonForm);
			commonForm.setCurrentPage(currentPage);
			commonForm.setNoRows(numRows);

			request.setAttribute("currentPage", commonForm.getCurrentPage());
			request.setAttribute("noRows", commonForm.getNoRows());
		}
		request.setAttribute("url", WebUtil.getSpecialActionPath(request));
		
		ActionForward forwardVal;
		// A non-null forward from initUser ends the request here: executeCoreAction is skipped and
		// SERVER_TIME_TAKEN is not set.
		if (SetupConfig.initUserActionInterface != null
				&& (forwardVal = SetupConfig.initUserActionInterface.initUser(mapping, form, request, response)) != null)
		{
			logger.log(Level.INFO, " **************  forwarding to " + forwardVal);
			
			if(ajaxJSON)
			{
				request.setAttribute("forwardAction", forwardVal);
				forwardVal = mapping.findForward("jsonResponse");
			}
			
			return forwardVal;
		}
		else
		{
			forwardVal=executeCoreAction(mapping, form, request, response);
			// Milliseconds since execute began, covering the paging work as well as
			// executeCoreAction.
			request.setAttribute("SERVER_TIME_TAKEN", System.currentTimeMillis()-startTime);
			if(ajaxJSON)
			{
				request.setAttribute("forwardAction", forwardVal);
				forwardVal = mapping.findForward("jsonResponse");
			}
			return forwardVal;
		}
	}

	public abstract ActionForward executeCoreAction(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException;

	/**
	 * A no-op hook that subclasses can override to reset form fields during paging.
	 */
	public void clearBean(CommonCoreActionForm form){}
}
