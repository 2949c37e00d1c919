package com.rennero.raymedi.webreporter.util;

import com.rennero.raymedi.common.util.ConnectionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * The signed-in user's details, from wr_user_mast in the session's data source.
 */
public class DisplayContent {

	private static final String USER_QRY = "select LOGIN_ID,USER_ID,USER_TYPE,ROLE_ID,ADMIN_RIGHTS,REP_CODE,REP_TYPE,CUST_CODE from wr_user_mast where LOGIN_ID=?";

	/** The user's row, column name to value; empty for an unknown login. */
	static Map<String, Object> getUser(String dsname, String loginId) throws SQLException {
		Map<String, Object> user = new LinkedHashMap<String, Object>();
		try (Connection con = ConnectionUtil.getConnection(dsname == null ? ConnectionUtil.DEFAULT_DS : dsname);
				PreparedStatement ps = con.prepareStatement(USER_QRY)) {
			ps.setString(1, loginId);
			try (ResultSet rs = ps.executeQuery()) {
				ResultSetMetaData md = rs.getMetaData();
				if (rs.next()) {
					for (int i = 1; i <= md.getColumnCount(); i++) {
						user.put(md.getColumnLabel(i).toUpperCase(), rs.getString(i));
					}
				}
			}
		}
		return user;
	}

	public static String getUserId(HttpServletRequest request, String loginId, String dsname) throws SQLException {
		return (String) getUser(dsname, loginId).get("USER_ID");
	}

	/** The type of the user whose login the session holds as USER_NAME. */
	public static String getUserType(HttpServletRequest request, String dsname) throws SQLException {
		return (String) getUser(dsname, (String) request.getSession().getAttribute("USER_NAME")).get("USER_TYPE");
	}

	public static Object getUserRights(String dsname, String loginId) throws SQLException {
		return "Y".equalsIgnoreCase((String) getUser(dsname, loginId).get("ADMIN_RIGHTS"));
	}

	public static String getRoleId(String loginId, String dsname) throws SQLException {
		return (String) getUser(dsname, loginId).get("ROLE_ID");
	}

	/** "code#type" of the user's rep, or null when the user is none. */
	public static String getRepCode(String loginId, HttpServletRequest request, String dsname) throws SQLException {
		Map<String, Object> user = getUser(dsname, loginId);
		return user.get("REP_CODE") == null ? null : user.get("REP_CODE") + "#" + user.get("REP_TYPE");
	}

	public static String getCustCode(String loginId, HttpServletRequest request, String dsname) throws SQLException {
		return (String) getUser(dsname, loginId).get("CUST_CODE");
	}

	/** Keeps the user's row in the session as USER_M. */
	public static void updateUserSessionInfo(HttpServletRequest request, String loginId, String dsname) throws SQLException {
		request.getSession().setAttribute("USER_M", getUser(dsname, loginId));
	}
}
