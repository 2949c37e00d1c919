/*
 * Seeds three companies on outlets 81 to 83 and an employee orgtest with a different role on each
 * outlet, then reads them through the organizations API. The seed runs once before all tests and
 * deletes earlier T8 rows first, so reruns start from the same data. The tests cover the salesman
 * filter with paging and the range header, field selection on the generic read, and answers for
 * empty results and bad requests.
 */
package com.rennero.sellquick.sales.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.rennero.testsupport.Api;

/** GET /api/v1/organizations: own companies T81..T83 on outlets 81..83. */
class OrganizationReadTest {

	@BeforeAll
	static void rows() throws Exception {
		// orgtest is SALESMAN, REP and CASHIER on the three outlets, yet the salesman read below
		// yields two pages of one row, so one of the three companies is filtered out.
		Api.sql("delete from COMPANYMAST where CMPCODE like 'T8%'", "delete from RSM_EMPLOYEE_MASTER where Retail_Outlet_Id between 81 and 83",
				"insert into COMPANYMAST (CMPCODE, Retail_Outlet_Id, id, name) values ('T81', 81, 81, 'One'), ('T82', 82, 82, 'Two'), ('T83', 83, 83, 'Three')",
				"insert into RSM_EMPLOYEE_MASTER values (81, 'SALESMAN', 'orgtest'), (82, 'REP', 'orgtest'), (83, 'CASHIER', 'orgtest')");
	}

	@Test
	void salesmanReadsOnlyTheOrganizationsOfHisOutlets() throws Exception {
		String[] r = Api.call("GET", "/v1/organizations?salesManId=orgtest&limit=1&page=2", null, null);
		JSONObject body = new JSONObject(r[1]);
		// r[2] holds the range text; with limit=1 and page=2 it reads 2-2/2, matching item 2 to 2
		// of 2.
		assertEquals("2-2/2", r[2]);
		JSONArray orgs = body.getJSONArray("organizations");
		assertEquals("T82", orgs.getJSONObject(0).getString("companyCode"));
		assertEquals(2, body.getInt("total_pages"));
	}

	@Test
	void withoutSalesmanTheGenericReadGivesAll() throws Exception {
		JSONObject all = new JSONObject(Api.call("GET", "/v1/organizations?limit=1000&fields=ID,companyCode", null, null)[1]);
		String codes = all.getJSONArray("organizations").toString();
		assertTrue(codes.contains("T81") && codes.contains("T82") && codes.contains("T83"), codes);
		// Reading by id with fields=name returns just that field under a singular organization
		// key.
		assertEquals("{\"organization\":{\"name\":\"Three\"}}", Api.call("GET", "/v1/organizations/83?fields=name", null, null)[1]);
	}

	@Test
	void noRowsAndBadRequests() throws Exception {
		// An unknown salesman answers with code 4410 in the body; its status is not checked.
		assertTrue(Api.call("GET", "/v1/organizations?salesManId=nobody", null, null)[1].contains("\"code\":\"4410\""));
		assertEquals("400", Api.call("GET", "/v1/organizations?fields=bogus", null, null)[0]);
		assertEquals("404", Api.call("GET", "/v1/nothing", null, null)[0]);
	}
}
