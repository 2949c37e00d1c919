/*
 * Tests the Oracle backup job against MariaDB using helper commands. It covers scheduling from the
 * ORACLE_BKP_TIME hq property, a successful run in a separate process that writes a zip, a history
 * row and a log, and a failing in-process run. That run records the failure and mails it through a
 * local GreenMail SMTP server. Settings go in through hq_properties and project properties, and
 * each test puts back what it changed in finally.
 */
package com.rennero.raymedi.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipFile;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.quartz.TriggerKey;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.rennero.testsupport.Tool;
import com.rennero.testsupport.WebApp;

class DatabaseBackupTest {

	/** The backup command run with the database type set to Oracle's (against MariaDB). */
	public static class AsOracle {
		/**
		 * databaseType is set before main so the run takes the Oracle path. It runs in its own
		 * process through Tool.run, so this JVM is not affected.
		 */
		public static void main(String[] args) {
			ConnectionUtil.databaseType = 1;
			DatabaseBackup.main(args);
		}
	}

	@BeforeEach
	void start() throws Exception {
		WebApp.url();
	}

	/**
	 * The property is deleted first so it is never duplicated; a null value leaves it removed.
	 */
	private static void setHqProperty(String name, String value) throws Exception {
		try (Connection c = ConnectionUtil.getConnection();
				PreparedStatement del = c.prepareStatement("delete from hq_properties where PROP_NAME=?");
				PreparedStatement ins = c.prepareStatement("insert into hq_properties (PROP_NAME, PROP_VALUE) values (?, ?)")) {
			del.setString(1, name);
			del.executeUpdate();
			if (value != null) {
				ins.setString(1, name);
				ins.setString(2, value);
				ins.executeUpdate();
			}
		}
	}

	private static String entry(ZipFile zip, String name) throws Exception {
		try (java.util.Scanner s = new java.util.Scanner(zip.getInputStream(zip.getEntry(name)), "UTF-8")) {
			// The \A delimiter matches only at the start of input, so next() returns the whole
			// entry.
			return s.useDelimiter("\\A").next();
		}
	}

	private static String lastHistory() throws Exception {
		// Reads the newest history row, the one whose id equals the current sequence value, as
		// 'STATUS BACKUP_STATUS flag'. The flag is 1 if the backup time lies within the last five
		// minutes, for example '1 completed 1'.
		return DatabaseUtil.getString("select concat(STATUS,' ',BACKUP_STATUS,' ',BACKUP_TIME > now() - interval 5 minute) from oracle_backup_history"
				+ " where id=(select seq_val from hq_seq_mast where tab_name='oracle_backup_history')");
	}

	@Test
	void startJobSchedulesTheBackupAtOracleBkpTimeAndRescheduleMovesIt() throws Exception {
		TriggerKey key = new TriggerKey("oraclebackupjobtrigger", "DEFAULT");
		try {
			setHqProperty("ORACLE_BKP_TIME", "23|30");
			DatabaseBackup.startJob();
			PauseAwareCronTrigger t = (PauseAwareCronTrigger) CommonUtil.getScheduler().getTrigger(key);
			// hour|minute 23|30 becomes second 0, minute 30, hour 23, every day.
			assertEquals("0 30 23 * * ?", t.getCronExpression());
			setHqProperty("ORACLE_BKP_TIME", "1|05");
			new DatabaseBackup().reschedule();
			// The minute text is used as given, so 05 stays 05.
			assertEquals("0 05 1 * * ?", ((PauseAwareCronTrigger) CommonUtil.getScheduler().getTrigger(key)).getCronExpression());
		} finally {
			CommonUtil.getScheduler().unscheduleJob(key);
			setHqProperty("ORACLE_BKP_TIME", "23|30");
		}
	}

	@Test
	void backupWritesItsZipHistoryRowAndLog(@TempDir Path dir) throws Exception {
		setHqProperty("ORACLE_BKP_DIR", dir.resolve("bkp").toString());
		try {
			// stubs/bin comes first on PATH, so the commands the backup runs resolve to the
			// scripts there.
			Map<String, String> env = Collections.singletonMap("PATH", new File("stubs/bin").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
			String[] r = Tool.run(dir.toFile(), env, AsOracle.class);
			assertEquals("0", r[0], r[1]);
			assertEquals("1 completed 1", lastHistory());
			// The run creates one subfolder under bkp, and its name is reused in the zip name
			// below.
			File day = dir.resolve("bkp").toFile().listFiles()[0];
			// No folder named after that subfolder is left inside it; only the RMAN zip is checked
			// for.
			assertFalse(new File(day, day.getName()).exists());
			try (ZipFile zip = new ZipFile(new File(day, "RMAN" + day.getName() + ".zip"))) {
				String log = entry(zip, "BackupLog.txt"), details = entry(zip, "Backupdetails.txt");
				assertTrue(log.contains("piece handle=rman_backup/incr_ORCL_") && log.contains("Recovery Manager complete."), log);
				assertTrue(details.contains("Database_Name=oracle") && details.matches("(?s).*BackUp_Date=\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d .*"), details);
			}
			assertEquals(1, dir.resolve("rman_backup").toFile().list().length);
			// The log lies under the working directory and shows the rman connect string with the
			// password masked as ****.
			assertTrue(new String(Files.readAllBytes(dir.resolve("log/backupgen.log.0"))).contains("rman catalog rmandb/****@'localhost'/'ORCL'"));
		} finally {
			setHqProperty("ORACLE_BKP_DIR", null);
		}
	}

	@Test
	void failedBackupMailsItsFailure(@TempDir Path dir) throws Exception {
		GreenMail mail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		mail.start();
		Map<String, String> smtp = new LinkedHashMap<>();
		smtp.put("SMTP_HOST_NAME", "127.0.0.1");
		smtp.put("MAIL_PORT_NO", String.valueOf(mail.getSmtp().getPort()));
		smtp.put("SMTP_AUTH_USER", "");
		smtp.put("SMTP_AUTH_PWD", "");
		smtp.put("SMTP_TLS_STATUS", "false");
		Map<String, String> saved = new LinkedHashMap<>();
		String webDir = SetupConfig.webDir, group = ConnectionUtil.proccesGroupID;
		try {
			for (Map.Entry<String, String> e : smtp.entrySet()) {
				saved.put(e.getKey(), DatabaseUtil.getProjectProperty(e.getKey()));
				DatabaseUtil.setProjectProperty(e.getKey(), e.getValue());
			}
			setHqProperty("ORACLE_BKP_DIR", dir.toString());
			SetupConfig.webDir = dir.toString();
			// Process group 0 and databaseType 1 are static settings of this JVM. databaseType is
			// reset right after execute, and again in finally in case execute throws.
			ConnectionUtil.proccesGroupID = "0";
			ConnectionUtil.databaseType = 1;
			// Runs in this process without the scripts on PATH, and the test expects the backup to
			// fail.
			new DatabaseBackup().execute(null);
			ConnectionUtil.databaseType = 0;

			// Status 2 with 'Failed', written within the last five minutes.
			assertEquals("2 Failed 1", lastHistory());
			assertTrue(mail.waitForIncomingEmail(10000, 1));
			MimeMessage m = mail.getReceivedMessages()[0];
			assertEquals("DataBaseBackup Status-Failed", m.getSubject());
			assertEquals("hq-support@company.example", m.getAllRecipients()[0].toString());
			assertTrue(GreenMailUtil.getBody(m).contains("/bin/bash exited with"), GreenMailUtil.getBody(m));
		} finally {
			ConnectionUtil.databaseType = 0;
			ConnectionUtil.proccesGroupID = group;
			SetupConfig.webDir = webDir;
			setHqProperty("ORACLE_BKP_DIR", null);
			for (Map.Entry<String, String> e : saved.entrySet()) {
				DatabaseUtil.setProjectProperty(e.getKey(), e.getValue());
			}
			// Runs after the project properties are put back, so any mail settings it reads come
			// from the restored values.
			SetupConfig.updateDefaultMailConfig();
			mail.stop();
		}
	}
}
