/*
 * Checks that the TransactionDir job writes the Import and Export folders of process group 0 into
 * comm_process_group_mast. This holds both when Quartz runs the job in the web app and when it
 * runs alone in a JVM started from a PATCHES folder. Each test first sets both folder columns to
 * null, so only the run under test can fill them.
 */
package com.rennero.common.fw.base.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.quartz.JobKey;

import com.rennero.raymedi.common.util.CommonUtil;
import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.testsupport.Tool;
import com.rennero.testsupport.WebApp;

class CommDefaultValuePostTest {

	@Test
	void theScheduledRunWritesTheImportAndExportFoldersOfTheProcessGroup() throws Exception {
		WebApp.url();
		try (Connection c = ConnectionUtil.getConnection(); Statement st = c.createStatement()) {
			st.executeUpdate("update comm_process_group_mast set CPGM_INBOUND_DIR=null, CPGM_OUTBOUND_DIR=null where CPGM_PROCESS_GROUP_ID=0");
			CommonUtil.getScheduler().triggerJob(JobKey.jobKey("TransactionDir", "COMM"));
			String dirs = null;
			// concat yields null while either column is still null. The loop therefore waits, up
			// to about ten seconds, until both folders are written.
			for (int i = 0; i < 100 && dirs == null; i++) {
				Thread.sleep(100);
				dirs = DatabaseUtil.getString(c, "select concat(CPGM_INBOUND_DIR, '|', CPGM_OUTBOUND_DIR) from comm_process_group_mast"
						+ " where CPGM_PROCESS_GROUP_ID=0");
			}
			// Both expected folders end in NetTrade, then Transactions, then Import or Export.
			String t = File.separator + "NetTrade" + File.separator + "Transactions" + File.separator;
			assertTrue(dirs != null && dirs.matches(".*" + t + "Import\\|.*" + t + "Export"), dirs);
		}
	}

	/** The job run in a JVM of its own, as in a patch run of process group 0. */
	public static class Run {
		public static void main(String[] args) {
			// Process group 0 is set before the job runs; it is the row that both tests clear and
			// read back.
			ConnectionUtil.proccesGroupID = "0";
			new CommDefaultValuePost().setTransactionDir();
		}
	}

	@Test
	void aRunFromAPatchesFolderWritesTheFoldersBesideIt() throws Exception {
		WebApp.url();
		File patches = new File(Files.createTempDirectory("root").toFile(), "PATCHES");
		patches.mkdir();
		try (Connection c = ConnectionUtil.getConnection(); Statement st = c.createStatement()) {
			st.executeUpdate("update comm_process_group_mast set CPGM_INBOUND_DIR=null, CPGM_OUTBOUND_DIR=null where CPGM_PROCESS_GROUP_ID=0");
			// Tool.run starts Run in a JVM of its own from the PATCHES folder. The folders must
			// then lie under the folder's parent, beside PATCHES.
			Tool.run(patches, Run.class);
			String t = patches.getParent() + File.separator + "NetTrade" + File.separator + "Transactions" + File.separator;
			assertEquals(t + "Import|" + t + "Export", DatabaseUtil.getString(c, "select concat(CPGM_INBOUND_DIR, '|', CPGM_OUTBOUND_DIR)"
					+ " from comm_process_group_mast where CPGM_PROCESS_GROUP_ID=0"));
		}
	}
}
