package com.rennero.raymedi.common.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * The application's texts, from the message bundle com/rennero/raymedi/common/util/Lang.properties.
 */
public final class Lang {

	private static final ResourceBundle bundle = ResourceBundle.getBundle("com.rennero.raymedi.common.util.Lang");

	private Lang() {
	}

	/** The text of the key with {0}, {1}, ... filled from args. */
	public static String getWithArgs(String key, Object... args) {
		return MessageFormat.format(bundle.getString(key), args);
	}
}
