/*
 * Servlet filter that fills the HTTP session with the current user's identity before the request
 * goes on. On each HTTP request it makes sure a session exists, refreshes USER_ID when a login is
 * already stored, and works out the device type flags once per session. When no login is stored
 * and the request is not a REST call, it resolves the user from the container, the session or the
 * login form, stores identity, role and rep and customer codes, and may redirect a customer login
 * to the sales order page. Errors are logged and the chain still runs, except after a redirect.
 */
package com.rennero.raymedi.webreporter.util;

import com.rennero.raymedi.common.util.CurrentThreadUtil;
import com.rennero.raymedi.webreporter.servlet.InitWebReporterServlet;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class GenericFilter implements Filter{

	private static final Logger LOGGER = Logger.getLogger("GenericFilter.class");
	private static final String LOGIN_ID = "LOGIN_ID";
	
	public void init(FilterConfig config) throws ServletException {
	}

	public void destroy() {
	}

	/**
	 * The Login Id will be set automatically in the session. If session does not
	 * exist, session will be created.
	 */
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		try{
		if(request  instanceof HttpServletRequest) {
			
			HttpServletRequest hreq = (HttpServletRequest) request;
			HttpServletResponse hres = (HttpServletResponse) response;
			HttpSession session = hreq.getSession();
			String loginId = (String) session.getAttribute(LOGIN_ID);
			String uri = hreq.getRequestURI();
			String appUser =null;
			String appId=null;
			// Smartreport requests skip the DisplayContent lookups and use the login id itself as
			// USER_ID.
			boolean isSmartreportRequest = uri != null && uri.contains("/smartreport/");
			boolean restapiCheck = true;
			// indexOf must be above 0, e.g. "/WebReporter/rest/orders" matches at index 12, so
			// REST calls never take the login set-up branch below.
			if(uri!=null&&uri.indexOf("/rest/") >0){
				restapiCheck = false;
			}
			// The header and username captured for login-form requests are used only when neither
			// the container nor the session supplies a user.
			if(uri!=null && uri.indexOf("/Login")>0){
				appId=hreq.getHeader("Requested-With");
				appUser=hreq.getParameter("username");
			}
			if (loginId != null) {
				String dsname = (String) session.getAttribute("dsname");
				String userid = loginId;
				if(!isSmartreportRequest) {
		    		userid = DisplayContent.getUserId(hreq,loginId,dsname);
		    	}
				session.setAttribute("USER_ID", userid);
			}
			
			
			// Recomputed whenever any of the three flags is missing, and stored as the strings
			// "true" or "false".
			if(session.getAttribute("IS_MOBILE") == null || 
					session.getAttribute("IS_TAB") == null || session.getAttribute("IS_SCREEN") == null ) {
				
				UAgentInfo uAgentInfo = new UAgentInfo(hreq.getHeader("User-Agent"), hreq.getHeader("Accept"));
				boolean isMobile = uAgentInfo.isTierIphone;
				boolean isTab = uAgentInfo.isTierTablet;
				// A request counts as a desktop screen only when it is neither phone nor tablet.
				boolean isScreen = (!isMobile && !isTab);
				session.setAttribute("IS_MOBILE", "" + isMobile);
				session.setAttribute("IS_TAB", "" + isTab);
				session.setAttribute("IS_SCREEN", "" + isScreen);
			}
			
			if (loginId == null && restapiCheck) { 
				if(!isSmartreportRequest) {
					WebReporterUtil.defaultCompanyProcess(hreq);
				}
				String dsname = (String) session.getAttribute("dsname");
				
				String remoteuser = hreq.getRemoteUser();
				remoteuser = (remoteuser == null ? (String) session.getAttribute("LOGIN_ID") : remoteuser);
				
				if(remoteuser==null && appId !=null && appUser !=null){
					remoteuser =appUser;
				}
				
				LOGGER.log(Level.INFO,"Remoteuser::" + remoteuser);
				if (remoteuser != null) {
					// Text after the first colon is used, e.g. "DOMAIN:jsmith" gives "jsmith"; a
					// colon at position 0 or no colon keeps the whole string.
					int i = remoteuser.indexOf(":");
					if (i > 0) {
						loginId = remoteuser.substring(i+1);
					}else {
						loginId = remoteuser;
					}
					session.setAttribute("USER_NAME", loginId);
				    String usertype = DisplayContent.getUserType(hreq,dsname);
				    session.setAttribute("USER_TYPE", usertype);
				    session.setAttribute("HAS_ADMIN_RIGHTS", DisplayContent.getUserRights(dsname , loginId));
				    
				    String userid = loginId;
					if(!isSmartreportRequest) {
				    	userid = DisplayContent.getUserId(hreq,loginId,dsname);
				    	String roleid = DisplayContent.getRoleId(loginId,dsname);
						session.setAttribute("ROLE_ID",roleid);
				    }
				    session.setAttribute("SERVICE_USER_ID", 1);
				    session.setAttribute("RETAIL_OUTLET_ID", "1");

					// Once LOGIN_ID is stored, later requests in this session take the refresh
					// branch above instead of this set-up block.
					session.setAttribute(LOGIN_ID, loginId);
					session.setAttribute("SWITCH_LOGIN_ID", loginId);
					session.setAttribute("USER_ID", userid);
					session.setAttribute("JSESSIONID_GF_INIT", "Init");
					if(!isSmartreportRequest) {
						try {
							// For RPOS6 the rep and customer code lookups are skipped and those
							// attributes are left unset.
							if(!"RPOS6".equalsIgnoreCase(InitWebReporterServlet.base_product)) {
								String repCode = DisplayContent.getRepCode(loginId, hreq, dsname );
								String[] repCodeParts = new String[0];
								if(repCode!= null )
								{
									// The rep code is split on "#", e.g. "R01#SALES" gives
									// REP_CODE R01 and REP_TYPE SALES; failures in these lookups
									// are logged and the request continues.
									repCodeParts = repCode.split("#");
									session.setAttribute("REP_CODE", repCodeParts[0]);
									session.setAttribute("REP_TYPE", repCodeParts[1]);
								}
								else
								{
									session.setAttribute("REP_CODE", repCode);
									session.setAttribute("REP_TYPE", repCode);
								}
								String custCode = DisplayContent.getCustCode(loginId, hreq, dsname );
								session.setAttribute("CUST_CODE", custCode);
							}
						}catch(Exception e) {
							LOGGER.log(Level.INFO, "Exception while setting rep and customer code ",e);
						}
						try {
							DisplayContent.updateUserSessionInfo(hreq, loginId, dsname);
							String adminUserLoginId=(String)session.getAttribute("ADMIN_USER_LOGIN_ID");
							// The admin login id is fetched only when the session lacks it, and
							// stored only when the lookup returns a value.
							if(adminUserLoginId==null)
							{
								adminUserLoginId=WebReporterUtil.getAdminUserLoginId();
								if(adminUserLoginId!=null)
									session.setAttribute("ADMIN_USER_LOGIN_ID",adminUserLoginId);
							}
						}catch(Exception e) { LOGGER.log(Level.INFO, "Exception in generic filter ",e);}
		
						// Customer logins on DE and RPOS6 go straight to the sales order page
						if(WebReporterUtil.isCustomerLogin(loginId,(String)session.getAttribute("dsname"))&&(("DE".equalsIgnoreCase(InitWebReporterServlet.base_product))||(("RPOS6").equalsIgnoreCase(InitWebReporterServlet.base_product)))) {
							// The redirect carries the version and a minute-precision timestamp;
							// the return skips both the thread registration and the rest of the
							// filter chain.
							if(response instanceof HttpServletResponse) {
								HttpServletResponse h = (HttpServletResponse) response;
								h.sendRedirect("/WebReporter/salesorder/index.html?version="+ WebReporterUtil.getWebReporterVersionNumber()
								+"&ts="+ new SimpleDateFormat("yyyyMMddHHmm").format(new Date()));
								return;
							}
						}
					}
					
				}
			}
			// Every HTTP request that is not redirected is registered on the current thread for
			// later code to read.
			CurrentThreadUtil.setHttpServletRequest(hreq);
		}

		}catch(Exception e) {
			LOGGER.log(Level.INFO,"error in generic filter",e);
		}
		// Non-HTTP requests, and requests whose set-up failed, reach the chain unchanged.
		chain.doFilter(request, response);
	}
}
