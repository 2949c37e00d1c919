/*
 * Exercises CommOutboundUtil.sendOutbound against outbound masters. One outlet's stock rows are
 * written as XML or CSV files, each run is logged and the sent rows are flagged. Two runs keep a
 * single last-trigger row, and a transpose segment fills a map and writes encrypted column
 * metadata. Each test seeds nt_item_stock under a fresh outlet id built from the clock, so rows
 * from earlier runs do not match. transposeMaster builds master 9301 here, while masters 9001 and
 * 9002 must already exist in the database.
 */
package com.rennero.common.fw.io.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.rennero.raymedi.common.util.Base64Util;
import com.rennero.raymedi.common.util.BlowFishUtil;
import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.testsupport.WebApp;

class CommOutboundUtilTest {

	@Test
	void writesTheSeededXmlAndCsvMastersForTheGivenOutletAndLogsTheRuns(@TempDir Path dir) throws Exception {
		WebApp.url();
		String o = "T" + System.currentTimeMillis();
		try (Connection c = ConnectionUtil.getConnection(); Statement st = c.createStatement()) {
			// Two rows belong to the outlet, and one belongs to an id that only starts with it.
			// The name with quotes and angle brackets and the name with a comma test escaping in
			// each format.
			st.executeUpdate("insert into nt_item_stock (OUTLET_ID, ITEM_CODE, ITEM_NAME, STOCK) values ('" + o + "', 'A1',"
					+ " 'Aspirin \"500\" <tab>', 10), ('" + o + "', 'B2', 'Bandage, large', 2.5), ('" + o + "X', 'C3', 'Other', 1)");
			String xml = send(c, "9001", o, dir);
			String csv = send(c, "9002", o, dir);
			// An outlet with no stock rows yields an empty string instead of a file path.
			assertEquals("", send(c, "9001", o + "Y", dir));

			// The file name joins ITEMSTOCK, the outlet, fourteen digits and one more number.
			assertTrue(new File(xml).getName().matches("ITEMSTOCK_" + o + "_\\d{14}_\\d+\\.xml"), xml);
			NodeList items = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(xml)).getElementsByTagName("Item");
			// Only the outlet's two rows are written. The row of the id ending in X is left out,
			// so outlets are matched exactly, not by prefix.
			assertEquals(2, items.getLength());
			Element first = (Element) items.item(0);
			assertEquals("A1", first.getAttribute("code"));
			assertEquals("Aspirin \"500\" <tab>", first.getElementsByTagName("name").item(0).getTextContent());
			// Stock is written with two decimals: 10 becomes 10.00.
			assertEquals("10.00", first.getElementsByTagName("stock").item(0).getTextContent());

			List<String> lines = Files.readAllLines(new File(csv).toPath());
			// In CSV the quotes and angle brackets come out as XML entities, and the name with a
			// comma is wrapped in double quotes. A stock of 2.5 becomes 2.50.
			assertEquals(Arrays.asList("code,name,stock", "A1,Aspirin &quot;500&quot; &lt;tab&gt;,10.00", "B2,\"Bandage, large\",2.50"), lines);

			try (ResultSet rs = st.executeQuery("select l.STATUS, l.RECORD_COUNT, l.FILE_NAME, i.STATUS from erp_outbound_logs l"
					+ " join erp_outbound_log_info i on i.OB_TRAN_ID=l.OB_TRAN_ID where l.FILE_NAME in ('" + xml + "','" + csv + "')")) {
				// Each of the two files must have a log row marked Complete with a record count of
				// 2, joined to an info row marked Completed.
				for (int n = 0; n < 2; n++) {
					assertTrue(rs.next());
					assertEquals("Complete", rs.getString(1));
					assertEquals(2, rs.getInt(2));
					assertEquals("Completed", rs.getString(4));
				}
			}
			// Ordered by id, the outlet sorts before its neighbour with the X suffix. All of the
			// outlet's rows carry SENT_FLAG 1, while the neighbour's untouched row keeps 0.
			try (ResultSet rs = st.executeQuery("select OUTLET_ID, min(SENT_FLAG) from nt_item_stock where OUTLET_ID like '" + o + "%' group by OUTLET_ID order by 1")) {
				rs.next();
				assertEquals(1, rs.getInt(2));
				rs.next();
				assertEquals(0, rs.getInt(2));
			}
		}
	}

	@Test
	void keepsTheLastTriggerOfTheOutletWhenTheOutputIsReturnedAsAString(@TempDir Path dir) throws Exception {
		WebApp.url();
		String o = "R" + System.currentTimeMillis();
		try (Connection c = ConnectionUtil.getConnection(); Statement st = c.createStatement()) {
			st.executeUpdate("insert into nt_item_stock (OUTLET_ID, ITEM_CODE, ITEM_NAME, STOCK) values ('" + o + "', 'A1', 'Aspirin', 10)");
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("DEST_OUTLET_ID", o);
			params.put("FILE_OUT_DIRECTORY", dir.toString());
			// Runs the same outlet twice, first writing a file and then asking for the output as a
			// string. Each run gets a new values map.
			for (String returnString : new String[] { "no", "yes" }) {
				HashMap<String, String> values = new HashMap<String, String>();
				values.put("OUTLET_ID", o);
				params.put("is_return_string", returnString);
				new CommOutboundUtil().sendOutbound(c, null, "9001", values, new HashMap<String, Object>(), params);
			}
			// The string run leaves its output in params under output_in_string.
			assertTrue(params.get("output_in_string").contains("A1"), params.toString());
			try (ResultSet rs = st.executeQuery("select count(*) from erp_last_trg_info where ERP_ID=9001 and OUTLET_ID='" + o + "'")) {
				rs.next();
				// Two runs leave a single erp_last_trg_info row for master 9001 and this outlet,
				// not one row per run.
				assertEquals(1, rs.getInt(1));
			}
		}
	}

	@Test
	void loadsTheTransposedNamesWithTheirValues(@TempDir Path dir) throws Exception {
		String o = transposeMaster();
		HashMap<String, Object> objects = new HashMap<String, Object>();
		try (Connection c = ConnectionUtil.getConnection()) {
			send(c, "9301", o, dir, objects);
		}
		// The transpose segment maps each item code to a map of ITEM_NAME to STOCK: here A1 maps
		// to Aspirin with 10.00.
		assertEquals("{A1={Aspirin=10.00}}", String.valueOf(objects.get("transpose_map_1")));
	}

	@Test
	void namesTheOutputColumnInTheMetadata(@TempDir Path dir) throws Exception {
		String o = transposeMaster();
		String xml;
		try (Connection c = ConnectionUtil.getConnection()) {
			xml = new String(Files.readAllBytes(new File(send(c, "9301", o, dir)).toPath()));
		}
		// With WRITE_METADATA set, the column name is written encrypted with Blowfish and then
		// Base64-encoded, not as plain text.
		String column = Base64Util.byteArrayToBase64(BlowFishUtil.blowfishEncryption("ITEM_CODE", "<blowfish-key>"));
		assertTrue(xml.contains(" COLUMN_NAME=\"" + column + "\""), xml);
	}

	/** Master 9301: a transpose segment (type 4) of the outlet's stock, written with its metadata; returns a new outlet. */
	private static String transposeMaster() throws Exception {
		WebApp.url();
		// nanoTime gives each caller its own outlet, since two tests call this method.
		String o = "P" + System.nanoTime();
		try (Connection c = ConnectionUtil.getConnection(); Statement st = c.createStatement()) {
			// Removes the rows of an earlier run so that the fixed master id 9301 can be inserted
			// again.
			for (String t : new String[] { "erp_outbound_master", "erp_outbound_segment", "erp_outbound_seg_field" }) {
				st.executeUpdate("delete from " + t + " where OUT_MASTER_ID=9301");
			}
			st.executeUpdate("insert into erp_outbound_master (OUT_MASTER_ID, OUT_FILENAME_PATTERN, OUT_TYPE, BASE_TAG, SEND_XML, PROCESS_INBOUND_TYPE, PARAM_MASTER_ID, WRITE_METADATA)"
					+ " values (9301, 'STOCKPROPS', 'xml', 'StockProps', '0', '0', 0, '1')");
			// The doubled quotes store a quoted $OUTLET_ID placeholder in both the segment query
			// and the transpose condition. send supplies OUTLET_ID in its values map.
			st.executeUpdate("insert into erp_outbound_segment (OUT_MASTER_ID, OUT_SEGMENT_ID, PARENT_SEGMENT_ID, SEGMENT_NAME, SQL_QUERY, SEGMENT_TYPE, SEG_MAP_KEY_COL,"
					+ " TRANS_PROP_ID, TRANS_PROP_NAME, TRANS_PROP_VALUE, TRANS_TABLE_MAP, TRANS_MAP_KEY_COL, TRANS_WHERE_CONDITION) values (9301, 1, 0, 'Item',"
					+ " 'select ITEM_CODE from nt_item_stock where OUTLET_ID=''$OUTLET_ID''', '4', 'ITEM_CODE', 'OUTLET_ID', 'ITEM_NAME', 'STOCK', 'nt_item_stock',"
					+ " 'ITEM_CODE', ' and OUTLET_ID=''$OUTLET_ID''')");
			// The single field maps ITEM_CODE to the display name code. The metadata test looks
			// for this column's name.
			st.executeUpdate("insert into erp_outbound_seg_field (OUT_MASTER_ID, OUT_SEGMENT_ID, COLUMN_NO, OUT_GEN_TYPE, DISP_COLUMN_NAME, OUT_COLUMN_NAME, XML_GEN_TYPE, OUT_DATA_TYPE)"
					+ " values (9301, 1, 1, 'FIELD', 'code', 'ITEM_CODE', '1', 'varchar')");
			st.executeUpdate("insert into nt_item_stock (OUTLET_ID, ITEM_CODE, ITEM_NAME, STOCK) values ('" + o + "', 'A1', 'Aspirin', 10)");
		}
		return o;
	}

	private static String send(Connection c, String master, String outlet, Path dir) throws Exception {
		// Passes an empty objects map for callers that never read it.
		return send(c, master, outlet, dir, new HashMap<String, Object>());
	}

	private static String send(Connection c, String master, String outlet, Path dir, HashMap<String, Object> objects) throws Exception {
		HashMap<String, String> values = new HashMap<String, String>();
		values.put("OUTLET_ID", outlet);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("FILE_OUT_DIRECTORY", dir.toString());
		// Returns what sendOutbound returns: the written file's path, or an empty string when the
		// outlet has no rows. Only the output folder is set in params.
		return new CommOutboundUtil().sendOutbound(c, null, master, values, objects, params);
	}
}
