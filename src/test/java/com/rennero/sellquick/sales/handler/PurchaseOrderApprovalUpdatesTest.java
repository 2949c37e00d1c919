/*
 * Posts purchase order approvals and checks the header status, approved quantities and deduction
 * rows they store. The body builder can leave out both deduction lists, and the trailing x field
 * keeps the JSON valid whether or not that part ends with a comma. The first test creates its own
 * PO and detail row; the second shows a missing list is refused with 400 naming the field, and
 * that an unknown PO leaves no approval header.
 */
package com.rennero.sellquick.sales.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.rennero.testsupport.Api;

/** POST /api/v1/poapprovals for an own PO T-APP-1. */
class PurchaseOrderApprovalUpdatesTest {

	private static String body(String poNo, boolean withDeductions) {
		// poNo goes in unquoted, so callers pass the numeric PO id rather than the PO number text.
		return "{\"poNo\":" + poNo + ",\"approvedBy\":\"mgr\",\"approvalDate\":\"2030-01-02\",\"remarks\":\"ok\","
				+ "\"poDetails\":[{\"itemCode\":\"1001\",\"approvedQty\":8}],"
				+ (withDeductions ? "\"poDedDetails\":[{\"itemCode\":\"1001\",\"dedCode\":\"DMG\",\"dedAmount\":5}],"
						+ "\"poDedHeader\":[{\"dedCode\":\"FRT\",\"dedAmount\":20}]," : "")
				+ "\"x\":0}";
	}

	@Test
	void storesTheApprovalAndApprovesThePurchaseOrder() throws Exception {
		Api.sql("delete from med_po_hdr where mph_po_no = 'T-APP-1'",
				"insert into med_po_hdr (mph_po_no, mph_dist_code) values ('T-APP-1', 'SUP1')");
		// The generated id, not the number T-APP-1, is what the approval body and the approval
		// tables use.
		String id = Api.value("select mph_po_id from med_po_hdr where mph_po_no = 'T-APP-1'");
		Api.sql("insert into med_po_dtl (mpd_po_id, mpd_item_code, mpd_order_qty) values (" + id + ", '1001', 10)");
		String[] r = Api.call("POST", "/v1/poapprovals", null, body(id, true));
		assertEquals("201", r[0], r[1]);
		assertEquals("A", Api.value("select mph_status from med_po_hdr where mph_po_id = " + id));
		// The approved quantity 8 of an ordered 10 is stored with three decimals and reads back as
		// 8.000.
		assertEquals("8.000", Api.value("select mpd_approved_qty from med_po_dtl where mpd_po_id = " + id));
		assertEquals("FRT", Api.value("select padh_ded_code from po_approval_ded_hdr where padh_po_no = " + id));
		assertEquals("DMG", Api.value("select padd_ded_code from po_approval_ded_dtl where padd_po_no = " + id));
	}

	@Test
	void refusesAMissingListAndAnUnknownPurchaseOrder() throws Exception {
		String[] missing = Api.call("POST", "/v1/poapprovals", null, body("999001", false));
		assertEquals("400", missing[0]);
		assertTrue(missing[1].contains("\"field\":\"poDedDetails\""), missing[1]);
		// Earlier approval rows for 999002 are cleared so the zero count at the end reflects only
		// this call.
		Api.sql("delete from po_approval_hdr where pah_po_no = 999002");
		String[] unknown = Api.call("POST", "/v1/poapprovals", null, body("999002", true));
		assertTrue(unknown[1].contains("Purchase order not found"), unknown[1]);
		assertEquals("0", Api.value("select count(*) from po_approval_hdr where pah_po_no = 999002"));
	}
}
