/*
 * Saves an mfw_item record through the save servlet with operation 'A', then edits it with 'E'
 * using the returned key. It also shows that a column left out of the posted params is taken from
 * the query string.
 */
package com.rennero.raymedi.common.gwt.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.testsupport.WebApp;

class MFWSaveServletTest {

	/**
	 * Fails the test on any non-200 status before parsing the body.
	 */
	static JSONObject save(String query, String json) throws Exception {
		String[] r = WebApp.send("POST", "/mfwservlet-save.view" + query, "application/json", json);
		assertEquals("200", r[0], r[1]);
		return new JSONObject(r[1]);
	}

	static String item(String key) throws Exception {
		// Integer.parseInt makes a non-numeric key fail here instead of reaching the SQL.
		return DatabaseUtil.getString("select concat(ITEM_CODE, '/', ITEM_NAME) from mfw_item where ITEM_ID=" + Integer.parseInt(key));
	}

	@Test
	void savesNewRecordThenEditsIt() throws Exception {
		JSONObject r = save("", "{mastId:1,tabId:1,operation:'A',params:{ITEM_CODE:'SAVE-1',ITEM_NAME:'Saved'}}");
		assertEquals("success", r.getString("status"));
		String key = r.getString("key");
		assertEquals("SAVE-1/Saved", item(key));
		r = save("", "{mastId:1,tabId:1,operation:'E',params:{ITEM_ID:'" + key + "',ITEM_CODE:'SAVE-1',ITEM_NAME:'Renamed'}}");
		assertEquals("success", r.getString("status"));
		assertEquals(key, r.getString("key"));
		assertEquals("SAVE-1/Renamed", item(key));
	}

	@Test
	void columnNotPostedTakesTheRequestValue() throws Exception {
		// ITEM_NAME is absent from params, so the query-string value FromRequest is stored.
		JSONObject r = save("?ITEM_NAME=FromRequest", "{mastId:1,tabId:1,operation:'A',params:{ITEM_CODE:'SAVE-2'}}");
		assertEquals("SAVE-2/FromRequest", item(r.getString("key")));
	}
}
