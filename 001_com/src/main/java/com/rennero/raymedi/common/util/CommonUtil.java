package com.rennero.raymedi.common.util;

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
}
