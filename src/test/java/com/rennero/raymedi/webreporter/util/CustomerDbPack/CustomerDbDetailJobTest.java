/*
 * Triggers the scheduled customer-database job by its Quartz key and checks what it posts to the
 * server that CustomerDBDtlResourceTest.standIn sets up. Because the job runs on a scheduler
 * thread, the test polls the recorded requests before asserting and stops the server in finally.
 */
package com.rennero.raymedi.webreporter.util.CustomerDbPack;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.quartz.JobKey;

import com.rennero.raymedi.common.util.CommonUtil;
import com.rennero.raymedi.webreporter.servlet.InitWebReporterServlet;
import com.rennero.raymedi.webreporter.webservice.resource.CustomerDBDtlResourceTest;

import stubs.StandInServer;

class CustomerDbDetailJobTest {

	private static final String GS = "/gosecure-statistics/api/premise/post-transaction-summary";

	@Test
	void scheduledJobPostsTheStatistics() throws Exception {
		StandInServer s = CustomerDBDtlResourceTest.standIn();
		try {
			CommonUtil.getScheduler().triggerJob(new JobKey(InitWebReporterServlet.CUSTOMER_DB_DETAIL_JOB, InitWebReporterServlet.CUSTOMER_DB_DETAIL_GROUP));
			// Polls at most 100 times at 100 ms, about ten seconds, while posted still answers
			// with its "none" text; on timeout the loop just ends and the assertions report the
			// recorded requests.
			for (int i = 0; i < 100 && CustomerDBDtlResourceTest.posted(s, GS).startsWith("none"); i++) {
				Thread.sleep(100);
			}
			assertTrue(CustomerDBDtlResourceTest.posted(s, "/connectplus/customer_database_info.php").contains("\"dbname\":\"webreporter\""));
			assertTrue(CustomerDBDtlResourceTest.posted(s, GS).contains("\"transaction_count\":2"));
		} finally {
			s.stop();
		}
	}
}
