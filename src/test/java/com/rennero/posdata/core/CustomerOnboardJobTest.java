package com.rennero.posdata.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.quartz.JobKey;

import com.rennero.raymedi.common.util.CommonUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.testsupport.WebApp;

import stubs.InStockPurchaseStandIn;
import stubs.StandInServer;

class CustomerOnboardJobTest {

	@Test
	void scheduledRunChecksThePurchaseAndOnboardsNothingUnpaid() throws Exception {
		WebApp.url();
		InStockPurchaseStandIn purchase = new InStockPurchaseStandIn(0);
		StandInServer instock = new StandInServer(0);
		try {
			DatabaseUtil.setProjectProperty("INSTOCK_PURCHASE_URL", "http://localhost:" + purchase.getPort() + "/purchase");
			DatabaseUtil.setProjectProperty("INSTOCK_URL", "http://localhost:" + instock.getPort() + "/instock");
			assertEquals("InStock not purchased: InStock is not paid for", CustomerOnboardJob.isInstockPurchased().getLeft());
			instock.give("/instock/purchase", "{\"purchased\":true}");
			DatabaseUtil.setProjectProperty("INSTOCK_PURCHASE_URL", "http://localhost:" + instock.getPort() + "/instock/purchase");
			assertEquals("InStock not purchased: InStock is not paid for", CustomerOnboardJob.isInstockPurchased().getLeft());
			DatabaseUtil.setProjectProperty("INSTOCK_PURCHASE_URL", "http://localhost:" + purchase.getPort() + "/purchase");

			CommonUtil.getScheduler().triggerJob(JobKey.jobKey("instock-customer-onboard-job", "instock-customer-onboard-group-1"));
			for (int i = 0; i < 100 && purchase.getAsked() < 2; i++) {
				Thread.sleep(100);
			}
			assertTrue(purchase.getAsked() >= 2);
			Thread.sleep(300);
			assertTrue(instock.getRecorded().stream().noneMatch(r -> r.contains("/customer/onboard")));
		} finally {
			purchase.stop();
			instock.stop();
		}
	}
}
