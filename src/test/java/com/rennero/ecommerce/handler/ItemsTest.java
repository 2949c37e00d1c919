/*
 * Checks the e-commerce item listing against four seeded items in category T-ITEMS. It covers
 * which items appear and how their stock rows and product sets look in versions 1 and 2. It also
 * covers paging, field selection, and the answers to an unknown key and to an empty category.
 */
package com.rennero.ecommerce.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.rennero.testsupport.Api;

/** GET /api/{version}/items: own items in category T-ITEMS, read by a user of location 71. */
class ItemsTest {

	private static final String KEY = "items-test-key";

	@BeforeAll
	static void rows() throws Exception {
		// Deletes and re-inserts the fixed ids 7101 to 7104, so the class can run again on the
		// same database. Alpha has stock at locations 71 and 72, and Kit (type 103) holds two
		// Alpha through item_prodset. Offline has appliesOnline N.
		Api.sql("delete from item_mast where itemId between 7101 and 7104", "delete from item_stock where itemId between 7101 and 7104",
				"delete from item_prodset where itemId = 7103", "delete from ecommerce_api_user where api_key = '" + KEY + "'",
				"insert into ecommerce_api_user values ('" + KEY + "', 'itemsTest', 71)",
				"insert into item_mast (itemId, itemName, itemReferenceCode, Cat1, appliesOnline, itemProductType, uom, iBarU) values"
						+ " (7101, 'Alpha', 'A', 'T-ITEMS', 'Y', 1, 'STRIP', 0), (7102, 'Beta', 'B', 'T-ITEMS', 'Y', 1, 'BOX', 0),"
						+ " (7103, 'Kit', 'K', 'T-ITEMS', 'Y', 103, 'KIT', 0), (7104, 'Offline', 'O', 'T-ITEMS', 'N', 1, 'ROLL', 0)",
				"insert into item_stock (itemId, locationId, outletId, stock) values (7101, 71, 71, 40), (7101, 72, 72, 15),"
						+ " (7102, 71, 71, 10), (7103, 71, 71, 5), (7104, 71, 71, 9)",
				"insert into item_prodset values (7103, 7101, 2)");
	}

	@Test
	void readsItemsGroupedWithTheirStockRows() throws Exception {
		String[] r = Api.call("GET", "/v1/items?Cat1=T-ITEMS", KEY, null);
		assertEquals("200", r[0]);
		JSONObject body = new JSONObject(r[1]);
		JSONArray items = body.getJSONArray("items");
		// Offline is left out, so three items come back, while total_records below still counts
		// all four.
		assertEquals(3, items.length());
		JSONObject alpha = items.getJSONObject(0);
		assertEquals(7101, alpha.getInt("itemId"));
		assertEquals("71", alpha.getString("locationId"));
		JSONArray stock = alpha.getJSONArray("stock");
		assertEquals(2, stock.length());
		// Alpha's first stock row holds the location-71 stock of 40. The second reads 0, not the
		// 15 stored for location 72.
		assertEquals(40, stock.getJSONObject(0).getInt("stock"));
		assertEquals(0, stock.getJSONObject(1).getInt("stock"));
		// Version 1 stock rows carry no uom; version 2 adds it, STRIP for Alpha.
		assertFalse(stock.getJSONObject(0).has("uom"));
		assertEquals(2, items.getJSONObject(2).getJSONArray("productSet").getJSONObject(0).getInt("quantity"));
		assertEquals(4, body.getInt("total_records"));

		JSONObject v2 = new JSONObject(Api.call("GET", "/v2/items?Cat1=T-ITEMS", KEY, null)[1]);
		assertEquals("STRIP", v2.getJSONArray("items").getJSONObject(0).getJSONArray("stock").getJSONObject(0).getString("uom"));

		// selectAll=true also returns Offline, fourth in the list. fields keeps only itemId and
		// stock on each item and a single key on each stock row.
		JSONObject narrow = new JSONObject(Api.call("GET", "/v2/items?Cat1=T-ITEMS&selectAll=true&fields=itemId,stock", KEY, null)[1]);
		JSONObject offline = narrow.getJSONArray("items").getJSONObject(3);
		assertEquals(7104, offline.getInt("itemId"));
		assertEquals(2, offline.length());
		assertEquals(1, offline.getJSONArray("stock").getJSONObject(0).length());
	}

	@Test
	void pagesWithCountsAndContentRange() throws Exception {
		// With two items per page, page 2 holds records 3 to 4 of 4, as the Content-Range value at
		// index 2 shows.
		String[] r = Api.call("GET", "/v1/items?Cat1=T-ITEMS&limit=2&page=2", KEY, null);
		JSONObject body = new JSONObject(r[1]);
		assertEquals("3-4/4", r[2]);
		assertEquals(7102, body.getJSONArray("items").getJSONObject(0).getInt("itemId"));
		assertEquals(2, body.getInt("count"));
		assertEquals(2, body.getInt("current_page"));
		assertEquals(2, body.getInt("total_pages"));
	}

	@Test
	void refusesAnUnknownTokenAndAnswersNoRecords() throws Exception {
		// An unknown key is refused with 403. A category with no items answers code 4410 in the
		// body.
		assertEquals("403", Api.call("GET", "/v1/items", "no-such-key", null)[0]);
		String[] none = Api.call("GET", "/v1/items?Cat1=T-NONE", KEY, null);
		assertTrue(none[1].contains("\"code\":\"4410\""), none[1]);
	}
}
