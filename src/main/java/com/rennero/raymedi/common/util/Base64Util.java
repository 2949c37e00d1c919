package com.rennero.raymedi.common.util;

import java.util.Base64;

/**
 * Standard Base64 text for binary values (e.g. encrypted passwords).
 */
public final class Base64Util {

	private Base64Util() {
	}

	public static String byteArrayToBase64(byte[] b) {
		return Base64.getEncoder().encodeToString(b);
	}

	public static byte[] base64ToByteArray(String s) {
		return Base64.getDecoder().decode(s.trim());
	}
}
