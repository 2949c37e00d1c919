package com.rennero.stockmanagement.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.stockmanagement.db.DBHelper;
import com.rennero.testsupport.WebApp;

import stubs.StandInServer;

class InStockTaskProcessorJobTest {

	@Test
	void processesThePendingTasksAndReportsEach() throws Exception {
		WebApp.url();
		// Port 0 lets the system pick a free port, read back through getPort for the INSTOCK_URL
		// property.
		StandInServer instock = new StandInServer(0);
		try {
			DatabaseUtil.setProjectProperty("INSTOCK_URL", "http://localhost:" + instock.getPort() + "/instock");
			// nanoTime makes the PO reference unique per run, so the count below sees only this
			// run's rows.
			String ref = "T11-TASK-" + System.nanoTime();
			instock.give("/instock/tasks/pending", "[{\"taskId\":1,\"taskType\":\"RAISE_PO\",\"payload\":{\"poCorrelationId\":\""
					+ ref + "\",\"supplierId\":9,\"itemDetails\":[{\"itemCode\":77,\"uomQty\":3,\"uomType\":\"EA\",\"convFactor\":1,"
					+ "\"costPrice\":2,\"sellingPrice\":3,\"mrp\":4,\"purchaseDiscPerc\":0}]}},"
					+ "{\"taskId\":2,\"taskType\":\"COUNT_STOCK\"}]");

			new InStockTaskProcessorJob().execute(null);

			assertEquals(1, new JdbcTemplate(DBHelper.ds()).queryForObject("select count(*) from med_po_dtl join med_po_hdr"
					+ " on mpd_po_id = mph_po_id where mph_po_no = ? and mpd_item_code = '77'", Integer.class, ref));
			List<String> recorded = instock.getRecorded();
			// Expected requests in order: the GET of pending tasks, then one result POST per task;
			// on failure the message lists them.
			assertEquals(3, recorded.size(), recorded.toString());
			assertTrue(recorded.get(1).matches("POST /instock/tasks/1/result \\{\"success\":true,\"data\":\\{\"status\":\"success\"\\}.*"));
			assertTrue(recorded.get(2).matches("POST /instock/tasks/2/result \\{\"success\":false.*Unknown task type COUNT_STOCK.*"));
		} finally {
			instock.stop();
		}
	}
}
