package com.rennero.raymedi.commonweb.util;

import com.rennero.raymedi.common.util.CommonUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.raymedi.common.util.ReportDesigner;
import com.rennero.raymedi.common.util.ReportExporterUtil;
import com.rennero.raymedi.common.util.SendMailConfig;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.time.LocalDate;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.impl.matchers.GroupMatcher;

/**
 * The work of the scheduled report mails (ScheduledEMailProcess): export, mail, move the schedule on.
 */
public final class ScheduledEMailService {

	private static final Logger logger = Logger.getLogger("ScheduledEMailService.class");

	private ScheduledEMailService() {
	}

	/**
	 * Exports report rid, mails it to mailList with the template body, records it in the history and moves
	 * MRS_NEXT_DATE on by the schedule's period. Nothing is sent after the stop date.
	 */
	public static void sendEMailProcess(SendMailConfig config, Connection con, int rid, char mailType, String mailList, String exportType,
			StringBuffer perform, StringBuffer fromDate, StringBuffer nextDate, StringBuffer fromTime, StringBuffer type, StringBuffer loginId,
			String stopDate, int repeat, StringBuffer body) throws Exception {
		LocalDate today = LocalDate.now();
		if (stopDate != null && LocalDate.parse(stopDate.substring(0, 10)).isBefore(today)) {
			logger.log(Level.INFO, "Report " + rid + ": schedule stopped on " + stopDate);
			return;
		}
		if (exportType == null) {
			exportType = "pdf";
		}
		ReportDesigner designer = new ReportDesigner(String.valueOf(rid), null);
		String fileBase = ReportExporterUtil.getCustomizedFileName(designer);
		ReportExporterUtil.exportReport(designer, exportType);
		boolean sent = SendReportUtil.sendExportedReport(null, config, fileBase, exportType, getHQEMAILProp(con, "FROM_EMAILID"),
				"Scheduled report " + rid, body.toString(), mailList);
		SendReportUtil.deleteProcessedFiles(fileBase);
		if (!sent) {
			logger.log(Level.INFO, "Report " + rid + ": mail not sent");
			return;
		}
		int days = Math.max(1, Integer.parseInt(perform.toString()));
		String t = type.toString();
		LocalDate next = "DAILY".equalsIgnoreCase(t) || "days".equalsIgnoreCase(t) ? today.plusDays(days)
				: "WEEKLY".equalsIgnoreCase(t) ? today.plusWeeks(1)
				: "MONTH".equalsIgnoreCase(t) || "monthly".equalsIgnoreCase(t) ? today.plusMonths(1)
				: "YEARLY".equalsIgnoreCase(t) ? today.plusYears(1) : null;
		if (next != null) {
			try (PreparedStatement ps = con.prepareStatement("update MED_REPORT_SCHEDULE set MRS_NEXT_DATE=? where MRS_REPORT_ID=?")) {
				ps.setDate(1, java.sql.Date.valueOf(next));
				ps.setInt(2, rid);
				ps.executeUpdate();
			}
		}
		SendScheduledEMail.updateSendingHistory(mailList, body.toString(), loginId, rid, 'S');
	}

	/** The project property (e.g. EMAIL_STATUS) on this connection; null when it cannot be read. */
	public static String getHQEMAILProp(Connection con, String name) {
		try {
			return DatabaseUtil.getProjectProperty(con, name);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception", e);
			return null;
		}
	}

	/** Removes the scheduled report mail jobs of the tenant (or data source); "" for those without one. */
	public static void clearEMAILJobDetails(String tenant) throws Exception {
		clearJobs((tenant == null || tenant.length() == 0 ? "" : "#" + tenant + "#") + "EMAIL_");
	}

	/** Removes every scheduled report mail job. */
	public static void clearEMAILJobDetails() throws Exception {
		clearJobs(null);
	}

	private static void clearJobs(String prefix) throws Exception {
		Scheduler scheduler = CommonUtil.getScheduler();
		for (JobKey key : scheduler.getJobKeys(GroupMatcher.jobGroupEquals("DEFAULT"))) {
			String name = key.getName();
			if (name.endsWith("_ScheduleJob") && (prefix == null ? name.contains("EMAIL_") : name.startsWith(prefix))) {
				scheduler.deleteJob(key);
			}
		}
	}
}
