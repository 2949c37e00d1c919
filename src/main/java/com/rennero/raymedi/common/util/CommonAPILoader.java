package com.rennero.raymedi.common.util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * Gives the object registered under an API id in dev_help/api_config.properties (id = class name).
 */
public final class CommonAPILoader {

	private CommonAPILoader() {
	}

	public static Object getApiObject(String apiId) throws Exception {
		String className = getSetting(apiId);
		if (className == null) {
			throw new Exception("No API registered under id " + apiId);
		}
		return Class.forName(className).getDeclaredConstructor().newInstance();
	}

	/** A value of dev_help/api_config.properties, or null. */
	static String getSetting(String name) throws Exception {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(SetupConfig.devHelpDir + "api_config.properties")) {
			p.load(in);
		}
		String v = p.getProperty(name);
		return v == null ? null : v.trim();
	}
}
