package com.rennero.testsupport;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.catalina.Context;
import org.apache.catalina.WebResourceRoot;
import org.apache.catalina.loader.WebappLoader;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.webresources.DirResourceSet;
import org.apache.catalina.webresources.StandardRoot;

/**
 * The web application started once per test run in an embedded Tomcat 9, through its own web.xml
 * and META-INF/context.xml, at /WebReporter on a free port. Classes are shared with the tests.
 */
public final class WebApp {

	public static final File WEBROOT = new File(System.getProperty("webroot", "src/main/webapp"));

	private static String baseUrl;

	private WebApp() {
	}

	/** Starts the application (once) and returns its base URL, e.g. http://localhost:PORT/WebReporter */
	public static synchronized String url() throws Exception {
		if (baseUrl == null) {
			Tomcat tomcat = new Tomcat();
			tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
			tomcat.setPort(0);
			tomcat.enableNaming();
			tomcat.getConnector();
			Context ctx = tomcat.addWebapp("/WebReporter", WEBROOT.getAbsolutePath());
			ctx.setConfigFile(new File(WEBROOT, "META-INF/context.xml").toURI().toURL());
			WebappLoader loader = new WebappLoader();
			loader.setDelegate(true);
			ctx.setLoader(loader);
			WebResourceRoot resources = new StandardRoot(ctx);
			resources.addPreResources(new DirResourceSet(resources, "/WEB-INF/classes",
					new File("target/classes").getAbsolutePath(), "/"));
			ctx.setResources(resources);
			tomcat.start();
			baseUrl = "http://localhost:" + tomcat.getConnector().getLocalPort() + "/WebReporter";
		}
		return baseUrl;
	}

	/** A servlet's configuration with no init parameters, for calling a start servlet's init again. */
	public static javax.servlet.ServletConfig servletConfig(String name) {
		return new javax.servlet.ServletConfig() {
			public String getServletName() {
				return name;
			}

			public javax.servlet.ServletContext getServletContext() {
				return null;
			}

			public String getInitParameter(String n) {
				return null;
			}

			public java.util.Enumeration<String> getInitParameterNames() {
				return java.util.Collections.emptyEnumeration();
			}
		};
	}

	/** GET of a path below the application; answers the status and body. */
	public static String[] get(String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url() + path).openConnection();
		return new String[] { String.valueOf(c.getResponseCode()), body(c) };
	}

	/** A request with a body (POST, PUT) to a path below the application; answers the status and body. */
	public static String[] send(String method, String path, String contentType, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url() + path).openConnection();
		c.setRequestMethod(method);
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", contentType);
		try (java.io.OutputStream o = c.getOutputStream()) {
			o.write(body.getBytes(StandardCharsets.UTF_8));
		}
		return new String[] { String.valueOf(c.getResponseCode()), body(c) };
	}

	/** A form body (application/x-www-form-urlencoded) of name, value pairs. */
	public static String form(String... nv) throws IOException {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < nv.length; i += 2) {
			b.append(i == 0 ? "" : "&").append(nv[i]).append('=').append(java.net.URLEncoder.encode(nv[i + 1], "UTF-8"));
		}
		return b.toString();
	}

	public static String body(HttpURLConnection c) throws IOException {
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		if (in == null) {
			return "";
		}
		try (InputStream i = in) {
			return new String(readAll(i), StandardCharsets.UTF_8);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] b = new byte[8192];
		for (int n; (n = in.read(b)) > 0;) {
			out.write(b, 0, n);
		}
		return out.toByteArray();
	}
}
