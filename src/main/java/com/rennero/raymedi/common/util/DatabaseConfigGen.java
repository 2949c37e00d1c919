package com.rennero.raymedi.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.Vector;

/**
 * Fills the installer's configuration templates from db_config.ini: placeholders replaced by the
 * configured values, quartz.properties copied, and the settings written as a batch file.
 */
public class DatabaseConfigGen {

	private final Properties config = new Properties();

	public void loadConfigFile(String path) throws Exception {
		try (InputStream in = new FileInputStream(path)) {
			config.load(in);
		}
	}

	public String getProperty(String key) {
		String v = config.getProperty(key);
		return v == null ? null : v.trim();
	}

	/** Adds a placeholder and its value (a null value counts as empty). */
	public void addVecProperty(Vector v, String placeholder, String value) {
		v.add(new String[] { placeholder, value == null ? "" : value });
	}

	/** Writes outPath as the template with each placeholder of the vector replaced by its value. */
	public void dbConfigConversion(String templatePath, String outPath, Vector placeholders, String[] configIds) throws Exception {
		String text = new String(Files.readAllBytes(new File(templatePath).toPath()), StandardCharsets.UTF_8);
		for (Object o : placeholders) {
			String[] p = (String[]) o;
			text = text.replace(p[0], p[1]);
		}
		File out = new File(outPath);
		out.getParentFile().mkdirs();
		Files.write(out.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/** Copies quartz.properties into the web application's classes folder. */
	public void dbConfigQuartzProperties(String src, String dest) throws Exception {
		File out = new File(dest);
		out.getParentFile().mkdirs();
		Files.copy(new File(src).toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/** Writes basedir/dbconfig.bat, one "set name=value" line per db_config.ini setting. */
	public void generateDBConfigBatchFile(String basedir) throws Exception {
		try (PrintWriter w = new PrintWriter(new File(basedir, "dbconfig.bat"), "UTF-8")) {
			for (String name : new java.util.TreeSet<String>(config.stringPropertyNames())) {
				w.print("set " + name + "=" + getProperty(name) + "\r\n");
			}
		}
	}
}
