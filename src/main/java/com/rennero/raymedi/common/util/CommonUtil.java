package com.rennero.raymedi.common.util;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.StdSchedulerFactory;

/**
 * Application-wide helpers.
 */
public final class CommonUtil {

	public static final String nl = System.getProperty("line.separator");

	private CommonUtil() {
	}

	/** The application's one Quartz scheduler, started on first use. */
	public static synchronized Scheduler getScheduler() throws SchedulerException {
		Scheduler s = StdSchedulerFactory.getDefaultScheduler();
		if (!s.isStarted()) {
			s.start();
		}
		return s;
	}

	public static boolean isNotNull(String s) {
		return s != null && !s.trim().isEmpty() && !"null".equalsIgnoreCase(s.trim());
	}

	public static boolean isValidString(String s) {
		return s != null && !s.trim().isEmpty();
	}

	/** This installation is the head office: its process group is 0. */
	public static boolean isHQ() {
		return "0".equals(ConnectionUtil.proccesGroupID);
	}

	public static boolean isSecurityEnforcement() {
		return SetupConfig.securityEnforcement;
	}

	/** The current user is a service user: the request this thread serves has SERVICE_USER_ID in its session. */
	public static boolean isHQServiceUser() {
		HttpServletRequest req = CurrentThreadUtil.getHttpServletRequest();
		HttpSession session = req == null ? null : req.getSession(false);
		return session != null && session.getAttribute("SERVICE_USER_ID") != null;
	}

	/** Alias to directory of the download utility (CommonDownloadServlet); filled by SetupConfig.doInit. */
	public static Map<String, String> download_map = new LinkedHashMap<String, String>();

	public static String getDownloadMapDir(String alias) {
		return download_map.get(alias);
	}

	public static boolean isWindows = File.separatorChar == '\\';
}
