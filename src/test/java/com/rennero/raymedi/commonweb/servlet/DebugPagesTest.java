/*
 * Exercises the debug pages of the running web application from the local machine: a menu, pool
 * status, a held test connection, thread dump, request and system info, database status, combined
 * logs and a folder download. Several tests change static fields on SetupConfig or ConnectionUtil
 * that the pages read, and set them back in finally blocks for later tests. The allow-list tests
 * put in addresses the local client does not match and expect every page to answer 403.
 */
package com.rennero.raymedi.commonweb.servlet;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;

import com.rennero.raymedi.common.util.CommonUtil;
import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.SetupConfig;
import com.rennero.testsupport.WebApp;

class DebugPagesTest {

	/**
	 * Fails with the path as the message unless the status is 200, and returns the body.
	 */
	private static String page(String path) throws Exception {
		String[] r = WebApp.get(path);
		assertEquals("200", r[0], path);
		return r[1];
	}

	private static int number(String text, String label) {
		// The label is quoted so characters such as = match literally; the first digits after it
		// are the value, so "Num Connection=3" gives 3.
		Matcher m = Pattern.compile(Pattern.quote(label) + "(\\d+)").matcher(text);
		assertTrue(m.find(), label + " in " + text);
		return Integer.parseInt(m.group(1));
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Reads one byte at a time until read returns -1, which marks the end of the stream.
		for (int b; (b = in.read()) >= 0;) {
			out.write(b);
		}
		return out.toByteArray();
	}

	@Test
	void menuLinksTheDebugPagesForAllowedClient() throws Exception {
		String menu = page("/debug.view");
		assertTrue(menu.contains("dlist2 [0] = 127.0.0.1"), menu);
		for (String link : new String[] { "dbcpstatus.view", "connectionTestServlet.view", "tdump.view", "dbstatus.do",
				"requestInfo.view", "systemInfo.view", "allLogs.view", "tomcatInfo.do", "commonDownloadServlet.view" }) {
			// Links are written as href=name> without quotes.
			assertTrue(menu.contains("href=" + link + ">"), link);
		}
	}

	@Test
	void heldConnectionShowsInPrintAndInPoolCount() throws Exception {
		// The pool's count before any connection is held, used as the baseline for the checks
		// below.
		int before = number(page("/dbcpstatus.view"), "Num Connection=");
		assertTrue(page("/connectionTestServlet.view?cmd=open_connection").contains("Opened the connection"));
		try {
			// A second open while one is held is refused, so at most one test connection is held.
			assertTrue(page("/connectionTestServlet.view?cmd=open_connection").contains("ERROR: already connection is open"));
			String print = page("/connectionTestServlet.view?cmd=print_connection");
			assertTrue(print.contains("closed status : false"), print);
			int held = number(page("/dbcpstatus.view"), "Num Connection=");
			// Holding the connection raises the pool's count by exactly one, and the print page's
			// active count matches the status page.
			assertEquals(before + 1, held);
			assertEquals(held, number(print, "Active connections="));
		} finally {
			// Closed in finally so that a failed check does not leave the connection held for
			// later tests.
			assertTrue(page("/connectionTestServlet.view?cmd=close_connection").contains("Successfully closed"));
		}
		assertEquals(before, number(page("/dbcpstatus.view"), "Num Connection="));
	}

	@Test
	void poolDetailsOnlyWhenEnabledOrForced() throws Exception {
		// With the setting off, the page hides pool details unless force=true is passed, and force
		// does not turn the setting back on.
		SetupConfig.is_enable_dbcpstatus = false;
		try {
			assertFalse(page("/dbcpstatus.view").contains("Max total="));
			assertTrue(page("/dbcpstatus.view?force=true").contains("Max total=20"));
			assertFalse(SetupConfig.is_enable_dbcpstatus);
		} finally {
			SetupConfig.is_enable_dbcpstatus = true;
		}
	}

	@Test
	void unknownConnectionCommandIsShownEscaped() throws Exception {
		// %3C and %3E decode to < and >, which the page must show as entities.
		assertTrue(page("/connectionTestServlet.view?cmd=list%3Call%3E").contains("Invalid command :: list&lt;all&gt;"));
	}

	@Test
	void threadDumpShowsThisJvmsThreads() throws Exception {
		String dump = page("/tdump.view");
		// The dump lists this thread's name in a table cell.
		assertTrue(dump.contains("Thread Summary") && dump.contains(">" + Thread.currentThread().getName() + "<"), dump);
	}

	@Test
	void requestInfoShowsEscapedHeaders() throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(WebApp.url() + "/requestInfo.view").openConnection();
		// A header holding markup, which the page must print escaped.
		c.setRequestProperty("X-Probe", "<b>x</b>");
		String body = WebApp.body(c);
		// /WebReporter is the context path the page reports for this request.
		assertTrue(body.contains("&lt;b&gt;x&lt;/b&gt;") && body.contains("/WebReporter/requestInfo.view"), body);
	}

	@Test
	void systemInfoShowsJvmProperties() throws Exception {
		assertTrue(page("/systemInfo.view").contains(System.getProperty("java.vm.name")));
	}

	@Test
	void dbStatusShowsMariaDbFigures() throws Exception {
		String status = page("/dbstatus.do");
		// The page shows the InnoDB status, the process list and server variables.
		assertTrue(status.contains("innodb_status=") && status.contains("Process List") && status.contains("innodb_buffer_pool_size"),
				status);
	}

	@Test
	void consolidatedLogsIncludePoolThreadsAndDbStatus() throws Exception {
		String all = page("/allLogs.view");
		assertTrue(all.contains("DBCP STATUS") && all.contains("Thread Summary") && all.contains("innodb_status="), all);
	}

	@Test
	void downloadListsMappedFolderAndSendsGzip() throws Exception {
		Path dir = Files.createTempDirectory("dl");
		byte[] content = "line one\nline two\n".getBytes(StandardCharsets.UTF_8);
		Files.write(Files.createDirectory(dir.resolve("sub")).resolve("a.txt"), content);
		// Maps the name testdir to the temp folder; requests name the mapping in mdir and a
		// relative path in fname.
		CommonUtil.download_map.put("testdir", dir.toString());
		assertTrue(page("/commonDownloadServlet.view").contains("commonDownloadServlet.view?mdir=testdir>"));
		assertTrue(page("/commonDownloadServlet.view?mdir=testdir").contains("fname=sub>sub</a>"));
		// A name that climbs out of the mapped folder with .. is refused.
		assertTrue(page("/commonDownloadServlet.view?mdir=testdir&fname=../etc").contains("Invalid input."));

		HttpURLConnection c = (HttpURLConnection) new URL(WebApp.url()
				+ "/commonDownloadServlet.view?mdir=testdir&fname=sub/a.txt").openConnection();
		// The file is sent gzipped, with .gz appended to the requested relative name.
		assertEquals("attachment; filename=\"sub/a.txt.gz\"", c.getHeaderField("Content-Disposition"));
		assertFalse(c.getContentType().startsWith("text/"), c.getContentType());
		byte[] gz = readAll(c.getInputStream());
		// getContentLength gives -1 when no length header is sent; if one is sent it must equal
		// the compressed size.
		assertTrue(c.getContentLength() < 0 || c.getContentLength() == gz.length);
		// Decompressing returns exactly the bytes written to the file.
		assertArrayEquals(content, readAll(new GZIPInputStream(new ByteArrayInputStream(gz))));
	}

	@Test
	void clientOutsideAllowListIsRefused() throws Exception {
		String[] ips = SetupConfig.debugAllowedIPAddressList, domains = SetupConfig.debugAllowedDomainList;
		// Documentation-reserved address and domain that the local client does not match.
		SetupConfig.debugAllowedIPAddressList = new String[] { "192.0.2.10" };
		SetupConfig.debugAllowedDomainList = new String[] { "example.org" };
		try {
			for (String path : new String[] { "/dbcpstatus.view", "/connectionTestServlet.view?cmd=open_connection",
					"/tdump.view", "/systemInfo.view", "/allLogs.view", "/commonDownloadServlet.view", "/dbstatus.do",
					"/tomcatInfo.do" }) {
				assertEquals("403", WebApp.get(path)[0], path);
			}
			String[] menu = WebApp.get("/debug.view");
			assertEquals("403", menu[0]);
			// The refusal page carries no links to the debug pages.
			assertTrue(menu[1].contains("Access Denied") && !menu[1].contains("dbcpstatus.view"), menu[1]);
		} finally {
			SetupConfig.debugAllowedIPAddressList = ips;
			SetupConfig.debugAllowedDomainList = domains;
		}
	}

	@Test
	void refusedClientIsNotShownTheAllowLists() throws Exception {
		String[] ips = SetupConfig.debugAllowedIPAddressList, domains = SetupConfig.debugAllowedDomainList;
		SetupConfig.debugAllowedIPAddressList = new String[] { "192.0.2.10" };
		SetupConfig.debugAllowedDomainList = new String[] { "example.org" };
		try {
			String[] menu = WebApp.get("/debug.view");
			// The refusal page also leaves out both lists, whereas the allowed menu prints them.
			assertTrue(menu[0].equals("403") && !menu[1].contains("192.0.2.10") && !menu[1].contains("example.org"), menu[1]);
		} finally {
			SetupConfig.debugAllowedIPAddressList = ips;
			SetupConfig.debugAllowedDomainList = domains;
		}
	}

	@Test
	void headOfficeWithSecurityEnforcementDeniesOtherUsers() throws Exception {
		String group = ConnectionUtil.proccesGroupID;
		// Group "0" with security enforcement on denies these pages to this request's user; the
		// answer is a 200 page with the refusal text, not a 403.
		ConnectionUtil.proccesGroupID = "0";
		SetupConfig.securityEnforcement = true;
		try {
			for (String path : new String[] { "/tdump.view", "/requestInfo.view", "/debug.view", "/tomcatInfo.do" }) {
				String body = page(path);
				assertTrue(body.contains("Access Denied. You are not authorized") && !body.contains("Thread Summary")
						&& !body.contains("Getlog"), path + ": " + body);
			}
		} finally {
			ConnectionUtil.proccesGroupID = group;
			// Enforcement is set back to false rather than to a saved earlier value.
			SetupConfig.securityEnforcement = false;
		}
	}
}
