/*
 * Checks the InStock purchase gate of the customer onboarding job against a local HTTP server. A
 * '{"purchased":true}' answer on its own is still reported as not paid for. A run started through
 * the scheduler asks the purchase URL and then sends no onboard request.
 */
package com.rennero.posdata.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.quartz.JobKey;

import com.rennero.raymedi.common.util.CommonUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.testsupport.WebApp;

import stubs.StandInServer;

class CustomerOnboardJobTest {

	@Test
	void scheduledRunChecksThePurchaseAndOnboardsNothingUnpaid() throws Exception {
		WebApp.url();
		StandInServer instock = new StandInServer(0);
		try {
			DatabaseUtil.setProjectProperty("INSTOCK_PURCHASE_URL", "http://localhost:" + instock.getPort() + "/instock/purchase");
			DatabaseUtil.setProjectProperty("INSTOCK_URL", "http://localhost:" + instock.getPort() + "/instock");
			instock.give("/instock/purchase", "{\"purchased\":true}");
			assertEquals("InStock not purchased: InStock is not paid for", CustomerOnboardJob.isInstockPurchased().getLeft());

			CommonUtil.getScheduler().triggerJob(JobKey.jobKey("instock-customer-onboard-job", "instock-customer-onboard-group-1"));
			// Two purchase GETs are expected: one from the direct isInstockPurchased call and one
			// from the triggered job. The wait is bounded at about ten seconds.
			for (int i = 0; i < 100 && asked(instock) < 2; i++) {
				Thread.sleep(100);
			}
			assertTrue(asked(instock) >= 2);
			// Gives the job time to go on past its check before the test asserts that no onboard
			// call was made.
			Thread.sleep(300);
			assertTrue(instock.getRecorded().stream().noneMatch(r -> r.contains("/customer/onboard")));
		} finally {
			instock.stop();
		}
	}

	/**
	 * Counts only GET requests to the purchase path among everything the server recorded.
	 */
	private static long asked(StandInServer s) {
		return s.getRecorded().stream().filter(r -> r.startsWith("GET /instock/purchase")).count();
	}
}
