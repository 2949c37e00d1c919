/*
 * Tests the mail server settings screen at mailServerConfig.do in the running web application,
 * with a GreenMail SMTP server on a free port receiving the mail. save posts the full form with
 * the Save button. The tests check the stored project properties and
 * SetupConfig.defaultSendMailConfig, which both change on a good save. They also check that the
 * password is shown as HIDDENPASSWORD and that sending that mask back keeps the stored one. The
 * remaining checks cover the TestMail button and the JSON answer.
 */
package com.rennero.raymedi.commonweb.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;


import javax.mail.internet.MimeMessage;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.raymedi.common.util.SendMailConfig;
import com.rennero.raymedi.common.util.SetupConfig;
import com.rennero.testsupport.WebApp;

class MailServerConfigActionTest {

	static GreenMail smtp;

	@BeforeAll
	static void start() throws Exception {
		smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		smtp.start();
		WebApp.url();
	}

	@AfterAll
	static void stop() {
		smtp.stop();
	}

	/** Posts the screen's form; the values are name, value pairs. */
	static String post(String... nv) throws Exception {
		// Sent as a URL-encoded form; a status other than 200 fails the test with the page body as
		// the message.
		String[] r = WebApp.send("POST", "/mailServerConfig.do", "application/x-www-form-urlencoded", WebApp.form(nv));
		assertEquals("200", r[0], r[1]);
		return r[1];
	}

	/**
	 * Saves an ACTIVE setup without TLS for the given host and password, always with the GreenMail
	 * port and the same sender and user name.
	 */
	static String save(String host, String password) throws Exception {
		return post("submitButton", "Save", "mailServerName", host, "mailPort", String.valueOf(smtp.getSmtp().getPort()),
				"fromEmailId", "reports@shop.test", "mailUserName", "mailer", "mailPassword", password,
				"emailStatus", "ACTIVE", "tlsStatus", "FALSE");
	}

	@Test
	void showsStoredSettingsWithPasswordHidden() throws Exception {
		save("smtp.shown.test", "clear-secret");
		String[] r = WebApp.get("/mailServerConfig.do");
		assertEquals("200", r[0]);
		assertTrue(r[1].contains("value=\"smtp.shown.test\""), r[1]);
		// The password field shows the mask, and the saved plain text does not reach the page.
		assertTrue(r[1].contains("value=\"HIDDENPASSWORD\""), r[1]);
		assertFalse(r[1].contains("clear-secret"));
	}

	@Test
	void saveStoresEncryptedPasswordAndRefusesEmptyServer() throws Exception {
		assertTrue(save("localhost", "pw-1").contains("Settings saved."));
		assertEquals("localhost", DatabaseUtil.getProjectProperty("SMTP_HOST_NAME"));
		assertEquals("FALSE", DatabaseUtil.getProjectProperty("SMTP_TLS_STATUS"));
		String stored = DatabaseUtil.getProjectProperty("SMTP_AUTH_PWD");
		// The stored value differs from the entered password yet decrypts back to it.
		assertNotEquals("pw-1", stored);
		assertEquals("pw-1", SendMailConfig.getDecryptedPwd(stored));
		// Right after saving, the in-memory config holds the plain password and the GreenMail
		// port.
		assertEquals("pw-1", SetupConfig.defaultSendMailConfig.SMTP_AUTH_PWD);
		assertEquals(smtp.getSmtp().getPort(), SetupConfig.defaultSendMailConfig.SMTP_PORT);

		// Saving with the mask as password leaves the stored encrypted value as it was.
		save("localhost", "HIDDENPASSWORD");
		assertEquals(stored, DatabaseUtil.getProjectProperty("SMTP_AUTH_PWD"));

		// A blank host is refused and nothing from that save is stored, not even its new password.
		assertTrue(save(" ", "pw-2").contains("Problem in Mail Server Name"));
		assertEquals("localhost", DatabaseUtil.getProjectProperty("SMTP_HOST_NAME"));
		assertEquals(stored, DatabaseUtil.getProjectProperty("SMTP_AUTH_PWD"));
	}

	@Test
	void testMailGoesOutWithTheSavedSettings() throws Exception {
		// GreenMail accepts this user and password, and the save below stores the same pair.
		smtp.setUser("mailer@shop.test", "mailer", "pw-3");
		save("127.0.0.1", "pw-3");
		// The mask stands for the stored password here, and the sender is taken from the saved
		// settings since the form does not carry fromEmailId.
		String page = post("submitButton", "TestMail", "mailServerName", "127.0.0.1", "mailPort", String.valueOf(smtp.getSmtp().getPort()),
				"mailUserName", "mailer", "mailPassword", "HIDDENPASSWORD", "tlsStatus", "FALSE", "toEmailId", "a@shop.test,b@shop.test");
		assertTrue(page.contains("Test mail sent."), page);
		// Two addresses in toEmailId, so two messages are awaited.
		assertTrue(smtp.waitForIncomingEmail(5000, 2));
		MimeMessage m = smtp.getReceivedMessagesForDomain("a@shop.test")[0];
		assertEquals("Test Mail", m.getSubject());
		assertEquals("reports@shop.test", m.getFrom()[0].toString());

		// the stored password only goes to the stored server
		page = post("submitButton", "TestMail", "mailServerName", "other.test", "mailPassword", "HIDDENPASSWORD", "toEmailId", "a@shop.test");
		assertTrue(page.contains("Password required for the given mail server"), page);
	}

	@Test
	void answersJsonWhenAsked() throws Exception {
		save("smtp.json.test", "pw-4");
		// With responseType=json the answer carries the forward name and the form values as JSON,
		// with the password masked.
		String[] r = WebApp.get("/mailServerConfig.do?responseType=json");
		JSONObject json = new JSONObject(r[1]);
		assertEquals("default", json.getString("forwardAction"));
		assertEquals("smtp.json.test", json.getJSONObject("emailConfigForm").getString("mailServerName"));
		assertEquals("HIDDENPASSWORD", json.getJSONObject("emailConfigForm").getString("mailPassword"));
	}
}
