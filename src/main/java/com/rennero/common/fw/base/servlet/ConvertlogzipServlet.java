/*
 * Packs one day's Tomcat log, selected by the dbdate request parameter, into a zip at a fixed path
 * one level above catalina.home and returns "true". If no matching log exists inside the logs
 * folder, it deletes the zip and returns "false". TomcatLogServlet later streams and deletes that
 * same zip path.
 */
package com.rennero.common.fw.base.servlet;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.ajaxtags.servlets.BaseAjaxServlet;

public class ConvertlogzipServlet extends BaseAjaxServlet {

	private static final Logger logger = Logger.getLogger("ConvertlogzipServlet.class");

	@Override
	public String getXmlContent(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String message = "true";
		FileOutputStream fileOut = null;
		FileInputStream logIn = null;
		ZipOutputStream zipOut = null;
		File logSourceFile = null;
		byte[] buffer = new byte[1024];
		try {

			String dbdate = request.getParameter("dbdate");
			// The zip and its entry are created before the source log is found, which is why the
			// else branch deletes the file.
			fileOut = new FileOutputStream(System.getProperty("catalina.home") + File.separator + "../logss.zip");
			zipOut = new ZipOutputStream(fileOut);
			ZipEntry zipEntry;
			zipEntry = new ZipEntry("log_" + dbdate + ".log");
			zipOut.putNextEntry(zipEntry);
			StringBuilder logFile = new StringBuilder();

			logFile.append("wrapper-");
			// The wrapper log name comes first: "wrapper-" followed by dbdate with every hyphen
			// removed, then ".log".
			String dateDigits = dbdate.replaceAll("-", "");
			logFile.append(dateDigits);
			logFile.append(".log");
			logSourceFile = new File(System.getProperty("catalina.home") + File.separator + "../tomcat/logs/" + logFile.toString());
			if (!logSourceFile.exists()) {
				// The fallback catalina name keeps dbdate exactly as given, hyphens included.
				logFile.replace(0, logFile.length(), "catalina." + dbdate + ".log");
			}
			logSourceFile = new File(System.getProperty("catalina.home") + File.separator + "../tomcat/logs/" + logFile.toString());
			File logDir = new File(System.getProperty("catalina.home") + File.separator + "../tomcat/logs/");
			// The containment check rejects a name whose canonical path leaves the logs folder,
			// for example one built from a dbdate containing "..".
			if (logSourceFile.exists() && isInsideFolder(logDir, logSourceFile)) {
				logIn = new FileInputStream(System.getProperty("catalina.home") + File.separator + "../tomcat/logs/" + logFile.toString());
				int len;
				while ((len = logIn.read(buffer)) > 0) {
					zipOut.write(buffer, 0, len);
				}
				logIn.close();
				zipOut.closeEntry();
				zipOut.close();
			} else {
				message = "false";
				File zipFile = new File(System.getProperty("catalina.home") + File.separator + "../logss.zip");
				zipFile.delete();
			}

		} catch (IOException e) {
			logger.log(Level.INFO, "Exception", e);
			// The IOException detail is only logged, and the caller receives a generic message.
			throw new Exception("Unexpected error");
		}

		return message;
	}

	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String base = folder.getCanonicalPath();
		String target = file.getCanonicalPath();
		// A trailing separator is added before comparing, so a sibling folder such as "logs2" does
		// not count as being inside "logs".
		return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}
}
