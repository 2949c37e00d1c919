package com.rennero.raymedi.webreporter.util;

import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;

import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Web reporter helpers of the session filter.
 */
public class WebReporterUtil {

	/** A new session works on the default company's data source. */
	public static void defaultCompanyProcess(HttpServletRequest request) {
		HttpSession session = request.getSession();
		if (session.getAttribute("dsname") == null) {
			session.setAttribute("dsname", ConnectionUtil.DEFAULT_DS);
		}
	}

	/** The first user with admin rights, or null. */
	public static String getAdminUserLoginId() throws SQLException {
		return DatabaseUtil.getString("select LOGIN_ID from wr_user_mast where ADMIN_RIGHTS='Y' order by LOGIN_ID");
	}

	public static boolean isCustomerLogin(String loginId, String dsname) throws SQLException {
		return "CUSTOMER".equalsIgnoreCase((String) DisplayContent.getUser(dsname, loginId).get("USER_TYPE"));
	}

	public static String getWebReporterVersionNumber() throws SQLException {
		return DatabaseUtil.getProjectProperty("WEBREPORTER_VERSION");
	}
}
