package com.rennero.smart.api.util;

public class APIUtils {

	/** The 0-based offset of the first row of a page: page 3 with limit 10 starts at 20. */
	public static int getStartPosition(int page, int limit) {
		return (page - 1) * limit;
	}
}
