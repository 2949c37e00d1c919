/*
 * Checks that, while InStock is not purchased, startup schedules only the onboard job, and that
 * destroy and init on the servlet remove and then re-add that job in the shared Quartz scheduler.
 */
package com.rennero.stockmanagement.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;



import org.junit.jupiter.api.Test;
import org.quartz.JobKey;
import org.quartz.Scheduler;

import com.rennero.raymedi.common.util.CommonUtil;
import com.rennero.testsupport.WebApp;

class StockManagementServletTest {

	private static final JobKey ONBOARD = JobKey.jobKey("instock-customer-onboard-job", "instock-customer-onboard-group-1");

	/** InStock is not purchased (the purchase stand-in answers unpaid, or nothing answers). */
	@Test
	void onlyTheOnboardJobIsScheduledWhileInStockIsNotPurchased() throws Exception {
		WebApp.url();
		Scheduler scheduler = CommonUtil.getScheduler();
		assertTrue(scheduler.checkExists(ONBOARD));
		assertFalse(scheduler.checkExists(JobKey.jobKey("pos-data-push-job", "pos-data-push-group-1")));
		assertFalse(scheduler.checkExists(JobKey.jobKey("instock-task-processor-job", "instock-task-processor-group-1")));

		StockManagementServlet servlet = new StockManagementServlet();
		// destroy unschedules the onboard job and init with an empty config schedules it again, so
		// the scheduler ends as it began for later tests.
		servlet.destroy();
		assertFalse(scheduler.checkExists(ONBOARD));
		servlet.init(WebApp.servletConfig("StockManagementServlet"));
		assertTrue(scheduler.checkExists(ONBOARD));
	}
}
