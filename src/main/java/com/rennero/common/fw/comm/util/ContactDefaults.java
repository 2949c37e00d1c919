package com.rennero.common.fw.comm.util;

import java.util.HashMap;

/**
 * The defaults of a contact (outlet): its outbound directory per process group.
 */
public class ContactDefaults {

	private final HashMap<String, String> outBoundDir;

	public ContactDefaults(HashMap<String, String> outBoundDir) {
		this.outBoundDir = outBoundDir;
	}

	/** Process-group id to outbound directory. */
	public HashMap<String, String> getOutBoundDir() {
		return outBoundDir;
	}
}
