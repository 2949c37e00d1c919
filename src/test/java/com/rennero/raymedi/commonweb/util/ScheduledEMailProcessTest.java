/*
 * Tests ScheduledEMailProcess, which turns rows of MED_REPORT_SCHEDULE into Quartz jobs that mail
 * an exported report on a cron schedule. settings stores the mail configuration with an
 * EMAIL_STATUS, and schedule inserts a row for a report id, repeat type, "minute hour" time,
 * perform value and next date. startJob() with no arguments schedules from the database,
 * startJob(con, id, dataSource) schedules one row, and stopJob removes a job; job and trigger
 * names are built from the data source and report id. Jobs are fired at once with triggerJob, the
 * mail is read from GreenMail, and each test deletes its rows in finally.
 */
package com.rennero.raymedi.commonweb.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.time.LocalDate;
import java.time.LocalDateTime;

import javax.mail.BodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.quartz.CronTrigger;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.TriggerKey;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.rennero.raymedi.common.util.CommonUtil;
import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.raymedi.common.util.SendMailConfig;
import com.rennero.testsupport.WebApp;

class ScheduledEMailProcessTest {

	static GreenMail smtp;

	@BeforeAll
	static void start() throws Exception {
		smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		smtp.start();
		// Set once for all tests; every settings call stores this same user and password.
		smtp.setUser("mailer@shop.test", "mailer", "pw-s");
		WebApp.url();
	}

	@AfterAll
	static void stop() {
		smtp.stop();
	}

	/** The mail settings as the settings screen stores them: a sign-in over plain SMTP. */
	static void settings(String emailStatus) throws Exception {
		DatabaseUtil.setProjectProperty("SMTP_HOST_NAME", "127.0.0.1");
		DatabaseUtil.setProjectProperty("MAIL_PORT_NO", String.valueOf(smtp.getSmtp().getPort()));
		DatabaseUtil.setProjectProperty("SMTP_AUTH_USER", "mailer");
		DatabaseUtil.setProjectProperty("SMTP_AUTH_PWD", SendMailConfig.getEncryptedPwd("pw-s"));
		DatabaseUtil.setProjectProperty("FROM_EMAILID", "reports@shop.test");
		DatabaseUtil.setProjectProperty("SMTP_TLS_STATUS", "FALSE");
		DatabaseUtil.setProjectProperty("EMAIL_STATUS", emailStatus);
	}

	static void schedule(Connection con, int rid, String type, String fromTime, int perform, LocalDate next) throws Exception {
		try (PreparedStatement ps = con.prepareStatement("insert into MED_REPORT_SCHEDULE (MRS_REPORT_ID, MRS_MAIL_TYPE, MRS_MAIL_LIST, "
				+ "MRS_EXPORT_TYPE, MRS_PERFORM, MRS_FROM_DATE, MRS_NEXT_DATE, MRS_FROM_TIME, MRS_TYPE, MRS_LOGIN_ID, MRS_TEMPLATE_ID) "
				+ "values (?, 'E', 'sched@shop.test', 'csv', ?, ?, ?, ?, ?, 'planner', ?)")) {
			ps.setInt(1, rid);
			ps.setInt(2, perform);
			ps.setDate(3, java.sql.Date.valueOf(LocalDate.now()));
			ps.setDate(4, java.sql.Date.valueOf(next));
			// Time as "minute hour", so "30 8" is 8:30 and "0 9" is 9:00.
			ps.setString(5, fromTime);
			ps.setString(6, type);
			ps.setInt(7, rid);
			ps.executeUpdate();
		}
	}

	static String job(int rid) {
		// The data source sits between # signs, followed by EMAIL_, the report id and
		// _ScheduleJob; triggers end in _ScheduleTrigger, both in group DEFAULT.
		return "#jdbc/mydb#EMAIL_" + rid + "_ScheduleJob";
	}

	@Test
	void dueRowIsScheduledFiresMailsAndMovesOn() throws Exception {
		settings("ACTIVE");
		int rid = 5000 + (int) (System.nanoTime() % 1000);
		// One minute ahead, so the trigger's next fire time must fall within about 61 seconds.
		LocalDateTime at = LocalDateTime.now().plusMinutes(1);
		Scheduler scheduler = CommonUtil.getScheduler();
		try (Connection con = ConnectionUtil.getConnection()) {
			DatabaseUtil.executeQuery(con, "insert into sr_schedule_templete values (" + rid + ", 'Daily figures attached')");
			// DAILY with perform 1 and a next date of today.
			schedule(con, rid, "DAILY", at.getMinute() + " " + at.getHour(), 1, LocalDate.now());

			new ScheduledEMailProcess().startJob();
			long due = scheduler.getTrigger(TriggerKey.triggerKey("#jdbc/mydb#EMAIL_" + rid + "_ScheduleTrigger", "DEFAULT")).getNextFireTime().getTime();
			assertTrue(due - System.currentTimeMillis() <= 61000);

			// Fires the job now instead of waiting for the scheduled minute.
			scheduler.triggerJob(JobKey.jobKey(job(rid), "DEFAULT"));
			assertTrue(smtp.waitForIncomingEmail(10000, 1));
			MimeMessage m = smtp.getReceivedMessagesForDomain("sched@shop.test")[0];
			MimeMultipart parts = (MimeMultipart) m.getContent();
			// Part 0 carries the template's text and part 1 the report file named report_<id>.csv.
			assertTrue(GreenMailUtil.getBody(parts.getBodyPart(0)).contains("Daily figures attached"));
			BodyPart file = parts.getBodyPart(1);
			assertEquals("report_" + rid + ".csv", file.getFileName());
			String next = null;
			// The next date changes after the mail goes out, so it is polled up to 50 times at 100
			// ms, about five seconds, until it reads tomorrow.
			for (int i = 0; i < 50 && !LocalDate.now().plusDays(1).toString().equals(next); i++, Thread.sleep(100)) {
				next = DatabaseUtil.getString(con, "select MRS_NEXT_DATE from MED_REPORT_SCHEDULE where MRS_REPORT_ID=" + rid);
			}
			assertEquals(LocalDate.now().plusDays(1).toString(), next);
			// Scheduled sends are recorded with mode S under the row's login, planner.
			assertEquals("S", DatabaseUtil.getString(con, "select SRH_MODE from SEND_REPORT_HISTORY where SRH_REPORT_ID=" + rid
					+ " and SRH_LOGIN_ID='planner'"));

			// stopJob takes the id as text and the data source without the # signs.
			ScheduledEMailProcess.stopJob(String.valueOf(rid), "jdbc/mydb");
			assertFalse(scheduler.checkExists(JobKey.jobKey(job(rid), "DEFAULT")));
		} finally {
			try (Connection con = ConnectionUtil.getConnection()) {
				DatabaseUtil.executeQuery(con, "delete from MED_REPORT_SCHEDULE where MRS_REPORT_ID=" + rid);
			}
		}
	}

	@Test
	void dataSourceWithUnderscoreStillMailsItsReport() throws Exception {
		settings("ACTIVE");
		int rid = 7000 + (int) (System.nanoTime() % 1000);
		// The underscore in the data source name still yields the same job name pattern.
		String job = "#jdbc/shop_1#EMAIL_" + rid + "_ScheduleJob";
		Scheduler scheduler = CommonUtil.getScheduler();
		// Mailboxes are emptied before and after, so message [0] for the domain is this test's
		// mail.
		smtp.purgeEmailFromAllMailboxes();
		try (Connection con = ConnectionUtil.getConnection()) {
			schedule(con, rid, "WEEKLY", "30 8", 2, LocalDate.now());
			ScheduledEMailProcess.startJob(con, rid, "jdbc/shop_1");
			scheduler.triggerJob(JobKey.jobKey(job, "DEFAULT"));
			assertTrue(smtp.waitForIncomingEmail(10000, 1));
			assertEquals("report_" + rid + ".csv", ((MimeMultipart) smtp.getReceivedMessagesForDomain("sched@shop.test")[0].getContent())
					.getBodyPart(1).getFileName());
		} finally {
			// The job is deleted directly since this test started it for one row by hand.
			scheduler.deleteJob(JobKey.jobKey(job, "DEFAULT"));
			smtp.purgeEmailFromAllMailboxes();
			try (Connection con = ConnectionUtil.getConnection()) {
				DatabaseUtil.executeQuery(con, "delete from MED_REPORT_SCHEDULE where MRS_REPORT_ID=" + rid);
			}
		}
	}

	@Test
	void everyRowIsScheduledPastAnExistingJobAndInactiveClearsThem() throws Exception {
		settings("ACTIVE");
		int rid = 6000 + (int) (System.nanoTime() % 1000);
		Scheduler scheduler = CommonUtil.getScheduler();
		try (Connection con = ConnectionUtil.getConnection()) {
			// A YEARLY row with perform 15 and a next date far ahead, plus a WEEKLY row under the
			// next id.
			schedule(con, rid, "YEARLY", "0 9", 15, LocalDate.of(2030, 3, 15));
			schedule(con, rid + 1, "WEEKLY", "30 8", 2, LocalDate.now());

			// a rescheduled yearly report keeps its month
			ScheduledEMailProcess.startJob(con, rid, "jdbc/mydb");
			CronTrigger yearly = (CronTrigger) scheduler.getTrigger(TriggerKey.triggerKey("#jdbc/mydb#EMAIL_" + rid + "_ScheduleTrigger", "DEFAULT"));
			// "0 9" gives second 0, minute 0, hour 9, and the day 15 and month 3 agree with the
			// row's next date; whitespace is collapsed before comparing.
			assertEquals("0 0 9 15 3 ? *", yearly.getCronExpression().replaceAll("\\s+", " "));

			// The full run must still schedule the second row although the first already has a
			// job.
			new ScheduledEMailProcess().startJob();
			assertTrue(scheduler.checkExists(JobKey.jobKey(job(rid + 1), "DEFAULT")));

			settings("INACTIVE");
			// With EMAIL_STATUS INACTIVE the full run removes the jobs of both rows instead of
			// scheduling them.
			new ScheduledEMailProcess().startJob();
			assertFalse(scheduler.checkExists(JobKey.jobKey(job(rid), "DEFAULT")));
			assertFalse(scheduler.checkExists(JobKey.jobKey(job(rid + 1), "DEFAULT")));
		} finally {
			try (Connection con = ConnectionUtil.getConnection()) {
				DatabaseUtil.executeQuery(con, "delete from MED_REPORT_SCHEDULE where MRS_REPORT_ID in (" + rid + "," + (rid + 1) + ")");
			}
		}
	}
}
