/*
 * Checks that posting a purchase order through the e-commerce API saves its header and lines and
 * answers the new id. It also checks that nothing is saved when the key is unknown, the item list
 * is missing, a line lacks its cost or the number already exists. Both the successful save and the
 * refusal of a duplicate must leave no temp_med_po_dtl rows for their number.
 */
package com.rennero.ecommerce.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.rennero.testsupport.Api;

/** POST /api/v1/purchaseorders with PO numbers T-PO-*. */
class PurchaseOrderPostTest {

	private static final String KEY = "po-test-key";

	@BeforeAll
	static void rows() throws Exception {
		// The key has no location. Lines are deleted before their headers because they are found
		// through the header ids.
		Api.sql("delete from ecommerce_api_user where api_key = '" + KEY + "'",
				"insert into ecommerce_api_user values ('" + KEY + "', 'poTest', null)",
				"delete from med_po_dtl where mpd_po_id in (select mph_po_id from med_po_hdr where mph_po_no like 'T-PO-%')",
				"delete from med_po_hdr where mph_po_no like 'T-PO-%'");
	}

	/**
	 * Builds an order for supplier SUP1 with two lines. Tests produce faulty orders by cutting
	 * text out of this JSON.
	 */
	static String body(String poNo) {
		return "{\"poNo\":\"" + poNo + "\",\"supplierCode\":\"SUP1\",\"expiryDate\":\"2030-01-31\",\"orderItems\":["
				+ "{\"itemId\":\"1001\",\"quantity\":10,\"uomType\":\"STRIP\",\"convFactor\":10,\"cost\":15.5,\"itemDiscountPerc\":2},"
				+ "{\"itemId\":\"1002\",\"quantity\":4,\"uomType\":\"BOTTLE\",\"convFactor\":1,\"cost\":60,\"itemDiscountPerc\":0}]}";
	}

	@Test
	void savesThePurchaseOrderAndAnswersItsId() throws Exception {
		String[] r = Api.call("POST", "/v1/purchaseorders", KEY, body("T-PO-1"));
		assertEquals("201", r[0], r[1]);
		String id = new JSONObject(r[1]).getString("id");
		// The answered id must be the header's mph_po_id, with both lines saved under it and the
		// temporary lines cleared.
		assertEquals(id, Api.value("select mph_po_id from med_po_hdr where mph_po_no = 'T-PO-1' and mph_dist_code = 'SUP1'"));
		assertEquals("2", Api.value("select count(*) from med_po_dtl where mpd_po_id = " + id));
		assertEquals("0", Api.value("select count(*) from temp_med_po_dtl where tmpod_po_no = 'T-PO-1'"));
	}

	@Test
	void aRefusalOfTheProcedureLeavesNothing() throws Exception {
		assertEquals("201", Api.call("POST", "/v1/purchaseorders", KEY, body("T-PO-2"))[0]);
		// Posting the same number again is refused with 400 and the message shown, and still only
		// one header exists.
		String[] again = Api.call("POST", "/v1/purchaseorders", KEY, body("T-PO-2"));
		assertEquals("400", again[0]);
		assertEquals("Purchase order already exists", new JSONObject(again[1]).getJSONObject("error").getString("message"));
		assertEquals("1", Api.value("select count(*) from med_po_hdr where mph_po_no = 'T-PO-2'"));
		assertEquals("0", Api.value("select count(*) from temp_med_po_dtl where tmpod_po_no = 'T-PO-2'"));
	}

	@Test
	void refusesAnUnknownKeyAndAMissingItemList() throws Exception {
		String[] unknown = Api.call("POST", "/v1/purchaseorders", "no-such-key", body("T-PO-3"));
		assertEquals("400", unknown[0]);
		// An unknown key answers 400 and names API_KEY as the field, unlike the 403 of the item
		// listing.
		assertEquals("API_KEY", new JSONObject(unknown[1]).getJSONObject("error").getString("field"));
		// The regex cuts from the orderItems key to the end and closes the object, which leaves an
		// order with no items.
		String[] noItems = Api.call("POST", "/v1/purchaseorders", KEY, body("T-PO-3").replaceAll(",\"orderItems\".*", "}"));
		assertTrue(noItems[1].contains("\"field\":\"orderItems\""), noItems[1]);
		assertEquals("0", Api.value("select count(*) from med_po_hdr where mph_po_no = 'T-PO-3'"));
	}

	@Test
	void aLineWithoutItsCostSavesNothing() throws Exception {
		// Removing the second line's cost fails the whole order: no header is saved, not even for
		// the valid first line.
		String[] r = Api.call("POST", "/v1/purchaseorders", KEY, body("T-PO-4").replace(",\"cost\":60", ""));
		assertEquals("400", r[0], r[1]);
		assertEquals("0", Api.value("select count(*) from med_po_hdr where mph_po_no = 'T-PO-4'"));
	}
}
