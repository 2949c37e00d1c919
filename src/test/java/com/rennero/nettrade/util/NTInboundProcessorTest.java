/*
 * Runs the inbound importer end to end against the database. It writes an XML, a CSV and a
 * truncated XML item-master file into a temporary folder and registers each one as a pending 'P'
 * row in comm_recv_trans. It then calls NTInboundProcessor.importFiles until none of those rows is
 * pending. Finally it checks each row's status and remark, where each file ended up, and what
 * nt_item_master holds.
 */
package com.rennero.nettrade.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.rennero.raymedi.common.nettrade.NetTradeUtil;
import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.testsupport.WebApp;

class NTInboundProcessorTest {

	@Test
	void importsThePendingXmlAndCsvFilesAndMarksABrokenOneFailed(@TempDir Path dir) throws Exception {
		WebApp.url();
		// The millisecond stamp goes into every file name and item code, so the LIKE filters below
		// see only this run's rows.
		String u = String.valueOf(System.currentTimeMillis());
		Path xml = Files.write(dir.resolve("ITEMMAST_" + u + ".xml"), ("<ItemMaster MASTER_ID=\"9101\">\n<Item ITEM_CODE =\"X" + u
				+ "\">\n <ITEM_NAME>Gauze &amp; tape</ITEM_NAME>\n <MRP>12.50</MRP>\n</Item>\n</ItemMaster>").getBytes());
		Path csv = Files.write(dir.resolve("ITEMMAST_" + u + ".csv"), ("ITEM_CODE,ITEM_NAME,MRP\nC" + u + ",Cotton &amp; wool,3.20\nD"
				+ u + ",\"Drops, eye\",\n").getBytes());
		// The Item element is never closed, so the parser rejects this file; its remark is checked
		// below.
		Path bad = Files.write(dir.resolve("ITEMMAST_" + u + "_bad.xml"), ("<ItemMaster><Item ITEM_CODE=\"B" + u + "\">").getBytes());
		try (Connection c = ConnectionUtil.getConnection(); Statement st = c.createStatement()) {
			try (PreparedStatement ps = c.prepareStatement("insert into comm_recv_trans (crt_filename, crt_contact_id, crt_company_code,"
					+ " crt_f_name, crt_status, cpgm_process_group_id) values (?, 'HQ01', 1, ?, 'P', 0)")) {
				for (Path p : new Path[] { xml, csv, bad }) {
					ps.setString(1, p.toString());
					ps.setString(2, p.getFileName().toString());
					ps.executeUpdate();
				}
			}
			String pending = "select count(*) from comm_recv_trans where crt_f_name like 'ITEMMAST_" + u + "%' and crt_status='P'";
			// The loop makes at most 100 passes 100 ms apart, about ten seconds in all. The count
			// comes back as a string, so "0" ends the wait.
			for (int i = 0; i < 100 && !"0".equals(DatabaseUtil.getString(c, pending)); i++) {
				new NTInboundProcessor().importFiles();
				Thread.sleep(100);
			}
			try (ResultSet rs = st.executeQuery("select crt_f_name, crt_status, crt_remark from comm_recv_trans where crt_f_name like 'ITEMMAST_"
					+ u + "%' order by crt_recv_id")) {
				for (Path p : new Path[] { xml, csv }) {
					assertTrue(rs.next());
					assertEquals("C", rs.getString(2), rs.getString(3));
					assertFalse(Files.exists(p));
					// Each imported file is moved out of the temporary folder into Archive/OUT01
					// under the import directory.
					assertTrue(new File(NetTradeUtil.getImpFileName(), "Archive/OUT01/" + p.getFileName()).isFile());
				}
				assertTrue(rs.next());
				assertEquals("F", rs.getString(2));
				assertTrue(rs.getString(3).contains("must start and end within the same entity"), rs.getString(3));
				assertTrue(Files.exists(bad));
			}
			// '_' matches exactly one character, the X, C, D or B prefix, so only this run's codes
			// match.
			try (ResultSet rs = st.executeQuery("select ITEM_CODE, ITEM_NAME, MRP from nt_item_master where ITEM_CODE like '_" + u + "' order by 1")) {
				String rows = "";
				while (rs.next()) {
					rows += rs.getString(1).charAt(0) + ":" + rs.getString(2) + ":" + rs.getString(3) + ";";
				}
				// '&amp;' comes out as '&' from both the XML and the CSV. The quoted CSV field
				// keeps its comma, and the empty MRP is stored as null. The broken file adds no
				// row.
				assertEquals("C:Cotton & wool:3.20;D:Drops, eye:null;X:Gauze & tape:12.50;", rows);
			}
		}
	}
}
