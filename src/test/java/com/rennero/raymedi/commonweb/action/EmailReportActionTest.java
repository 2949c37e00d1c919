/*
 * Drives the report e-mail dialog of the running web application, with mail caught by a GreenMail
 * SMTP server on a free port. openReport stores the mail settings as project properties, signs a
 * user in and exports a report as CSV, which leaves a file in the temp reports folder. post then
 * sends forms to emailReport.do under that session cookie. The tests check the settings the dialog
 * shows, the sent attachment, the audit and history rows a send writes, the address checks and the
 * removal of the export on close.
 */
package com.rennero.raymedi.commonweb.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Timestamp;

import javax.mail.BodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.raymedi.common.util.SendMailConfig;
import com.rennero.testsupport.WebApp;

class EmailReportActionTest {

	/**
	 * Shared by both tests; it is started once before them and stopped once after.
	 */
	static GreenMail smtp;

	@BeforeAll
	static void start() throws Exception {
		// dynamicPort picks a free port, so every use reads the port back from the server instead
		// of fixing one.
		smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		smtp.start();
		WebApp.url();
	}

	@AfterAll
	static void stop() {
		smtp.stop();
	}

	/**
	 * Stored settings with a sign-in over plain SMTP, a user signed in (GenericFilter), and a report opened and
	 * exported in the viewer (stand-in): answers the session cookie and the exported file's base name.
	 */
	static String[] openReport(int rid) throws Exception {
		DatabaseUtil.setProjectProperty("SMTP_HOST_NAME", "127.0.0.1");
		DatabaseUtil.setProjectProperty("MAIL_PORT_NO", String.valueOf(smtp.getSmtp().getPort()));
		// GreenMail accepts this login name and password, which must match SMTP_AUTH_USER and the
		// password stored below.
		smtp.setUser("mailer@shop.test", "mailer", "pw-r");
		DatabaseUtil.setProjectProperty("SMTP_AUTH_USER", "mailer");
		// The password is stored encrypted, the same way the settings screen stores it.
		DatabaseUtil.setProjectProperty("SMTP_AUTH_PWD", SendMailConfig.getEncryptedPwd("pw-r"));
		DatabaseUtil.setProjectProperty("FROM_EMAILID", "reports@shop.test");
		DatabaseUtil.setProjectProperty("SMTP_TLS_STATUS", "FALSE");
		HttpURLConnection c = (HttpURLConnection) new URL(WebApp.url() + "/Login?username=rep1").openConnection();
		c.setRequestProperty("Requested-With", "app");
		c.getResponseCode();
		// Only the name=value pair before the first semicolon is kept, which is all a Cookie
		// request header needs.
		String cookie = c.getHeaderField("Set-Cookie").split(";")[0];
		c = (HttpURLConnection) new URL(WebApp.url() + "/reportViewer?reportId=" + rid + "&reportName=Stock+Summary&exportType=csv").openConnection();
		c.setRequestProperty("Cookie", cookie);
		assertEquals(200, c.getResponseCode());
		// The base name has no extension; callers append .csv to find the exported file or its
		// audit row.
		return new String[] { cookie, new File(System.getProperty("java.io.tmpdir"), "reports/Stock_Summary_" + rid).getPath() };
	}

	/** Posts the dialog in the session; the values are name, value pairs. */
	static String post(String cookie, String... nv) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(WebApp.url() + "/emailReport.do").openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Cookie", cookie);
		// Writing to the output stream sends the encoded pairs as the request body; the response
		// must then be 200.
		c.getOutputStream().write(WebApp.form(nv).getBytes(StandardCharsets.UTF_8));
		assertEquals(200, c.getResponseCode());
		return WebApp.body(c);
	}

	@Test
	void sendsTheExportedReportAndRecordsIt() throws Exception {
		// An id near 7000 that changes from run to run, so history rows left by earlier runs are
		// unlikely to match.
		int rid = 7000 + (int) (System.nanoTime() % 1000);
		String[] s = openReport(rid);
		// Without submitButton the post only shows the dialog, filled with the stored server and
		// sender.
		String page = post(s[0], "reportId", String.valueOf(rid), "reportName", "Stock Summary", "exportType", "csv");
		assertTrue(page.contains("127.0.0.1") && page.contains("reports@shop.test"), page);
		// Asked for JSON, the dialog returns the stored password masked as HIDDENPASSWORD and not
		// as plain text.
		page = post(s[0], "responseType", "json", "reportId", String.valueOf(rid), "exportType", "csv");
		assertTrue(page.contains("\"mailPassword\":\"HIDDENPASSWORD\"") && !page.contains("pw-r"), page);

		page = post(s[0], "submitButton", "send", "reportId", String.valueOf(rid), "exportType", "csv", "toEmailId", "boss@shop.test",
				"subject", "Stock", "message", "Today's stock");
		assertTrue(page.contains("Report sent."), page);
		assertTrue(smtp.waitForIncomingEmail(5000, 1));
		MimeMessage m = smtp.getReceivedMessagesForDomain("boss@shop.test")[0];
		// Part 0 is the message text and part 1 is the exported report, attached under its file
		// name.
		BodyPart file = ((MimeMultipart) m.getContent()).getBodyPart(1);
		assertEquals("Stock_Summary_" + rid + ".csv", file.getFileName());
		// The attachment holds the exported report, whose text names the report and its id.
		assertTrue(GreenMailUtil.getBody(file).contains("Report Stock Summary (id " + rid + ")"));

		try (Connection con = ConnectionUtil.getConnection();
				ResultSet rs = DatabaseUtil.getResultSet(con, "select EMAIL_SENT_BY, EMAIL_SENT_DATE, EMAIL_SNAP_SHOT from SEND_REPORT_AUDIT_DTL "
						+ "where EMAIL_REPORT_NAME='" + s[1] + ".csv'")) {
			assertTrue(rs.next());
			assertEquals("rep1", rs.getString(1));
			Timestamp sent = rs.getTimestamp(2);
			// Allows up to an hour of difference between the database's stored time and this JVM's
			// clock.
			assertTrue(Math.abs(sent.getTime() - System.currentTimeMillis()) < 3600000, String.valueOf(sent));
			// The stored snapshot carries the report id as an id attribute.
			assertTrue(rs.getString(3).contains("id=\"" + rid + "\""));
		}
		// A send from the dialog is recorded with mode M; sends by the scheduler use S.
		assertEquals("M", DatabaseUtil.getString("select SRH_MODE from SEND_REPORT_HISTORY where SRH_REPORT_ID=" + rid
				+ " and SRH_MAIL_TO='boss@shop.test' and SRH_LOGIN_ID='rep1'"));
	}

	@Test
	void refusesBadAddressesAndCloseDeletesTheExport() throws Exception {
		int rid = 8000 + (int) (System.nanoTime() % 1000);
		String[] s = openReport(rid);
		// One malformed address among several rejects the whole send.
		String page = post(s[0], "submitButton", "send", "reportId", String.valueOf(rid), "exportType", "csv", "toEmailId", "boss@shop.test,not an address");
		assertTrue(page.contains("Proper Email-id required."), page);
		page = post(s[0], "submitButton", "send", "reportId", String.valueOf(rid), "exportType", "csv", "toEmailId", " ");
		assertTrue(page.contains("Email id should not be empty!!!"), page);
		// Neither refused send wrote a history row for this report.
		assertEquals(null, DatabaseUtil.getString("select SRH_MODE from SEND_REPORT_HISTORY where SRH_REPORT_ID=" + rid));

		assertTrue(new File(s[1] + ".csv").isFile());
		// Closing the dialog deletes the exported file from the temp reports folder.
		post(s[0], "submitButton", "close", "reportId", String.valueOf(rid));
		assertFalse(new File(s[1] + ".csv").exists());
	}
}
