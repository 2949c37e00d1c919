/*
 * Points SAM_URL at a local StandInServer and checks that StockLookUp.initService fills the static
 * outlet map from its lookup answer. The same outlet is checked twice: first with a customer
 * entry, then with a failure object, after which its customer id is null.
 */
package com.rennero.raymedi.webreporter.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.raymedi.webreporter.servlet.InitWebReporterServlet;
import com.rennero.testsupport.WebApp;

import stubs.StandInServer;

class StockLookUpTest {

	private static final String LOOKUP = "/license_module/get_root_order.php?type=getCustomerId&skip_hq=true";

	@Test
	void outletsGetCustomerIdAndStoreUrlFromSam() throws Exception {
		WebApp.url();
		StandInServer sam = new StandInServer(0);
		try {
			DatabaseUtil.setProjectProperty("SAM_URL", "http://localhost:" + sam.getPort());
			sam.give(LOOKUP, "[{\"customer_id\":\"CUST-3\",\"store_url\":\"http://store3.local:8482\"}]");
			StockLookUp.initService();
			String outlet = InitWebReporterServlet.slaOutlets.get("2").toString();
			assertTrue(outlet.contains("outletName=Outlet three") && outlet.contains("customerId=CUST-3")
					&& outlet.contains("domainUrl=http://store3.local:8482/WebReporter"), outlet);
			// The first recorded request shows the lookup is a GET that carries a JSON body
			// listing the outlet's order number.
			assertEquals("GET " + LOOKUP + " {\"order_nos\":[\"OT0003\"]}", sam.getRecorded().get(0));

			// An object in place of the expected array leaves the outlet without a customer id,
			// printed as customerId=null.
			sam.give(LOOKUP, "{\"status\":\"failure\"}");
			StockLookUp.initService();
			assertTrue(InitWebReporterServlet.slaOutlets.get("2").toString().contains("customerId=null"));
		} finally {
			sam.stop();
		}
	}
}
