package com.rennero.nettrade.util;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Reads NetTrade's ini files: key=value lines (sections and other lines are skipped).
 */
public class IniUtil {

	/** The value of the key's first line, or "" when the file has no such key. */
	public String getValue(String file, String key) throws Exception {
		for (String line : Files.readAllLines(Paths.get(file))) {
			int eq = line.indexOf('=');
			if (eq > 0 && line.substring(0, eq).trim().equalsIgnoreCase(key)) {
				return line.substring(eq + 1).trim();
			}
		}
		return "";
	}
}
