/*
 * Runs POSDataPushJob twice against a local InStock server that answers only the purchase_formula
 * path. It checks the requests sent and the status the job writes back to pos_data_sync.
 */
package com.rennero.posdata.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.stockmanagement.db.DBHelper;
import com.rennero.testsupport.WebApp;

import stubs.StandInServer;

class POSDataPushJobTest {

	@Test
	void pushesTheDueTablesAndRecordsTheirState() throws Exception {
		WebApp.url();
		StandInServer instock = new StandInServer(0);
		JdbcTemplate db = new JdbcTemplate(DBHelper.ds());
		try {
			DatabaseUtil.setProjectProperty("INSTOCK_URL", "http://localhost:" + instock.getPort() + "/instock");
			instock.give("/instock/posdata/purchase_formula", "ok");
			// Marking every existing row as succeeded means the first run's requests come from the
			// two rows inserted next.
			db.update("update pos_data_sync set last_sync_status = 'SUCCESS'");
			db.update("insert into pos_data_sync (table_meta_name) values ('purchase_formula'), ('med_po_hdr')");

			new POSDataPushJob().execute(null);

			List<String> recorded = instock.getRecorded();
			// The job sends one POST per due table, and the server's 404 for med_po_hdr still
			// counts as a recorded request.
			assertEquals(2, recorded.size(), recorded.toString());
			assertTrue(recorded.stream().anyMatch(r -> r.matches("POST /instock/posdata/purchase_formula \\[.*\"formula_name\":\"Cost plus tax\".*")));
			// The time condition proves the row was updated by this run, not left over from an
			// earlier one.
			assertEquals("SUCCESS", db.queryForObject("select last_sync_status from pos_data_sync where table_meta_name = "
					+ "'purchase_formula' and last_sync_time > now() - interval 1 minute", String.class));
			assertEquals("FAILED: InStock answered 404", db.queryForObject("select last_sync_status from pos_data_sync "
					+ "where table_meta_name = 'med_po_hdr'", String.class));

			// Only the failed table is sent again: the second run adds exactly one request, and it
			// is for med_po_hdr.
			new POSDataPushJob().execute(null);
			assertEquals(3, instock.getRecorded().size());
			assertTrue(instock.getRecorded().get(2).startsWith("POST /instock/posdata/med_po_hdr "));
		} finally {
			db.update("delete from pos_data_sync where table_meta_name in ('purchase_formula', 'med_po_hdr')");
			instock.stop();
		}
	}
}
