package com.rennero.raymedi.common.util;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * A log that goes to the named java.util.logging logger and, as HTML lines, to the file dir/fileName.
 */
public class FileLogUtil {

	private final Logger logger;

	private final File file;

	/** fresh: the file is started afresh instead of being appended to. */
	public FileLogUtil(String loggerName, String dir, String fileName, boolean fresh) {
		logger = Logger.getLogger(loggerName);
		file = new File(dir, fileName);
		if (fresh) {
			file.delete();
		}
	}

	public void log(Level level, String message) {
		log(level, message, null);
	}

	public void log(Level level, String message, Throwable t) {
		logger.log(level, message, t);
		StringWriter trace = new StringWriter();
		if (t != null) {
			t.printStackTrace(new PrintWriter(trace));
		}
		synchronized (FileLogUtil.class) {
			try (Writer w = new FileWriter(file, true)) {
				w.write("<p>" + new Date() + " " + level + " " + StringEscapeUtils.escapeHtml(message)
						+ (t == null ? "" : "<pre>" + StringEscapeUtils.escapeHtml(trace.toString()) + "</pre>") + "</p>\n");
			} catch (Exception e) {
				logger.log(Level.WARNING, "log file " + file + " not written", e);
			}
		}
	}
}
