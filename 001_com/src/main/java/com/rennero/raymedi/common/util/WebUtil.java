package com.rennero.raymedi.common.util;

import javax.servlet.http.HttpServletRequest;

/**
 * Request helpers for the web layer.
 */
public final class WebUtil {

	private WebUtil() {
	}

	/** The path of the action that this request called, within the application (e.g. /mailServerConfig.do). */
	public static String getSpecialActionPath(HttpServletRequest request) {
		return request.getServletPath();
	}
}
