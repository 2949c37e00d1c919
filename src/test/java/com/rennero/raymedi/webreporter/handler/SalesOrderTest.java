/*
 * Posts sales orders over the HTTP API and checks the database rows each call leaves behind. The
 * body builder makes a two-product order whose second quantity is spliced in raw, so a test can
 * make that row invalid by passing the text null. The first test follows a successful save through
 * the header, detail and pending tables by the returned id. The second checks that a refused row
 * answers 500, leaves no header and does not advance the sequence counter. The third clears the
 * servlet's static base product and puts it back in a finally block so later tests still see it.
 */
package com.rennero.raymedi.webreporter.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.rennero.raymedi.webreporter.servlet.InitWebReporterServlet;
import com.rennero.testsupport.Api;
import com.rennero.testsupport.WebApp;

/** POST /api/v1/salesorders for customers T-CUST-*. */
class SalesOrderTest {

	/**
	 * qty goes into the JSON unquoted, so "1" gives a number and "null" gives a JSON null, while
	 * customer is quoted as a string.
	 */
	private static String body(String customer, String qty) {
		return "{\"customerCode\":\"" + customer + "\",\"remarks\":\"test\",\"products\":["
				+ "{\"itemCode\":\"1001\",\"qty\":3,\"rate\":22.5},{\"itemCode\":\"1002\",\"qty\":" + qty + ",\"rate\":80}]}";
	}

	@Test
	void savesTheOrderWithItsProductsAndPendingRows() throws Exception {
		// Api.call returns the status at index 0 and the body at index 1, and the body is passed
		// as the assertion message so a wrong status shows the server's answer.
		String[] r = Api.call("POST", "/v1/salesorders", null, body("T-CUST-1", "1"));
		assertEquals("201", r[0], r[1]);
		String seq = new JSONObject(r[1]).getString("id");
		assertEquals("T-CUST-1", Api.value("select soh_customer_code from sales_order_hdr where soh_seq_no = " + seq));
		assertEquals("2", Api.value("select count(*) from sales_order_dtl where sod_customer_code = 'T-CUST-1' and sod_seq_no = " + seq));
		// Two products give two detail rows and two pending rows for the same sequence number.
		assertEquals("2", Api.value("select count(*) from sales_order_pending where sop_seq_no = " + seq));
	}

	@Test
	void aRefusedProductRowLeavesNothing() throws Exception {
		// The counter is read before the call so the last assertion can show that a refused order
		// leaves it unchanged.
		String seq = "select seq_no from seq_master where seq_type = 'SALES_ORDER'", before = Api.value(seq);
		String[] r = Api.call("POST", "/v1/salesorders", null, body("T-CUST-2", "null"));
		assertEquals("500", r[0], r[1]);
		assertEquals("0", Api.value("select count(*) from sales_order_hdr where soh_customer_code = 'T-CUST-2'"));
		assertEquals(before, Api.value(seq));
	}

	@Test
	void refusedWithoutBaseProduct() throws Exception {
		// The application is reached first so the saved value is the one set at start-up, which
		// the finally block restores.
		WebApp.url();
		String saved = InitWebReporterServlet.base_product;
		InitWebReporterServlet.base_product = null;
		try {
			String[] r = Api.call("POST", "/v1/salesorders", null, body("T-CUST-3", "1"));
			assertEquals("400", r[0]);
			assertEquals("BASE PRODUCT", new JSONObject(r[1]).getJSONObject("error").getString("field"));
		} finally {
			InitWebReporterServlet.base_product = saved;
		}
	}
}
