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

	/** The writer API id for a sender process (dev_help/api_config.properties, writer.<process>); else remoteWrite. */
	public static String getWriterId(String processName) throws Exception {
		String id = CommonAPILoader.getSetting("writer." + processName);
		return id == null ? "remoteWrite" : id;
	}
}
