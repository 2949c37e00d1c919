package com.rennero.raymedi.common.util;

/**
 * The log-level debug manager that DebugUtil registers at start.
 */
public class CommonDebugLogManager implements CommonDebugInterface {

	public String getDebugManagerName() {
		return "LogLevelManager";
	}
}
