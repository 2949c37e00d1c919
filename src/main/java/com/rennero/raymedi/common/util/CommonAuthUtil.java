package com.rennero.raymedi.common.util;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Who may see the debug pages: a client whose address is in SetupConfig.debugAllowedIPAddressList,
 * or whose host name is (or lies within) a domain of SetupConfig.debugAllowedDomainList.
 */
public final class CommonAuthUtil {

	private static final Logger logger = Logger.getLogger("CommonAuthUtil.class");

	private static final String DENIED = "Access Denied. Debug pages are not allowed for this client.";

	private CommonAuthUtil() {
	}

	/** When refused, sends 403 itself (the page may already hold the writer or the stream). */
	public static boolean isDebugAllowedForThisIPAddress(HttpServletRequest req, HttpServletResponse res) throws IOException {
		if (isAllowed(req)) {
			return true;
		}
		res.sendError(HttpServletResponse.SC_FORBIDDEN, DENIED);
		return false;
	}

	/** When refused, writes the refusal to the page's writer with status 403. */
	public static boolean isDebugAllowedForThisIPAddress(HttpServletRequest req, HttpServletResponse res, PrintWriter out)
			throws IOException {
		if (isAllowed(req)) {
			return true;
		}
		res.setStatus(HttpServletResponse.SC_FORBIDDEN);
		out.write(DENIED);
		return false;
	}

	private static boolean isAllowed(HttpServletRequest req) {
		String ip = req.getRemoteAddr();
		String host = req.getRemoteHost();
		if (SetupConfig.debugAllowedIPAddressList != null) {
			for (String allowed : SetupConfig.debugAllowedIPAddressList) {
				if (allowed.trim().equals(ip)) {
					return true;
				}
			}
		}
		if (SetupConfig.debugAllowedDomainList != null && host != null) {
			for (String domain : SetupConfig.debugAllowedDomainList) {
				String d = domain.trim().toLowerCase();
				if (!d.isEmpty() && (host.equalsIgnoreCase(d) || host.toLowerCase().endsWith("." + d))) {
					return true;
				}
			}
		}
		logger.log(Level.INFO, "debug page refused for " + ip + " (" + host + ")");
		return false;
	}
}
