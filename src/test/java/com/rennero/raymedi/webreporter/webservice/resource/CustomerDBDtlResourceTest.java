/*
 * Tests the customer database statistics resource and supplies helpers that
 * CustomerDbDetailJobTest also uses. standIn starts one StandInServer, points both SAM_URL and
 * GOSECURE_URL at it, registers success answers for the two POST paths and seeds two trans_audit
 * rows for company 7; posted then searches what the server recorded. Callers own the returned
 * server and stop it in finally. The tests call the REST endpoint and CustomerDbUtil.postDECmplist
 * directly and check the JSON each sends.
 */
package com.rennero.raymedi.webreporter.webservice.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.raymedi.webreporter.util.CustomerDbPack.CustomerDbUtil;
import com.rennero.testsupport.WebApp;

import stubs.StandInServer;

public class CustomerDBDtlResourceTest {

	/** Starts the SAM/GoSecure stand-in and points SAM_URL and GOSECURE_URL at it. */
	public static StandInServer standIn() throws Exception {
		WebApp.url();
		StandInServer s = new StandInServer(0);
		DatabaseUtil.setProjectProperty("SAM_URL", "http://localhost:" + s.getPort());
		DatabaseUtil.setProjectProperty("GOSECURE_URL", "http://localhost:" + s.getPort());
		s.give("/connectplus/customer_database_info.php", "{\"status\":\"success\"}");
		s.give("/gosecure-statistics/api/premise/post-transaction-summary", "{\"status\":\"success\"}");
		try (Connection c = ConnectionUtil.getConnection()) {
			// Deleting before inserting keeps exactly two rows for company 7 however often the
			// helper runs, which the transaction_count 2 assertions rely on.
			DatabaseUtil.executeUpdate(c, "delete from trans_audit where company_id=7");
			// Both rows fall on 2026-03-04 at different hours, and the tests expect them as one
			// dated entry with a count of 2.
			DatabaseUtil.executeUpdate(c, "insert into trans_audit values (7, '2026', '2026-03-04 10:00:00'), (7, '2026', '2026-03-04 11:00:00')");
		}
		return s;
	}

	public static String posted(StandInServer s, String path) {
		List<String> r = s.getRecorded();
		// Recorded lines start with the method, path and a space, so the trailing space stops a
		// path from matching a longer one; with no match the result is "none in" plus the whole
		// list, used both as a not-yet marker and as an assertion message.
		return r.stream().filter(l -> l.startsWith("POST " + path + " ")).findFirst().orElse("none in " + r);
	}

	@Test
	void getPostsDatabaseSizesToSamAndTransactionSummaryToGoSecure() throws Exception {
		StandInServer s = standIn();
		try {
			String[] res = WebApp.get("/rest/customerDbDtl");
			assertEquals("200", res[0]);
			assertEquals("Fetched Customer db statistics successfully", res[1]);
			String sam = posted(s, "/connectplus/customer_database_info.php");
			assertTrue(sam.contains("\"identity\":\"WR-1001\"") && sam.contains("\"eIdentity\":\"CUST-1001\"")
					&& sam.contains("\"dbname\":\"webreporter\"") && sam.contains("\"dbSize\":") && sam.contains("MariaDB"), sam);
			String gs = posted(s, "/gosecure-statistics/api/premise/post-transaction-summary");
			// The [^}]* parts keep the date match inside one JSON object.
			assertTrue(gs.matches(".*\\{[^}]*\"transaction_date\":\"2026-03-04\"[^}]*}.*") && gs.contains("\"company_id\":7")
					&& gs.contains("\"transaction_count\":2"), gs);
		} finally {
			s.stop();
		}
	}

	@Test
	void deCompanyListGoesToGoSecure() throws Exception {
		StandInServer s = standIn();
		try (Connection c = ConnectionUtil.getConnection()) {
			// The C9 row is replaced so the table holds one C9 row before the list is posted.
			DatabaseUtil.executeUpdate(c, "delete from gosecure_cmplist where company_code='C9'");
			DatabaseUtil.executeUpdate(c, "insert into gosecure_cmplist values ('C9', 'Company nine', '2026', 'raymedi_c9')");
			new CustomerDbUtil().postDECmplist(c);
			String cmp = posted(s, "/gosecure-statistics/api/premise/post-company-details");
			assertTrue(cmp.contains("\"company_code\":\"C9\"") && cmp.contains("\"database_name\":\"raymedi_c9\""), cmp);
		} finally {
			s.stop();
		}
	}
}
