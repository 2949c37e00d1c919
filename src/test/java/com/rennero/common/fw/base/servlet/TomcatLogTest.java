/*
 * Checks the Tomcat log pages of the web app. The info page must offer today's log date. The zip
 * servlet must build an archive for a day that has a log, and the log servlet must then stream
 * that archive as a zip download.
 */
package com.rennero.common.fw.base.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;

import com.rennero.testsupport.WebApp;

class TomcatLogTest {

	@Test
	void logPageOffersTodaysLog() throws Exception {
		// WebApp.get returns the status code at index 0 and the body at index 1.
		String[] r = WebApp.get("/tomcatInfo.do");
		assertEquals("200", r[0]);
		Date today = new Date();
		// Today's date must appear twice, as the yyyy-MM-dd form value and as the dd/MM/yyyy
		// label. The page must also hold the form action, the Getlog control and the zip servlet
		// link.
		assertTrue(r[1].contains("value=\"" + new SimpleDateFormat("yyyy-MM-dd").format(today) + "\"")
				&& r[1].contains(">" + new SimpleDateFormat("dd/MM/yyyy").format(today) + "</span>")
				&& r[1].contains("action=\"/WebReporter/tomcatInfo.do") && r[1].contains("id=\"Getlog\"")
				&& r[1].contains("/WebReporter/ConvertlogzipServlet.view?dbdate="), r[1]);
	}

	@Test
	void getlogZipsTheDaysLogAndDownloadsIt() throws Exception {
		WebApp.url();
		String home = System.getProperty("catalina.home");
		// A new temporary Tomcat folder holds one catalina log for a single day. Once
		// catalina.home points here, the servlets can only find that file.
		Path tomcat = Files.createDirectory(Files.createTempDirectory("app").resolve("tomcat"));
		Files.write(Files.createDirectory(tomcat.resolve("logs")).resolve("catalina.2024-03-05.log"), "started\n".getBytes());
		System.setProperty("catalina.home", tomcat.toString());
		try {
			// A day with no log answers false; the day whose log was written answers true.
			assertEquals("false", WebApp.get("/ConvertlogzipServlet.view?dbdate=2024-03-04")[1]);
			assertEquals("true", WebApp.get("/ConvertlogzipServlet.view?dbdate=2024-03-05")[1]);
			// The download must be named tomcatlog plus the day. It must hold one entry, log_ plus
			// the day, containing the log's text unchanged.
			HttpURLConnection c = (HttpURLConnection) new URL(WebApp.url()
					+ "/TomcatLogServlet.view?downlad=true&dateval=2024-03-05").openConnection();
			assertTrue(c.getHeaderField("Content-Disposition").contains("filename=tomcatlog2024-03-05.zip"));
			try (ZipInputStream zip = new ZipInputStream(c.getInputStream())) {
				ZipEntry e = zip.getNextEntry();
				assertEquals("log_2024-03-05.log", e.getName());
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				// Reads the entry byte by byte until read returns -1 at its end.
				for (int b; (b = zip.read()) >= 0;) {
					out.write(b);
				}
				assertEquals("started\n", out.toString());
			}
		} finally {
			// Restores the saved catalina.home even when an assertion fails, so later tests see
			// the original folder.
			System.setProperty("catalina.home", home);
		}
	}
}
