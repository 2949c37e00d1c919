/*
 * Exercises the stock-management REST endpoints for categories, data sync status and raised
 * purchase orders, reading results back through the API and through a JdbcTemplate on
 * DBHelper.ds(). Each test first deletes rows with the T11 or t11_ marks it then inserts, so
 * reruns see the same data. WebApp.get and WebApp.send return status and body, and bodies are
 * checked by substring or regex rather than parsed.
 */
package com.rennero.stockmanagement.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import com.rennero.stockmanagement.db.DBHelper;
import com.rennero.testsupport.WebApp;

class CommonDataControllerTest {

	private static final String JSON = "application/json";

	@Test
	void categoriesAreFilteredAndReassigned() throws Exception {
		// department_code=0 lists main categories including MC1, while department 2 lists a subset
		// without it.
		String[] all = WebApp.get("/rest/v1/maincategories?department_code=0");
		assertEquals("200", all[0]);
		assertTrue(all[1].contains("\"mainCategoryCode\":\"MC1\""), all[1]);
		String[] dept2 = WebApp.get("/rest/v1/maincategories?department_code=2");
		assertTrue(dept2[1].matches(".*Baby care.*Cosmetics.*") && !dept2[1].contains("MC1"), dept2[1]);

		JdbcTemplate db = new JdbcTemplate(DBHelper.ds());
		db.update("delete from main_category_dtl where MCD_MCH_CAT_CODE = 'T11'");
		db.update("insert into main_category_dtl values (1101, 'Drops', 'T11', 5), (1102, 'Balms', 'T11', 6)");
		// The last column decides assignee_id filtering: 1101 belongs to 5 and 1102 to 6, so only
		// Drops is listed for 5.
		String[] of5 = WebApp.get("/rest/v1/subcategories?main_category_code=T11&assignee_id=5");
		assertTrue(of5[1].contains("Drops") && !of5[1].contains("Balms"), of5[1]);
		// Moving 1102 to assignee 5 makes both rows appear for 5, with Balms listed before Drops.
		String[] moved = WebApp.send("POST", "/rest/v1/subcategories", JSON, "[{\"categoryCode\":1102,\"assigneeId\":5}]");
		assertTrue(moved[1].contains("Successfully Updated"), moved[1]);
		assertTrue(WebApp.get("/rest/v1/subcategories?main_category_code=T11&assignee_id=5")[1]
				.matches(".*Balms.*Drops.*"));
		// Splitting on categoryCode gives one piece more than its occurrences, so length minus 1
		// counts the rows; assignee 0 returns both T11 rows.
		assertEquals(2, WebApp.get("/rest/v1/subcategories?main_category_code=T11&assignee_id=0")[1].split("categoryCode").length - 1);
	}

	@Test
	void missingParameterAnswersFailure() throws Exception {
		// Without department_code the endpoint answers 500 with success false and an error text.
		String[] r = WebApp.get("/rest/v1/maincategories");
		assertEquals("500", r[0]);
		assertTrue(r[1].contains("\"success\":false") && r[1].contains("\"error\":\""), r[1]);
	}

	@Test
	void syncResetReadsBack() throws Exception {
		WebApp.url();
		JdbcTemplate db = new JdbcTemplate(DBHelper.ds());
		db.update("delete from pos_data_sync where table_meta_name like 't11_%'");
		db.update("insert into pos_data_sync (table_meta_name, last_sync_time, last_sync_status) values "
				+ "('t11_a', now(), 'SUCCESS'), ('t11_b', now(), 'SUCCESS')");
		String[] r = WebApp.send("POST", "/rest/v1/datasync", JSON,
				"[{\"tableMetaName\":\"t11_a\",\"resetSync\":true},{\"tableMetaName\":\"t11_b\"}]");
		assertTrue(r[1].contains("Successfully Updated"), r[1]);
		String sync = WebApp.get("/rest/v1/datasync")[1];
		// resetSync true nulls both the time and status of t11_a; t11_b, sent without the flag,
		// keeps SUCCESS and a time serialized as a number.
		assertTrue(sync.contains("\"tableMetaName\":\"t11_a\",\"lastSyncTime\":null,\"lastSyncStatus\":null"), sync);
		assertTrue(sync.matches(".*\"t11_b\",\"lastSyncTime\":\\d+,\"lastSyncStatus\":\"SUCCESS\".*"), sync);
	}

	@Test
	void raisedPOIsMovedByTheProcedure() throws Exception {
		// The item template takes its code through %d, giving items 501 and 502 in the order.
		String item = "{\"itemCode\":%d,\"uomQty\":2,\"uomType\":\"BOX\",\"convFactor\":10,\"costPrice\":5.5,"
				+ "\"sellingPrice\":7,\"mrp\":8,\"purchaseDiscPerc\":1.5}";
		String po = "{\"poCorrelationId\":\"%s\",\"supplierId\":42,\"poRemarks\":\"urgent\",\"expiryDate\":\"2030-01-31\","
				+ "\"itemDetails\":[" + String.format(item, 501) + "," + String.format(item, 502) + "]}";
		// System.nanoTime makes the correlation id new on each run, so the counts below see only
		// this order.
		String ref = "T11-" + System.nanoTime();
		String[] r = WebApp.send("POST", "/rest/v1/purchase/raisePO", JSON, String.format(po, ref));
		assertEquals("200", r[0], r[1]);
		assertTrue(r[1].contains("{\"status\":\"success\"}"), r[1]);
		JdbcTemplate db = new JdbcTemplate(DBHelper.ds());
		// Supplier id 42 is stored as the distributor code text '42', and both detail lines carry
		// mrp 8.
		assertEquals(2, db.queryForObject("select count(*) from med_po_dtl d join med_po_hdr h on mpd_po_id = mph_po_id"
				+ " where mph_po_no = ? and mph_dist_code = '42' and mpd_mrp = 8", Integer.class, ref));
		// No staging rows may remain for this order, which shows they were moved rather than
		// copied.
		assertEquals(0, db.queryForObject("select count(*) from temp_med_po_dtl where tmpod_po_no = ?", Integer.class, ref));

		String[] empty = WebApp.send("POST", "/rest/v1/purchase/raisePO", JSON,
				"{\"poCorrelationId\":\"T11-none\",\"supplierId\":42,\"itemDetails\":[]}");
		// An empty item list stages nothing, and the failure text comes back after Root cause with
		// status 500.
		assertEquals("500", empty[0]);
		assertTrue(empty[1].contains("Raised PO Save Failed,Root cause:No items staged for the purchase order"), empty[1]);
	}
}
