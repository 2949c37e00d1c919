package com.rennero.nettrade.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;

import com.rennero.nettrade.servlet.NetTradeConfiguration;
import com.rennero.raymedi.common.util.CommonSchedulerUtil;
import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;

/**
 * The installation facts the NetTrade data sync rests on, and the sync itself: a cron (nt_config row DATASYNC,
 * STOCKSYNC: outbound master in nc_tran_slno, cron expression in nc_tran_entry) that sends its outbound master
 * to the HQ, scheduled only when an HQ is registered and the outlet is licensed.
 */
public class BackUpValidator implements Job {

	private static final Logger logger = Logger.getLogger("BackUpValidator.class");

	public static String baseProduct = null, baseSchema = null, financialyear = null, posTableVersion = null;

	public static boolean hqExists = false;

	/** The outlet's NetTrade licence (shop_mast.nt_lic). */
	public static String outletLicense = null;

	public boolean isHeadQuartersExists(Connection con) throws Exception {
		hqExists = DatabaseUtil.isRecordExists(con, "select code from ftp_settings where ptype in ('H','SC') and reg_status='R'");
		return hqExists;
	}

	public void setPOSTableVersion(Connection con) throws Exception {
		posTableVersion = DatabaseUtil.getString(con, "select nc_tran_entry from nt_config where nc_tran_type='POSTABLEVERSION'");
	}

	public void setTranYear(Connection con) throws Exception {
		financialyear = DatabaseUtil.getString(con, "select sw_ver from shop_mast");
	}

	public void setOutletLicense(Connection con) throws Exception {
		outletLicense = DatabaseUtil.getString(con, "select nt_lic from shop_mast");
	}

	/** True while a product patch is in progress (the base schema's VU_CONNECTPLUS_SPACK_STATE has a row). */
	public boolean isBunProcessCheck(Connection con) throws Exception {
		boolean inProgress = DatabaseUtil.isRecordExists(con, "select 1 from " + baseSchema + ".VU_CONNECTPLUS_SPACK_STATE");
		logger.log(Level.INFO, "Product patch in progress : " + inProgress);
		return inProgress;
	}

	public void cronInit() throws Exception {
		scheduleSync("DATASYNC");
	}

	static void scheduleSync(String type) throws Exception {
		if (!hqExists || outletLicense == null || outletLicense.isEmpty()) {
			logger.log(Level.INFO, type + " not scheduled: no registered HQ or no outlet licence");
			return;
		}
		try (Connection con = ConnectionUtil.getConnection();
				PreparedStatement ps = con.prepareStatement("select nc_tran_slno, nc_tran_entry from nt_config where nc_tran_type=?")) {
			ps.setString(1, type);
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next() || CommonSchedulerUtil.isJobExists(type, "NetTrade")) {
					return;
				}
				JobDetail job = CommonSchedulerUtil.createJobDetail(type, "NetTrade", BackUpValidator.class);
				job.getJobDataMap().put("spec", rs.getString(1));
				CommonSchedulerUtil.scheduleJob(job, CommonSchedulerUtil.createCronTrigger(type, "NetTrade", rs.getString(2)));
				logger.log(Level.INFO, type + " scheduled: outbound " + rs.getString(1) + " at " + rs.getString(2));
			}
		}
	}

	/** A sync run: sends its outbound master, unless a product patch is in progress. */
	public void execute(JobExecutionContext ctx) {
		try (Connection con = ConnectionUtil.getConnection()) {
			if (!isBunProcessCheck(con)) {
				new NetTradeConfiguration().sendOutboundTransaction(null, ctx.getMergedJobDataMap().getString("spec"));
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
	}
}
