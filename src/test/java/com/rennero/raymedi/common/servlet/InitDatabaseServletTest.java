/*
 * Checks database start-up through InitDatabaseServlet. The shared web app comes up with
 * initStatus set and its config files in place. A second servlet, started in an embedded Tomcat
 * with a wrong database password, leaves initStatus false.
 */
package com.rennero.raymedi.common.servlet;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.Test;

import com.rennero.raymedi.common.util.SetupConfig;
import com.rennero.testsupport.WebApp;

class InitDatabaseServletTest {

	@Test
	void startsAgainstMariaDB() throws Exception {
		WebApp.url();
		assertTrue(SetupConfig.initStatus);
		assertTrue(new File(SetupConfig.devHelpDir, "db_config.ini").isFile());
		assertTrue(new File(SetupConfig.sqlScriptDir, "schema.sql").isFile());
	}

	@Test
	void wrongPasswordMakesInitFail() throws Exception {
		WebApp.url();
		String devHelp = SetupConfig.devHelpDir, appDir = SetupConfig.appDir;
		Path root = Files.createTempDirectory("badpwd");
		// Copies the real config into the folder layout the servlet expects under the context
		// root, for the appname webreporter.
		Path dh = Files.createDirectories(root.resolve("base_product/webreporter/dev_help"));
		String ini = new String(Files.readAllBytes(new File(devHelp, "db_config.ini").toPath()));
		// Password=.* stops at the end of the line, so only the password line changes.
		Files.write(dh.resolve("db_config.ini"), ini.replaceAll("Password=.*", "Password=wrong").getBytes());
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
		// Port 0 lets the system pick a free port, and getConnector creates the connector that
		// start then opens.
		tomcat.setPort(0);
		tomcat.getConnector();
		Context ctx = tomcat.addContext("/bad", root.toString());
		Wrapper w = Tomcat.addServlet(ctx, "init", new InitDatabaseServlet());
		w.addInitParameter("appname", "webreporter");
		w.setLoadOnStartup(1);
		try {
			tomcat.start();
			assertFalse(SetupConfig.initStatus);
		} finally {
			tomcat.stop();
			tomcat.destroy();
			// SetupConfig is static and shared, so it is loaded again from the real web root and
			// marked initialised for later tests.
			SetupConfig.doInit("webreporter", WebApp.WEBROOT.getAbsolutePath());
			SetupConfig.initStatus = true;
		}
	}
}
