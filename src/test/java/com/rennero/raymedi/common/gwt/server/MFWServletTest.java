/*
 * Exercises actions of the MFW servlet: single and multi-value duplicate checks against mfw_item
 * codes, and insert, update and read of a per-user column map. insertItem seeds the codes that the
 * duplicate checks look for.
 */
package com.rennero.raymedi.common.gwt.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.testsupport.WebApp;

class MFWServletTest {

	static String[] post(String json) throws Exception {
		return WebApp.send("POST", "/mfwservlet.view", "application/json", json);
	}

	/**
	 * Any earlier row with the same code is deleted first, so reruns start with exactly one such
	 * row. The method then returns the generated ITEM_ID as a string.
	 */
	static String insertItem(String code) throws Exception {
		WebApp.url();
		try (Connection c = ConnectionUtil.getConnection();
				PreparedStatement del = c.prepareStatement("delete from mfw_item where ITEM_CODE = ?");
				PreparedStatement ps = c.prepareStatement("insert into mfw_item (ITEM_CODE) values (?)", Statement.RETURN_GENERATED_KEYS)) {
			del.setString(1, code);
			del.executeUpdate();
			ps.setString(1, code);
			ps.executeUpdate();
			ResultSet keys = ps.getGeneratedKeys();
			keys.next();
			return keys.getString(1);
		}
	}

	/**
	 * itemId names the record being edited and is empty when adding. Attribute 2 is the one whose
	 * values match the codes seeded by insertItem.
	 */
	static boolean duplicate(String value, String operation, String itemId) throws Exception {
		String[] r = post("{action:'checkDuplicate',mastId:1,tabId:1,attribId:2,value:'" + value + "',operation:'" + operation
				+ "',params:{ITEM_ID:'" + itemId + "'}}");
		assertEquals("200", r[0], r[1]);
		return new JSONObject(r[1]).getBoolean("duplicateFound");
	}

	@Test
	void checkDuplicateFindsExistingValueButNotNewOneNorTheEditedRecord() throws Exception {
		String id = insertItem("DUP-1");
		String other = insertItem("DUP-2");
		// In add mode any existing DUP-1 counts. In edit mode only a row other than the edited one
		// counts: DUP-1 edited as id is no duplicate, but edited as other is.
		assertTrue(duplicate("DUP-1", "A", ""));
		assertTrue(!duplicate("DUP-NEW", "A", ""));
		assertTrue(!duplicate("DUP-1", "E", id));
		assertTrue(duplicate("DUP-1", "E", other));
	}

	@Test
	void checkMultipleDuplicateListsTheValuesFound() throws Exception {
		insertItem("MD-1");
		// value is a comma-separated list of quoted codes, and data returns only those already
		// present.
		String[] r = post("{action:'checkMultipleDuplicate',mastId:1,tabId:1,attribId:2,value:\"'MD-1','MD-NEW'\",operation:'A'}");
		assertEquals("MD-1", new JSONObject(r[1]).getString("data"));
	}

	@Test
	void checkMultipleDuplicateFindsValueWithBackslash() throws Exception {
		insertItem("MD\\2");
		// The JSON text holds MD\\2, which decodes to MD\2 with one backslash, the same code
		// inserted above.
		String[] r = post("{action:'checkMultipleDuplicate',mastId:1,tabId:1,attribId:2,value:\"'MD\\\\2','MD-NEW'\",operation:'A'}");
		assertEquals("MD\\2", new JSONObject(r[1]).getString("data"));
	}

	@Test
	void userMapColumnsInsertUpdateAndReadBack() throws Exception {
		// A user id from nanoTime, below 1000000, keeps this run's map apart from earlier runs.
		String user = String.valueOf(System.nanoTime() % 1000000);
		String keys = "mastId:1,tabId:1,attribId:3,servUserId:" + user;
		assertEquals("success", new JSONObject(post("{action:'insertUserMap',fName:'COL_USR_WIDTH',fValue:'120',caption:'Name',"
				+ keys + "}")[1]).getString("status"));
		assertEquals("success", new JSONObject(post("{action:'updateUserMap',fName:'COL_USR_WIDTH',fValue:'200'," + keys + "}")[1])
				.getString("status"));
		String[] r = post("{action:'getUserMapCols',fName:'COL_USR_WIDTH'," + keys + "}");
		assertEquals("[{\"COL_USR_WIDTH\":\"200\"}]", new JSONObject(r[1]).getJSONArray("data").toString());
		// An unknown column name makes the read fail with status 500.
		assertEquals("500", post("{action:'getUserMapCols',fName:'NO_SUCH_COL'," + keys + "}")[0]);
	}
}
