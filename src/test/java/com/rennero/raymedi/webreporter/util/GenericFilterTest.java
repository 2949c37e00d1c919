/*
 * Drives the login filter over raw HTTP and checks what it stores in the server session and where
 * it redirects. Every request carries an app header and an iPhone user agent, and the IS_MOBILE
 * and IS_TAB attributes show how the filter classed that client. Session attributes are read
 * straight from the container through the platform MBean server, using the session id from the
 * Set-Cookie header. The second test switches the static base product to DE and sets it back to
 * RPOS7 in a finally block.
 */
package com.rennero.raymedi.webreporter.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.Test;

import com.rennero.raymedi.webreporter.servlet.InitWebReporterServlet;
import com.rennero.testsupport.WebApp;

class GenericFilterTest {

	private static HttpURLConnection open(String pathOrUrl, String cookie) throws Exception {
		URL url = new URL(pathOrUrl.startsWith("/WebReporter") ? WebApp.url().replace("/WebReporter", "") + pathOrUrl : WebApp.url() + pathOrUrl);
		HttpURLConnection c = (HttpURLConnection) url.openConnection();
		// Redirects are not followed so the 302 and its Location header can be inspected.
		c.setInstanceFollowRedirects(false);
		c.setRequestProperty("Requested-With", "app");
		c.setRequestProperty("User-Agent", "Mozilla/5.0 (iPhone; CPU iPhone OS 16_0 like Mac OS X) Mobile/15E148");
		if (cookie != null) {
			c.setRequestProperty("Cookie", cookie);
		}
		return c;
	}

	private static String attr(String cookie, String key) throws Exception {
		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		// Finds the session manager of the /WebReporter context through a wildcard JMX name and
		// takes the first match; next() throws if none is registered.
		ObjectName manager = mbs.queryNames(new ObjectName("*:type=Manager,context=/WebReporter,*"), null).iterator().next();
		// The operation takes the session id, the cookie text after JSESSIONID=, and the attribute
		// name, both declared as String in the signature array.
		return (String) mbs.invoke(manager, "getSessionAttribute", new Object[] { cookie.substring("JSESSIONID=".length()), key },
				new String[] { String.class.getName(), String.class.getName() });
	}

	private static String login(String user) throws Exception {
		HttpURLConnection c = open("/Login?username=" + user, null);
		// Reading the response code sends the request; only the name=value part of the first
		// cookie is kept.
		c.getResponseCode();
		return c.getHeaderField("Set-Cookie").split(";")[0];
	}

	@Test
	void signedInUserGetsSessionAttributes() throws Exception {
		String cookie = login("rep1");
		assertEquals("rep1", attr(cookie, "LOGIN_ID"));
		assertEquals("2", attr(cookie, "USER_ID"));
		assertEquals("USER", attr(cookie, "USER_TYPE"));
		assertEquals("false", attr(cookie, "HAS_ADMIN_RIGHTS"));
		assertEquals("2", attr(cookie, "ROLE_ID"));
		assertEquals("R01", attr(cookie, "REP_CODE"));
		assertEquals("REP", attr(cookie, "REP_TYPE"));
		assertEquals("admin", attr(cookie, "ADMIN_USER_LOGIN_ID"));
		assertEquals("true", attr(cookie, "IS_MOBILE"));
		assertEquals("false", attr(cookie, "IS_TAB"));
	}

	@Test
	void customerLoginOnDEGoesOnceToTheSalesOrderPage() throws Exception {
		// With the start-up base product the customer login is not redirected and answers 404.
		assertEquals(404, open("/Login?username=cust1", null).getResponseCode()); // RPOS7: no redirect
		InitWebReporterServlet.base_product = "DE";
		try {
			HttpURLConnection c = open("/Login?username=cust1", null);
			assertEquals(302, c.getResponseCode());
			String cookie = c.getHeaderField("Set-Cookie").split(";")[0];
			String page = c.getHeaderField("Location");
			// Only the fixed prefix of the target is compared, up to the ts parameter.
			assertTrue(page.startsWith("/WebReporter/salesorder/index.html?version=1.0&ts="), page);
			assertEquals("C001", attr(cookie, "CUST_CODE"));
			// The page is fetched with the session cookie from the login response.
			HttpURLConnection p = open(page, cookie);
			assertEquals(200, p.getResponseCode());
			assertTrue(WebApp.body(p).contains("Sales order"));
		} finally {
			InitWebReporterServlet.base_product = "RPOS7";
		}
	}
}
