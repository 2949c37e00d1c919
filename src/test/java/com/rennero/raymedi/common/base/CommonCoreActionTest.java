/*
 * Checks that the 'last' paging button on a JSON list request jumps to the last page for the
 * default page size.
 */
package com.rennero.raymedi.common.base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.rennero.raymedi.common.util.SetupConfig;
import com.rennero.testsupport.WebApp;

class CommonCoreActionTest {

	@Test
	void lastJumpsToTheLastPageOfTheDefaultPageSize() throws Exception {
		String[] r = WebApp.get("/mailServerConfig.do?responseType=json&actionButton=last&totalRecord=100");
		assertEquals("200", r[0], r[1]);
		// This is the zero-based page holding record 100. With a page size of 10 it is 99 / 10 =
		// 9.
		assertEquals(99 / SetupConfig.default_report_numRows, new JSONObject(r[1]).getInt("currentPage"), r[1]);
	}
}
