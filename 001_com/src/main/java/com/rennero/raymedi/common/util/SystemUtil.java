package com.rennero.raymedi.common.util;

/**
 * Operating-system helpers: processes, disks and files.
 */
public final class SystemUtil {

	private SystemUtil() {
	}
}
