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

import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.testsupport.WebApp;

class CommOutboundUtilTest {

	@Test
	void writesTheSeededXmlAndCsvMastersForTheGivenOutletAndLogsTheRuns(@TempDir Path dir) throws Exception {
		WebApp.url();
		String o = "T" + System.currentTimeMillis();
		try (Connection c = ConnectionUtil.getConnection(); Statement st = c.createStatement()) {
			st.executeUpdate("insert into nt_item_stock (OUTLET_ID, ITEM_CODE, ITEM_NAME, STOCK) values ('" + o + "', 'A1',"
					+ " 'Aspirin \"500\" <tab>', 10), ('" + o + "', 'B2', 'Bandage, large', 2.5), ('" + o + "X', 'C3', 'Other', 1)");
			String xml = send(c, "9001", o, dir);
			String csv = send(c, "9002", o, dir);
			assertEquals("", send(c, "9001", o + "Y", dir));

			assertTrue(new File(xml).getName().matches("ITEMSTOCK_" + o + "_\\d{14}_\\d+\\.xml"), xml);
			NodeList items = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(xml)).getElementsByTagName("Item");
			assertEquals(2, items.getLength());
			Element first = (Element) items.item(0);
			assertEquals("A1", first.getAttribute("code"));
			assertEquals("Aspirin \"500\" <tab>", first.getElementsByTagName("name").item(0).getTextContent());
			assertEquals("10.00", first.getElementsByTagName("stock").item(0).getTextContent());

			List<String> lines = Files.readAllLines(new File(csv).toPath());
			assertEquals(Arrays.asList("code,name,stock", "A1,Aspirin &quot;500&quot; &lt;tab&gt;,10.00", "B2,\"Bandage, large\",2.50"), lines);

			try (ResultSet rs = st.executeQuery("select l.STATUS, l.RECORD_COUNT, l.FILE_NAME, i.STATUS from erp_outbound_logs l"
					+ " join erp_outbound_log_info i on i.OB_TRAN_ID=l.OB_TRAN_ID where l.FILE_NAME in ('" + xml + "','" + csv + "')")) {
				for (int n = 0; n < 2; n++) {
					assertTrue(rs.next());
					assertEquals("Complete", rs.getString(1));
					assertEquals(2, rs.getInt(2));
					assertEquals("Completed", rs.getString(4));
				}
			}
			try (ResultSet rs = st.executeQuery("select OUTLET_ID, min(SENT_FLAG) from nt_item_stock where OUTLET_ID like '" + o + "%' group by OUTLET_ID order by 1")) {
				rs.next();
				assertEquals(1, rs.getInt(2));
				rs.next();
				assertEquals(0, rs.getInt(2));
			}
		}
	}

	private static String send(Connection c, String master, String outlet, Path dir) throws Exception {
		HashMap<String, String> values = new HashMap<String, String>();
		values.put("OUTLET_ID", outlet);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("FILE_OUT_DIRECTORY", dir.toString());
		return new CommOutboundUtil().sendOutbound(c, null, master, values, new HashMap<String, Object>(), params);
	}
}
