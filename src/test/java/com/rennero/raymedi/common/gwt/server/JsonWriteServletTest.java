/*
 * Posts item rows to the JSON write servlet as a url-encoded 'map' parameter. It then reads
 * mfw_item back to see whether they were written.
 */
package com.rennero.raymedi.common.gwt.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.URLEncoder;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.raymedi.common.util.SetupConfig;
import com.rennero.testsupport.WebApp;

class JsonWriteServletTest {

	/**
	 * extra is appended without encoding, so it must already be in form syntax such as
	 * '&queries=x'.
	 */
	static String[] write(String extra, String map) throws Exception {
		return WebApp.send("POST", "/jsonwriteservlet.view", "application/x-www-form-urlencoded",
				"map=" + URLEncoder.encode(map, "UTF-8") + extra);
	}

	static String name(String code) throws Exception {
		// Returns null when no row has the code, which the refusal test relies on.
		return DatabaseUtil.getString("select ITEM_NAME from mfw_item where ITEM_CODE='" + code + "'");
	}

	@Test
	void mapIsWrittenByTheRemoteWriter() throws Exception {
		// The lower-case item_name key still fills the ITEM_NAME column, as the read-back shows.
		String[] r = write("", "{sender:'itemScreen',tableName:'mfw_item',data:[{ITEM_CODE:'JW-1',item_name:'Json'}]}");
		assertEquals("200", r[0], r[1]);
		assertEquals("{\"rows\":1,\"status\":\"success\"}", new JSONObject(r[1]).toString());
		assertEquals("Json", name("JW-1"));
	}

	@Test
	void queriesOnSecuredHqAndUnknownColumnsAreRefused() throws Exception {
		WebApp.url();
		String group = ConnectionUtil.proccesGroupID;
		boolean enforced = SetupConfig.securityEnforcement;
		// proccesGroupID and securityEnforcement are shared static settings. They are changed only
		// inside this try and restored in finally for later tests.
		try {
			ConnectionUtil.proccesGroupID = "0";
			SetupConfig.securityEnforcement = true;
			assertEquals("500", write("&queries=x", "{tableName:'mfw_item',data:[{ITEM_CODE:'JW-2',ITEM_NAME:'No'}]}")[0]);
		} finally {
			ConnectionUtil.proccesGroupID = group;
			SetupConfig.securityEnforcement = enforced;
		}
		// A column name carrying SQL characters is refused even without enforcement. Neither
		// refused row reaches the table.
		assertEquals("500", write("", "{tableName:'mfw_item',data:[{ITEM_CODE:'JW-3','ITEM_NAME=1;--':'No'}]}")[0]);
		assertNull(name("JW-2"));
		assertNull(name("JW-3"));
	}
}
