package com.rennero.testsupport;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import com.rennero.raymedi.common.util.ConnectionUtil;

/** Calls of the API (/api/...) of the started application, with the X-Auth-Token header; and test SQL. */
public final class Api {

	private Api() {
	}

	/** Answers status, body and the Content-Range header. */
	public static String[] call(String method, String path, String token, String json) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(WebApp.url() + "/api" + path).openConnection();
		c.setRequestMethod(method);
		if (token != null) {
			c.setRequestProperty("X-Auth-Token", token);
		}
		if (json != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/json");
			try (OutputStream o = c.getOutputStream()) {
				o.write(json.getBytes(StandardCharsets.UTF_8));
			}
		}
		return new String[] { String.valueOf(c.getResponseCode()), WebApp.body(c), c.getHeaderField("Content-Range") };
	}

	public static void sql(String... statements) throws Exception {
		WebApp.url();
		try (Connection c = ConnectionUtil.getConnection(); Statement st = c.createStatement()) {
			for (String s : statements) {
				st.executeUpdate(s);
			}
		}
	}

	/** The first column of the first row, or null. */
	public static String value(String query) throws Exception {
		WebApp.url();
		try (Connection c = ConnectionUtil.getConnection(); Statement st = c.createStatement();
				ResultSet rs = st.executeQuery(query)) {
			return rs.next() ? rs.getString(1) : null;
		}
	}
}
