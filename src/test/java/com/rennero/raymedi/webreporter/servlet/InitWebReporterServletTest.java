package com.rennero.raymedi.webreporter.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.quartz.JobKey;

import com.rennero.raymedi.common.util.CommonUtil;
import com.rennero.testsupport.WebApp;

class InitWebReporterServletTest {

	@Test
	void startReadsBaseProductFillsOutletsAndSchedulesStatistics() throws Exception {
		WebApp.url();
		assertEquals("RPOS7", InitWebReporterServlet.base_product);
		// row 1 of the seed FTP settings (HQ left out) is the web outlet, reached on the RPOS7 port
		assertTrue(InitWebReporterServlet.slaOutlets.get("1").toString().contains("domainUrl=http://outlet2.local:8482/WebReporter"));
		assertTrue(CommonUtil.getScheduler().checkExists(new JobKey(InitWebReporterServlet.CUSTOMER_DB_DETAIL_JOB,
				InitWebReporterServlet.CUSTOMER_DB_DETAIL_GROUP)));
	}
}
