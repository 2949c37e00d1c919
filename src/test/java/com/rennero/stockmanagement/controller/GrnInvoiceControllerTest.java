/*
 * Checks the invoice endpoint, which forwards to the base product at BASE_PRODUCT_URL, and the tax
 * configuration endpoint that sets the default purchase formula. A StandInServer answers as the
 * base product: its reply comes back inside data, and pointing the property at an unregistered
 * path shows how a 404 from it is reported.
 */
package com.rennero.stockmanagement.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.testsupport.WebApp;

import stubs.StandInServer;

class GrnInvoiceControllerTest {

	private static final String JSON = "application/json";

	@Test
	void invoiceIsSavedInTheBaseProduct() throws Exception {
		WebApp.url();
		StandInServer baseProduct = new StandInServer(0);
		try {
			DatabaseUtil.setProjectProperty("BASE_PRODUCT_URL", "http://localhost:" + baseProduct.getPort() + "/bp");
			// The answer is registered under the /bp prefix from BASE_PRODUCT_URL plus
			// grn/invoice, the path the controller posts to.
			baseProduct.give("/bp/grn/invoice", "{\"grnNo\":\"G7\",\"saved\":true}");
			String[] r = WebApp.send("POST", "/rest/v1/invoice", JSON,
					"{\"grnNo\":\"G7\",\"supplierCode\":\"S1\",\"invoiceNo\":\"INV-9\",\"invoiceAmount\":120.5}");
			assertEquals("200", r[0], r[1]);
			assertTrue(r[1].contains("\"data\":{\"grnNo\":\"G7\",\"saved\":true}"), r[1]);
			assertTrue(baseProduct.getRecorded().get(0).matches("POST /bp/grn/invoice .*\"invoiceNo\":\"INV-9\".*"));

			// The /none prefix has no registered answer, and the 404 it gets is reported with
			// status 500.
			DatabaseUtil.setProjectProperty("BASE_PRODUCT_URL", "http://localhost:" + baseProduct.getPort() + "/none");
			String[] failed = WebApp.send("POST", "/rest/v1/invoice", JSON, "{\"grnNo\":\"G8\"}");
			assertEquals("500", failed[0]);
			assertTrue(failed[1].contains("Update Invoice Failed: Base product answered 404"), failed[1]);
		} finally {
			baseProduct.stop();
		}
	}

	@Test
	void taxConfigurationSetsTheDefaultFormula() throws Exception {
		String[] r = WebApp.send("PUT", "/rest/v1/taxconfig", JSON, "{\"taxCode\":2,\"supplierCode\":\"S1\",\"default\":true}");
		assertEquals("200", r[0], r[1]);
		assertTrue(r[1].contains("\"taxCode\":2") && r[1].contains("\"default\":true"), r[1]);
		String formulas = WebApp.get("/rest/v1/purchaseformula")[1];
		assertTrue(formulas.contains("{\"formulaId\":2,\"formulaName\":\"Cost plus tax\",\"formulaDescription\":"
				+ "\"Cost is the cost price plus tax\",\"default\":true}"), formulas);
		// Formula 1 is still listed but not as default; [^}]* keeps the match inside its own
		// object.
		assertTrue(formulas.contains("\"formulaId\":1,") && !formulas.matches(".*\"formulaId\":1,[^}]*\"default\":true.*"));
		// The choice is stored per supplier, so S1 now maps to formula 2.
		assertEquals("2", DatabaseUtil.getString("select dpf_formula_id from dist_purchase_formula where dpf_dist_code = 'S1'"));

		// Tax code 99 matches no formula and the request fails with 500.
		String[] unknown = WebApp.send("PUT", "/rest/v1/taxconfig", JSON, "{\"taxCode\":99,\"default\":true}");
		assertEquals("500", unknown[0]);
		assertTrue(unknown[1].contains("Unknown purchase formula"), unknown[1]);
	}
}
