/*
 * Keeps, per thread, the servlet request it serves, so code without that parameter can read it
 * after the setter has run on the same thread.
 */
package com.rennero.raymedi.common.util;

import javax.servlet.http.HttpServletRequest;

/**
 * Keeps the request that the current thread serves.
 */
public final class CurrentThreadUtil {

	/**
	 * Each thread sees only its own value, which stays until set again; get answers null on a
	 * thread that never called the setter.
	 */
	private static final ThreadLocal<HttpServletRequest> request = new ThreadLocal<HttpServletRequest>();

	private CurrentThreadUtil() {
	}

	public static void setHttpServletRequest(HttpServletRequest req) {
		request.set(req);
	}

	public static HttpServletRequest getHttpServletRequest() {
		return request.get();
	}
}
