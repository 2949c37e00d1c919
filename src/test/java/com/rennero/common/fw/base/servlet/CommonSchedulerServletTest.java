/*
 * Checks that the scheduler servlet schedules a Quartz job for an active row of
 * auto_trigger_config_hdr only when the row's check passes. It also checks that a scheduled job
 * calls the method named in auto_trigger_config_dtl with that row's parameters. The test inserts
 * five triggers in group TEST, starts the servlet, checks which jobs exist and waits for a call on
 * Probe. At the end it removes both its jobs and its rows.
 */
package com.rennero.common.fw.base.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;


import org.junit.jupiter.api.Test;
import org.quartz.JobKey;
import org.quartz.Scheduler;

import com.rennero.raymedi.common.util.CommonUtil;
import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.testsupport.WebApp;

class CommonSchedulerServletTest {

	/** The configured class of the test trigger: records its calls. */
	public static class Probe {
		/**
		 * A thread-safe list, because the scheduler's worker thread adds to it while the test
		 * thread polls it.
		 */
		static final List<String> calls = new CopyOnWriteArrayList<String>();

		public void hit(String a, String b) {
			calls.add(a + "|" + b);
		}
	}

	@Test
	void schedulesTheTriggersWhoseCheckPassesAndRunsTheirMethods() throws Exception {
		// Called for its effect, with the value unused, before the scheduler is read. The
		// TransactionDir job of group COMM must exist by then.
		WebApp.url();
		Scheduler s = CommonUtil.getScheduler();
		assertTrue(s.checkExists(JobKey.jobKey("TransactionDir", "COMM")));
		// a BeanShell check that fails or is not a Boolean passes, as the first commit has it
		String[][] triggers = { { "Pass", "1", "\"x\".equals(\"x\")", "Y" }, { "NoRow", "2", "select 1 from dual where 1=0", "N" },
				{ "False", "3", "1 > 2", "N" }, { "NotBoolean", "3", "\"text\"", "Y" }, { "Broken", "3", "1 +", "Y" } };
		try (Connection c = ConnectionUtil.getConnection()) {
			for (String[] t : triggers) {
				// The cron expression fires every second, so a scheduled trigger calls Probe soon
				// after start. RETURN_GENERATED_KEYS yields the header's TRIGGER_ID, which the
				// detail row needs.
				try (PreparedStatement ps = c.prepareStatement("insert into auto_trigger_config_hdr (TRIGGER_NAME, TRG_GROUP_NAME,"
						+ " TRIGGER_TYPE, TRG_EXPRESSION, CHK_QRY, CHK_TYPE, STATUS, CPGM_PROCESS_GROUP_ID)"
						+ " values (?, 'TEST', 2, '* * * * * ?', ?, ?, 'ACTIVE', -1)", Statement.RETURN_GENERATED_KEYS)) {
					ps.setString(1, t[0]);
					ps.setString(2, t[2]);
					// Only the row marked "2" (NoRow) gets check type 1, which runs its query;
					// that query finds no row, so no job is scheduled. Every other row gets type 2
					// and a BeanShell check.
					ps.setInt(3, "2".equals(t[1]) ? 1 : 2);
					ps.executeUpdate();
					try (ResultSet k = ps.getGeneratedKeys(); Statement st = c.createStatement()) {
						k.next();
						// The detail row names Probe.hit with PARAM 'a,b'. The call must reach
						// Probe as the two arguments a and b, which Probe records as "a|b".
						st.executeUpdate("insert into auto_trigger_config_dtl (TRIGGER_ID, SNO, CLASS_NAME, METHOD_NAME, PARAM) values ("
								+ k.getInt(1) + ", 1, '" + Probe.class.getName() + "', 'hit', 'a,b')");
					}
				}
			}
		}
		try {
			new CommonSchedulerServlet().init(WebApp.servletConfig("CommonSchedulerServlet"));
			for (String[] t : triggers) {
				// Jobs must exist exactly for the rows marked Y: Pass, NotBoolean and Broken.
				assertEquals("Y".equals(t[3]), s.checkExists(JobKey.jobKey(t[0], "TEST")), t[0]);
			}
			// Polls up to 100 times at 100 ms, about ten seconds in all, until the first call
			// arrives.
			for (int i = 0; i < 100 && Probe.calls.isEmpty(); i++) {
				Thread.sleep(100);
			}
			assertEquals("a|b", Probe.calls.get(0));
		} finally {
			for (String[] t : triggers) {
				s.deleteJob(JobKey.jobKey(t[0], "TEST"));
			}
			try (Connection c = ConnectionUtil.getConnection(); Statement st = c.createStatement()) {
				// Detail rows are deleted first because they are found through their header rows.
				// Deleting the headers first would leave the details behind.
				st.executeUpdate("delete from auto_trigger_config_dtl where TRIGGER_ID in"
						+ " (select TRIGGER_ID from auto_trigger_config_hdr where TRG_GROUP_NAME='TEST')");
				st.executeUpdate("delete from auto_trigger_config_hdr where TRG_GROUP_NAME='TEST'");
			}
		}
	}

}
