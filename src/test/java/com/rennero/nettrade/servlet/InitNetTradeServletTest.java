/*
 * Checks the NetTrade start: the settings it loads into static fields, the AFTERPATCH transaction
 * it queues, the Quartz jobs it schedules and a stock sync run. It also checks the licence call,
 * the company data source of a DE edition, and that logs are kept when DELETELOGDAYS is 0. Tests
 * that change settings or rows restore them in finally blocks, because the other tests read the
 * same shared state.
 */
package com.rennero.nettrade.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.quartz.JobKey;
import org.quartz.Scheduler;

import com.rennero.common.fw.comm.communication.FileTransactionUtil;
import com.rennero.common.fw.comm.util.CmnlUtil;
import com.rennero.nettrade.util.BackUpValidator;
import com.rennero.raymedi.common.util.CommonUtil;
import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.raymedi.common.util.WindowsUUIDUtil;
import com.rennero.testsupport.WebApp;

import stubs.StandInServer;

class InitNetTradeServletTest {

	@Test
	void startReadsTheSettingsSendsTheAfterPatchTransactionAndStartsTheSyncs() throws Exception {
		WebApp.url();
		// The loaded settings are read back from static fields and joined with slashes, so one
		// assertion covers a whole group of values.
		assertEquals("0", ConnectionUtil.proccesGroupID);
		assertEquals("7.2.1/15", InitNetTradeServlet.NT_MAIN_VERSION + "/" + InitNetTradeServlet.NT_RADICAL_VERSION);
		assertEquals("5/2024/RPOS7/RPOS7/72", InitNetTradeServlet.chkEdition + "/" + InitNetTradeServlet.dbYear + "/"
				+ BackUpValidator.baseProduct + "/" + BackUpValidator.baseSchema + "/" + BackUpValidator.posTableVersion);
		assertEquals("7071/6566", InitNetTradeServlet.NT_service_port + "/" + InitNetTradeServlet.regPort);
		assertEquals("localhost:7373/7373/120/20/NTLIC-0001", CmnlUtil.PEER_GROUP_SITE + "/" + CmnlUtil.PEER_GROUP_PORT + "/"
				+ CmnlUtil.CONNECT_TIMEOUT + "/" + FileTransactionUtil.maxFileCount + "/" + CmnlUtil.PEER_LIC_NO);
		assertTrue(InitNetTradeServlet.isHQActive);
		Scheduler s = CommonUtil.getScheduler();
		assertTrue(s.checkExists(JobKey.jobKey("InboundImport", "NetTrade")));
		assertTrue(s.checkExists(JobKey.jobKey("DATASYNC", "NetTrade")));
		assertTrue(s.checkExists(JobKey.jobKey("STOCKSYNC", "NetTrade")));

		String export = CmnlUtil.directoryInfo.get("OUTBOUND_DIR");
		try (Connection c = ConnectionUtil.getConnection(); Statement st = c.createStatement()) {
			// The after-patch counter must read 0, and a comm_send_trans row of type AFTERPATCH
			// must point to a file in the outbound folder.
			assertEquals("0", DatabaseUtil.getString(c, "select nc_tran_slno from nt_config where nc_tran_type='AFTERERPPATCH'"));
			try (ResultSet rs = st.executeQuery("select cst_filename, cst_status from comm_send_trans where cst_trans_type='AFTERPATCH'")) {
				assertTrue(rs.next());
				File f = new File(rs.getString(1));
				assertEquals(new File(export), f.getParentFile());
				// The file name starts with AFTERPATCH and the main version, and the file holds a
				// Shop element for shop OUT01. The row's status is P.
				assertTrue(f.getName().startsWith("AFTERPATCH_7.2.1_"), f.getName());
				assertTrue(new String(Files.readAllBytes(f.toPath())).contains("<Shop shop_code =\"OUT01\" nt_ver =\"7.2.1\""));
				assertEquals("P", rs.getString(2));
			}
			// A code built from the clock makes the inserted stock row unique to this run.
			String code = "S" + System.currentTimeMillis();
			st.executeUpdate("insert into nt_item_stock (OUTLET_ID, ITEM_CODE, ITEM_NAME, STOCK) values ('OUT01', '" + code + "', 'Syrup', 4)");
			s.triggerJob(JobKey.jobKey("STOCKSYNC", "NetTrade"));
			boolean sent = false;
			// Lists the files again on each poll, for up to about ten seconds, until a stock CSV
			// of OUT01 holds the row with its stock written as 4.00.
			for (int i = 0; i < 100 && !sent; i++) {
				Thread.sleep(100);
				for (File f : new File(export).listFiles((d, n) -> n.startsWith("ITEMSTOCK_OUT01_") && n.endsWith(".csv"))) {
					sent |= new String(Files.readAllBytes(f.toPath())).contains(code + ",Syrup,4.00");
				}
			}
			assertTrue(sent);
		}
	}

	@Test
	void theLicenceCheckAsksTheLicenceServerAndStaysInForce() throws Exception {
		StandInServer sam = new StandInServer(0);
		try {
			sam.give("/license_module/check_uuid", "VALID");
			sam.give("/license_module/check_uuid?licno=NTLIC-0001&uuid=4C4C4544-0001", "VALID");
			assertFalse(new WindowsUUIDUtil().checkUUID("4C4C4544-0001", "4C4C4544-0001", "http://localhost:" + sam.getPort(), "NTLIC-0001"));
			assertEquals(1, sam.getRecorded().size());
		} finally {
			// Stops the server even when an assertion fails, which frees its port.
			sam.stop();
		}
	}

	@Test
	void aDEStartPostsEachCompanysDataSourceThatConnectsToItsDatabase() throws Exception {
		WebApp.url();
		try (Connection c = ConnectionUtil.getConnection(); Statement st = c.createStatement()) {
			// Sets up company C01 with a database of its own and edition 1. Under these settings
			// updateDynamicProperties must report the DE base product.
			st.executeUpdate("create database if not exists C01_2024");
			st.executeUpdate("create database if not exists raymedi");
			st.executeUpdate("create or replace table raymedi.companymast (cmpcode varchar(10))");
			st.executeUpdate("insert into raymedi.companymast values ('C01')");
			st.executeUpdate("update shop_mast set edition='1'");
			try {
				InitNetTradeServlet.updateDynamicProperties();
				assertEquals("DE", BackUpValidator.baseProduct);
				// The company's data source must connect to the database created for it.
				try (Connection company = ConnectionUtil.getConnection("jdbc/C01_2024")) {
					assertTrue("C01_2024".equalsIgnoreCase(DatabaseUtil.getString(company, "select database()")));
				}
			} finally {
				// Restores edition 5, removes the company and reloads the properties, so later
				// tests see the settings the first test asserts.
				st.executeUpdate("update shop_mast set edition='5'");
				st.executeUpdate("drop table raymedi.companymast");
				st.executeUpdate("drop database C01_2024");
				InitNetTradeServlet.updateDynamicProperties();
			}
		}
	}

	@Test
	void aStartWithoutDeleteLogDaysKeepsTheLogs() throws Exception {
		WebApp.url();
		File log = new File(InitNetTradeServlet.ntHome + "logs" + File.separator + "Archive", "server.log");
		log.getParentFile().mkdirs();
		Files.write(log.toPath(), "live".getBytes());
		// Dated a minute back so that the log is older than the start.
		log.setLastModified(System.currentTimeMillis() - 60000);
		try (Connection c = ConnectionUtil.getConnection(); Statement st = c.createStatement()) {
			// A DELETELOGDAYS of 0 must leave the log in place after the start.
			st.executeUpdate("update nt_config set nc_tran_slno=0 where nc_tran_type='DELETELOGDAYS'");
			try {
				new InitNetTradeServlet().init(WebApp.servletConfig("InitNetTradeServlet"));
				// Waits a second for whatever the start runs in the background before the file is
				// checked.
				Thread.sleep(1000);
				assertTrue(log.exists());
			} finally {
				st.executeUpdate("update nt_config set nc_tran_slno=30 where nc_tran_type='DELETELOGDAYS'");
				// Deletes the file before its folders, because a folder is only removed once it is
				// empty.
				log.delete();
				log.getParentFile().delete();
				log.getParentFile().getParentFile().delete();
			}
		}
	}
}
