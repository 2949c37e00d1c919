package com.rennero.raymedi.common.mock;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertNotNull;

import org.testng.annotations.Test;

/** TestNG input for TestNGWrapper: Init is the suite's "init" class, the methods are chosen by name. */
public class MockSessionCheck {

	static MockHttpSession session;

	public static class Init {
		@Test
		public void createSession() {
			session = new MockHttpSession();
		}
	}

	@Test
	public void testLoginId() {
		assertEquals(session.getAttribute("LOGIN_ID"), "admin");
	}

	@Test
	public void testNotChosen() {
		assertNotNull(null, "runs only when chosen");
	}
}
