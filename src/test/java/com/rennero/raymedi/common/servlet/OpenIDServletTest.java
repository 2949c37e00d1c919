/*
 * Walks an OpenID sign-in through the servlet and a local OpenID provider the way a browser would.
 * A GET to the servlet yields a form, the test posts that form's fields to the provider, and the
 * provider's 302 points back to the servlet. The test then checks the resulting page and
 * openid_authinfo. The session cookie from the first GET is sent on every later request. Cases
 * cover attributes on the return page, a chosen return page, a missing email, a tampered return
 * URL, no parameters and a host-based tenant redirect.
 */
package com.rennero.raymedi.common.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.testsupport.WebApp;

import stubs.OpenIDProvider;

class OpenIDServletTest {

	/**
	 * Started once for the class; each test adds its own user to it.
	 */
	static OpenIDProvider op;
	/**
	 * Held per test instance, so each test starts without a cookie until toProvider sets one.
	 */
	String cookie;

	@BeforeAll
	static void start() throws Exception {
		op = new OpenIDProvider(0);
	}

	/** The browser's way: the servlet's form redirection to the provider, whose answer comes back as a redirect. */
	private String toProvider(String app, String query) throws Exception {
		HttpURLConnection c = open(app + "/openidservlet.view?" + query, null);
		String page = WebApp.body(c);
		// Only the name=value part before the first ';' is kept for replay.
		cookie = c.getHeaderField("Set-Cookie").split(";")[0];
		Matcher action = Pattern.compile("action=\"([^\"]*)\"").matcher(page);
		assertTrue(action.find(), page);
		StringBuilder form = new StringBuilder();
		// Inputs must appear with name before value. Each pair is HTML-unescaped and then
		// URL-encoded into the form body.
		Matcher m = Pattern.compile("name=\"([^\"]*)\" value=\"([^\"]*)\"").matcher(page);
		while (m.find()) {
			form.append('&').append(enc(StringEscapeUtils.unescapeHtml(m.group(1)))).append('=')
					.append(enc(StringEscapeUtils.unescapeHtml(m.group(2))));
		}
		// substring(1) drops the leading '&' of the first field.
		HttpURLConnection p = open(StringEscapeUtils.unescapeHtml(action.group(1)), form.substring(1));
		assertEquals(302, p.getResponseCode());
		return p.getHeaderField("Location");
	}

	private HttpURLConnection open(String url, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// Redirects are not followed, so tests can read the Location header themselves.
		c.setInstanceFollowRedirects(false);
		if (cookie != null) {
			c.setRequestProperty("Cookie", cookie);
		}
		if (form != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		}
		return c;
	}

	private static String enc(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8");
	}

	private static String storedEmail(String identifier) throws Exception {
		try (Connection c = ConnectionUtil.getConnection();
				PreparedStatement ps = c.prepareStatement("select emailid from openid_authinfo where identifier=?")) {
			ps.setString(1, identifier);
			try (ResultSet rs = ps.executeQuery()) {
				// Returns null when the identifier has no stored row.
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}

	@Test
	void signInEndsOnReturnPageAndStoresTheLogin() throws Exception {
		// The query part of the user name sets the attributes the provider reports for that user.
		// addUser returns the identifier to sign in with.
		String id = op.addUser("alice?email=alice@example.com&fullname=Alice+Example&nickname=ali");
		// With nickname=1 the return page is expected to show the nickname as >ali<.
		String back = toProvider(WebApp.url(), "openid_identifier=" + enc(id) + "&nickname=1");
		String page = WebApp.body(open(back, null));
		assertTrue(page.contains("Signed in") && page.contains(id), page);
		assertTrue(page.contains("alice@example.com") && page.contains("Alice Example") && page.contains(">ali<"), page);
		assertEquals("alice@example.com", storedEmail(id));
	}

	@Test
	void signInWithReturnPage() throws Exception {
		String id = op.addUser("bob?email=bob@example.com&fullname=Bob");
		String back = toProvider(WebApp.url(), "openid_identifier=" + enc(id)
				+ "&openid_returnpage=/common/pages/commonOpenidReturn.jsp&type=web");
		String page = WebApp.body(open(back, null));
		assertTrue(page.contains("Signed in") && page.contains("bob@example.com"), page);
	}

	@Test
	void signInWithoutEmailStoresTheLogin() throws Exception {
		String id = op.addUser("frank?fullname=Frank");
		String page = WebApp.body(open(toProvider(WebApp.url(), "openid_identifier=" + enc(id)), null));
		assertTrue(page.contains("Signed in") && page.contains("Frank"), page);
		try (Connection c = ConnectionUtil.getConnection()) {
			assertEquals("1", DatabaseUtil.getString(c, "select count(*) from openid_authinfo where identifier=?", id));
		}
	}

	@Test
	void tamperedReturnGoesToLogin() throws Exception {
		String id = op.addUser("carol?email=carol@example.com&fullname=Carol");
		String back = toProvider(WebApp.url(), "openid_identifier=" + enc(id));
		assertTrue(back.contains("carol%40example.com"), back);
		// Changing the email in the return URL makes the servlet refuse the sign-in and store
		// nothing.
		String page = WebApp.body(open(back.replace("carol%40example.com", "admin%40example.com"), null));
		assertTrue(page.contains("Sign-in refused") && !page.contains("Signed in"), page);
		assertEquals(null, storedEmail(id));
	}

	@Test
	void noSignInParametersGoToIndex() throws Exception {
		assertTrue(WebApp.get("/openidservlet.view")[1].contains("<h3>WebReporter</h3>"));
	}

	@Test
	void chromeExtensionHostGoesToTenant() throws Exception {
		// The host:port of this address is stored below as CHROME_DOMAIN_NAME.
		String app = WebApp.url().replace("localhost", "127.0.0.1");
		String host = new URL(app).getAuthority();
		try (Connection c = ConnectionUtil.getConnection()) {
			c.createStatement().executeUpdate("insert into project_properties values ('CHROME_DOMAIN_NAME','" + host
					+ "'),('CHROME_REDIRECT_PATH','/home'),('CHROME_REDIRECT_URL','http://chrome.example/')");
			c.createStatement().executeUpdate("insert into tenant_info values ('tenant1.example','erin@example.com')");
			String id = op.addUser("erin?email=erin@example.com&fullname=Erin");
			HttpURLConnection r = open(toProvider(app, "openid_identifier=" + enc(id)), null);
			// The redirect is the tenant domain mapped to the signed-in email plus
			// CHROME_REDIRECT_PATH: tenant1.example and /home.
			assertEquals("http://tenant1.example/home", r.getHeaderField("Location"));
			assertEquals("erin@example.com", storedEmail(id));
		} finally {
			// Removes the CHROME properties so that other tests get the normal redirect.
			try (Connection c = ConnectionUtil.getConnection()) {
				c.createStatement().executeUpdate("delete from project_properties where PROP_NAME like 'CHROME%'");
			}
		}
	}
}
