/*
 * Schedules and runs e-mail report jobs on Quartz from the MED_REPORT_SCHEDULE table. startJob and
 * startJobCreate open a connection per tenant or data source, check that EMAIL_STATUS is Active,
 * turn each schedule row into a cron expression and register a job named
 * "[#name#]EMAIL_<rid>_ScheduleJob" whose job class is this one. When a trigger fires, Quartz
 * calls execute, which parses that name back into the connection target and report id, loads the
 * row, mail template and SMTP properties, and passes them to
 * ScheduledEMailService.sendEMailProcess. The job name is the only state carried from scheduling
 * to execution, so both ends must build and parse it the same way. stopJob and stopJobCreate
 * remove jobs through ScheduledEMailService, and the static stopJob unschedules one report's
 * trigger by the same naming.
 */
package com.rennero.raymedi.commonweb.util;

import com.rennero.raymedi.common.api.SMSJobsInterface;
import com.rennero.raymedi.common.util.CommonReportUtil;
import com.rennero.raymedi.common.util.CommonSchedulerUtil;
import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.raymedi.common.util.MultiTenantUtil;
import com.rennero.raymedi.common.util.SendMailConfig;
import com.rennero.raymedi.common.util.SetupConfig;
import com.rennero.raymedi.common.util.TenantInfo;

import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.quartz.CronTrigger;
import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.SchedulerException;

/**
 * The Class represent Email scheduler and job.
 * 
 */
public class ScheduledEMailProcess implements SMSJobsInterface, Job {
	/* Log object for debug message */
	private static final Logger logger = Logger.getLogger("ScheduledEMailProcess.class");
	
	/** The lock. */
	private static final Object lock = new Object();
	
	/*
	 * (non-Javadoc)
	 * @see org.quartz.Job#execute(org.quartz.JobExecutionContext)
	 */
	public void execute(JobExecutionContext context) throws JobExecutionException {
		// con and rs are declared outside the try so the finally block can close whatever was
		// opened before a failure.
		Connection con = null;
		ResultSet rs = null;
		try {
			JobDetail jd = context.getJobDetail();
			int rid = 0;
			String jobName = jd.getKey().getName();
			// The job name is "[#tenant#]EMAIL_<rid>_ScheduleJob", so the report id lies between
			// the first underscore after the tenant part and the last underscore. For
			// "#jdbc/shop_1#EMAIL_42_ScheduleJob" this gives 42.
			rid = Integer.parseInt(jobName.substring(jobName.indexOf('_', jobName.lastIndexOf('#') + 1) + 1, jobName.lastIndexOf('_')));
			
			// These buffers carry the row's text columns to sendEMailProcess; the numbers are
			// starting capacities, not limits. StringBuffer.append of a null String writes "null",
			// so a NULL column arrives as that text, and with no row they stay empty.
			StringBuffer sbPerform = new StringBuffer(5);
			StringBuffer sbFromDate = new StringBuffer(25);
			StringBuffer sbNextDate = new StringBuffer(25);
			StringBuffer sbFromTime = new StringBuffer(10);
			StringBuffer sbType = new StringBuffer(10);
			StringBuffer sbLoginId = new StringBuffer(10);
			// -1 stands for no repeat, matching the IFNULL default in the query below.
			int repeatType = -1;
			
			// The connection target follows how startJob built the name: a multi-tenant build
			// passes the text between the first and last '#' to getMultiTenantConnection, the web
			// reporter treats that text as a data source name, and otherwise the default
			// connection is used with no prefix.
			if(SetupConfig.IS_MULTI_TENANT_ENABLED) {
				String tenant = jobName.substring(jobName.indexOf('#') + 1, jobName.lastIndexOf('#'));
				logger.log(Level.INFO, "tenant: " + tenant);
				con = ConnectionUtil.getMultiTenantConnection(tenant);
			} else if(CommonReportUtil.isWebReporter){
				String dsName = jobName.substring(jobName.indexOf('#') + 1, jobName.lastIndexOf('#'));
				logger.log(Level.INFO, " TRIGGERED FOR WEB REPORTER - DSNAME  : " + dsName);	
				con = ConnectionUtil.getConnection(dsName);
			}else {
				con = ConnectionUtil.getConnection();
			}
			logger.log(Level.INFO, "\t\t######################################\t\t");
			logger.log(Level.INFO, " \t\tReport id: " + rid + " is being executed.");
			logger.log(Level.INFO, "\t\t######################################\t\t");

			/*query string to get existing records from MED_REPORT_SCHEDULE table*/
			String strqry = "select MRS_MAIL_TYPE,MRS_MAIL_LIST,MRS_EXPORT_TYPE,MRS_PERFORM,MRS_FROM_DATE,MRS_NEXT_DATE,MRS_FROM_TIME,MRS_TYPE,MRS_LOGIN_ID,MRS_STOP_DATE,IFNULL(MRS_REPEAT,-1) MRS_REPEAT,MRS_TEMPLATE_ID from MED_REPORT_SCHEDULE where MRS_REPORT_ID=" + rid;
			
			//get the schedule record from DB
			rs = DatabaseUtil.getResultSet(con, strqry);
			
			//new char object to hold MRS_MAIL_TYPE from resultset
			char mailType[] = null;
			
			//new string object to hold MRS_MAIL_LIST from resultset
			String mailList = null;
			
			//new string object to hold MRS_EXPORT_TYPE from resultset
			String type = null;
			
			//new string object to hold MRS_STOP_DATE from resultset
			String stopDate = null;
			
			//new string object to hold MRS_TEMPLATE_ID from resultset
			String repTempId=null;
			
			// Only the first matching row is read. mailType is filled only here and its first
			// character is passed to the send call, so a report id with no row never reaches
			// sendEMailProcess.
			if (rs.next()) {
				//sets value from resultset to mailType object
				mailType = rs.getString("MRS_MAIL_TYPE").toCharArray();
				
				//sets value from resultset to mailList object
				mailList = rs.getString("MRS_MAIL_LIST");
				
				//sets value from resultset to type object
				type = rs.getString("MRS_EXPORT_TYPE");
				
				//set MRS_PERFORM resultset to sbPerform buffer.
				sbPerform.append(rs.getString("MRS_PERFORM"));
				sbFromDate.append(rs.getString("MRS_FROM_DATE"));
				sbNextDate.append(rs.getString("MRS_NEXT_DATE"));
				sbFromTime.append(rs.getString("MRS_FROM_TIME"));
				sbType.append(rs.getString("MRS_TYPE"));
				sbLoginId.append(rs.getString("MRS_LOGIN_ID"));
				stopDate = rs.getString("MRS_STOP_DATE");
				repeatType = rs.getInt("MRS_REPEAT");
				repTempId = rs.getString("MRS_TEMPLATE_ID");
			}

			// An xls request is turned into xlsx; the comparison ignores case and a null type
			// stays null.
			if (("xls").equalsIgnoreCase(type)) {
				type = "xlsx";
				logger.log(Level.INFO, "changed the type from xls to xlsx");
			}
			
			//close resultset 
			rs.close();
			rs = null;

			//default mail settings
			String host = "";
			String auth = "";
			String pass = "";
			String smtpPort = "25";
			StringBuffer mailBodyText = new StringBuffer();
			boolean smtpUserSet = false;
			boolean tls = true;

			mailBodyText.setLength(0);
			/* Gets email template */
			 rs = DatabaseUtil.getResultSet(con, "select SST_MESSAGE from sr_schedule_templete where SST_MESSAGE is not null and SST_SCHEDULE_ID="+repTempId);
			 if(rs.next()){
					mailBodyText.append(rs.getString(1));
				}
			 
			String defaultdb_prefix = "";
			// For the web reporter on the DE base product, the prefix qualifies PROJECT_PROPERTIES
			// with a fixed database name, so SMTP settings come from there instead of from the
			// data source's own database.
			if (CommonReportUtil.isWebReporter) { 
				
				if("DE".equalsIgnoreCase(ConnectionUtil.getDBConfigProperty("BaseProduct"))){
					defaultdb_prefix = "raymedi..";
				}
			}
			
		  /* Gets project email settings */
			rs = DatabaseUtil.getResultSet(con, "select PROP_NAME,PROP_VALUE from "+defaultdb_prefix+"PROJECT_PROPERTIES where PROP_NAME in('SMTP_HOST_NAME','SMTP_AUTH_USER','SMTP_AUTH_PWD','MAIL_PORT_NO','SMTP_TLS_STATUS')");
			//iterate the resultset till end.
			if (rs.next()) {
				// The IN filter limits rows to the five names handled here; if a name appears
				// twice, the last row read wins.
				do {
					String propname = rs.getString(1);
					String propvalue = rs.getString(2);
					if("SMTP_HOST_NAME".equals(propname)) {
						host = propvalue;
					} else if("SMTP_AUTH_USER".equals(propname)){
						if(propvalue != null && propvalue.trim().length() > 0) {
							auth = propvalue;
							// smtpUserSet becomes true only when an SMTP user is configured.
							smtpUserSet = true;
						}
					}  else if("SMTP_AUTH_PWD".equals(propname)){
						if(propvalue != null && propvalue.trim().length() > 0) {
							pass = SendMailConfig.getDecryptedPwd(propvalue);
						}
					}else if("SMTP_TLS_STATUS".equals(propname)){
						// Boolean.parseBoolean yields true only for "true" in any case, so any
						// other stored value, including NULL, turns TLS off, while a missing row
						// keeps the default true.
						tls = Boolean.parseBoolean(propvalue);
					}else if("MAIL_PORT_NO".equals(propname)){
						if(propvalue != null && propvalue.trim().length() > 0) {
							smtpPort = propvalue;
						}
					}
				} while (rs.next());
			}
			// Authentication depends only on a non-blank SMTP_AUTH_USER; a password stored without
			// a user leaves useAuth false.
			boolean useAuth=true;
			if("".equals(auth)){useAuth=false;}
			// Integer.parseInt throws on a non-numeric MAIL_PORT_NO; the catch below then logs it
			// and no mail is sent in this run.
			SendMailConfig mailConfig = new SendMailConfig(host,auth,pass, Integer.parseInt(smtpPort), tls, useAuth);
			
			//close result set 
			rs.close();
			rs = null;

			// The lock is static, so sends from all instances of this job in the same class loader
			// run one at a time, each holding its own connection while it waits.
			synchronized (lock) {

			// call the schedule class to perform action.
					ScheduledEMailService.sendEMailProcess(mailConfig,con, rid,mailType[0],mailList,type,
							sbPerform, sbFromDate, sbNextDate, sbFromTime, sbType, sbLoginId, stopDate, repeatType,mailBodyText);
			}
		} catch (Exception ex) {
			// Exceptions are only logged, never rethrown as JobExecutionException, so Quartz
			// records the run as completed and the trigger keeps firing on schedule.
			logger.log(Level.INFO, "Exception", ex);
		} finally {
			// Closes a result set left open by a failure; on success rs was set to null after each
			// close, so it is not closed twice.
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception ex) {
					logger.log(Level.INFO, "Exception", ex);
				}
			}
			if(con != null){
				DatabaseUtil.closeConnection(con);
			}
		}

		
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.rennero.raymedi.common.api.SMSJobsInterface#startJob()
	 */
	@Override
	public void startJob()   { 
		//multi tenant
		if(SetupConfig.IS_MULTI_TENANT_ENABLED) {
			// Each active tenant gets its own connection and its own pass through startJobCreate;
			// a failure is logged and the loop moves on to the next tenant.
			ArrayList<String> alTenants = MultiTenantUtil.getActiveTenant();
			logger.log(Level.INFO, " ***********Multitenant Email**** :: " +alTenants.size());
			for(int i=0;i<alTenants.size();i++) {
				Connection con = null;
				try {
					String tenant = alTenants.get(i);
					con = ConnectionUtil.getMultiTenantConnection(tenant);
					//gets TenantInfo details based on tenant.
					TenantInfo tenantInfo = MultiTenantUtil.getTenantInfo(tenant, null);
					// The job-name prefix is the tenant's domain name, and execute later passes
					// that same text to getMultiTenantConnection.
					startJobCreate(con,tenantInfo.tenant_domain_name);
				}catch (Exception ex) {
					logger.log(Level.INFO, "Exception", ex);
				} finally {
					if(con !=null){
						DatabaseUtil.closeConnection(con);
					}
				}
			}
		} else if (CommonReportUtil.isWebReporter) {
			
			if("DE".equalsIgnoreCase(ConnectionUtil.getDBConfigProperty("BaseProduct"))) {	
				String addl_list =  ConnectionUtil.getDBConfigProperty("additional_db_list");
				// additional_db_list is split on commas and each entry is used as written, without
				// trimming, after "jdbc/"; "shop_1,shop_2" yields jdbc/shop_1 and jdbc/shop_2.
				String alWRTenants[]= addl_list.split(",");
				logger.log(Level.INFO, " ***********additional db list**** :: "+alWRTenants.length);
				
				for(int i=0;i<alWRTenants.length;i++){
					String dsname = "jdbc/"+alWRTenants[i];
					
					Connection con = null;
					try {
						logger.log(Level.INFO, " ***********each dsname**** :: "+dsname);	
						con = ConnectionUtil.getConnection(dsname);
						startJobCreate(con, dsname);
					}catch (Exception ex) {
						logger.log(Level.INFO, "Exception ", ex);
					} finally {
						if(con !=null){
							DatabaseUtil.closeConnection(con);
						}
					}
				}
				
			}else {
				Connection con = null;
				try {
					// Without the DE base product the web reporter uses the single data source
					// jdbc/mydb, and the same text becomes the name prefix so execute reconnects
					// to it.
					con = ConnectionUtil.getConnection("jdbc/mydb");
					startJobCreate(con, "jdbc/mydb");
				}catch (Exception ex) {
					logger.log(Level.INFO, "Exception ", ex);
				} finally {
					if(con !=null){
						DatabaseUtil.closeConnection(con);
					}
				}
			}
		} else {
			Connection con = null;
			try {
				con = ConnectionUtil.getConnection();
				// An empty name means no '#' prefix, so execute also falls back to the default
				// connection.
				startJobCreate(con, "");
			}catch (Exception ex) {
				logger.log(Level.INFO, "Exception", ex);
			} finally {
				if(con !=null){
					DatabaseUtil.closeConnection(con);
				}
			}
		}
	}

	/**
	 * Start job create.
	 * 
	 * @param con
	 *            the con
	 * @param tenantName
	 *            the tenant name
	 */
	public void startJobCreate(Connection con,String tenantName)  {
		// Registers one cron job per complete MED_REPORT_SCHEDULE row on this connection when
		// e-mail is Active, and otherwise clears the jobs for tenantName.
		ResultSet rs = null;
		
		Calendar calendar = Calendar.getInstance();
		
		String emailStatus = "";
		// The web reporter reads EMAIL_STATUS through getEmailStatus on the default connection
		// rather than through con; any value other than "Active", including null on failure, leads
		// to stopJobCreate.
		if (CommonReportUtil.isWebReporter) {
			emailStatus  = getEmailStatus();
		} else {
			emailStatus = ScheduledEMailService.getHQEMAILProp(con, "EMAIL_STATUS");
		}
		
		logger.log(Level.INFO, "E-Mail Process : "+emailStatus);
		
		if ("Active".equalsIgnoreCase(emailStatus)){
			
			// Rows missing any of the four filtered columns are excluded, so the cron builders
			// below can rely on fromTime, perform and both dates being set.
			String qry="select MRS_REPORT_ID,MRS_FROM_TIME,MRS_PERFORM,MRS_TYPE,MRS_FROM_DATE,MRS_NEXT_DATE,ifnull(MRS_REPEAT,-1) MRS_REPEAT  from MED_REPORT_SCHEDULE where MRS_FROM_TIME is not null and MRS_PERFORM is not null and MRS_FROM_DATE is not null and MRS_NEXT_DATE is not null";
			try {
				rs = DatabaseUtil.getResultSet(con,qry);
				String timer="";
				while (rs.next()) {
					// MRS_REPORT_ID and MRS_PERFORM are parsed from text; a non-numeric value
					// throws out of the loop into the outer catch, so rows after it are not
					// scheduled in this pass.
					int rid=Integer.parseInt(rs.getString("MRS_REPORT_ID"));
					String fromTime = rs.getString("MRS_FROM_TIME");
					int perform = Integer.parseInt(rs.getString("MRS_PERFORM"));
					String type = rs.getString("MRS_TYPE");
					Date date_from= rs.getDate("MRS_FROM_DATE");
					java.util.Date date_next= rs.getDate("MRS_NEXT_DATE");
					int repeatType=rs.getInt("MRS_REPEAT");
					
					// One Calendar serves all rows, so it is reset from MRS_FROM_DATE here;
					// otherwise day additions for one row would carry into the next.
					calendar.setTime(date_from);
					
					 String namePrefix="";
					 if(!tenantName.equals("")) {
						 namePrefix=new StringBuilder("#").append(tenantName).append("#").toString();
					 }
					 // These names must match what execute parses and what stopJob rebuilds:
					 // tenant "t1" and report 42 give "#t1#EMAIL_42_ScheduleJob" and
					 // "#t1#EMAIL_42_ScheduleTrigger".
					 String jobName = namePrefix+"EMAIL_"+rid+"_ScheduleJob";
					 String triggerName = namePrefix+"EMAIL_"+rid+"_ScheduleTrigger";
 
					  
					 // An existing job is left as it is, so this pass only adds jobs for rows that
					 // have none yet; a changed row needs its old job removed first.
					 if (CommonSchedulerUtil.isJobExists(jobName, "DEFAULT")){
					      	logger.log(Level.SEVERE , jobName + " Already exists ");
					      	continue;
					  }else
					      logger.log(Level.SEVERE , "Creating  "+jobName);
					
						
					// min "0" and hour "*" stay in effect only on the DAILY repeat branches that
					// do not overwrite them.
					String min="0";
					String hour="*";
					boolean cronBuilt =false;
					

					/* Cron expression creation for daily */	
					if ("DAILY".equalsIgnoreCase(type)){
						cronBuilt = true;
						// fromTime holds minute then hour separated by a space; "30 14" gives min
						// 30 and hour 14, and a single token makes ftime[1] throw.
						String ftime[] = fromTime.trim().split(" ");
						String ss="0";
						
						// With MRS_REPEAT -1 the job runs once a day at fromTime, e.g. "0 30 14 *
						// * ? *". A value from 0 to 59 repeats every n minutes of every hour (15
						// gives "0 0/15 * * * ? *"), 60 fires at minute 0 of every hour, and a
						// larger value matches no branch, keeping min 0 and hour *.
						if(repeatType ==-1){
						min=ftime[0];
						hour=ftime[1];
						}
						else if(repeatType>=0 & repeatType<60){
							min="0/"+repeatType;
						}
						else if(repeatType>= 0 & repeatType ==60){
							hour="0/1";
						}

						String dd=null;
						
						// For a period of several days, the start day moves forward by perform-1
						// days and becomes the day-of-month start: a start on day 10 with perform
						// 3 gives "12/3", firing on days 12, 15, 18 and so on within each month.
						if(perform>1){
							calendar.add(Calendar.DATE, perform-1);
							dd=calendar.get(Calendar.DAY_OF_MONTH)+"/"+perform;
						}
						else
						dd="*";
						
						
						String mm="*";
						String yy="*";
						// Quartz needs one of day-of-month and day-of-week to be "?", so
						// day-of-week is left unspecified whenever days are given; WEEKLY does the
						// reverse.
						String dow="?";
						timer=ss+" "+min+" "+hour+" "+dd+" "+mm+" "+dow+" "+yy;
						
					} 

					/* Cron expression creation for weekly */	
					if ("WEEKLY".equalsIgnoreCase(type)){
						cronBuilt = true;
						String ftime[] = fromTime.trim().split(" ");
						String ss="0";
						min=ftime[0];
						hour=ftime[1];
						String dd="?";
						String mm="*";
						// Quartz numbers week days 1 (Sunday) to 7, so perform 0 maps to Sunday
						// and perform 6 to Saturday.
						String dow=String.valueOf((perform+1));
						String yy="*";
						timer=ss+" "+min+" "+hour+" "+dd+" "+mm+" "+dow+" "+yy;
					}
					
					/* Cron expression creation for monthly */	
					if ("MONTH".equalsIgnoreCase(type)){
						cronBuilt = true;
						String ftime[] = fromTime.trim().split(" ");
						String ss="0";
						min=ftime[0];
						hour=ftime[1];
						String dd=null;
						// Days past 28 become "L", the last day of each month, so a day 30 or 31
						// schedule still fires in short months.
						if(perform >28)
							dd="L";
						else
							dd=String.valueOf(perform);
						String mm="*";
						String dow="?";
						String yy="*";
						timer=ss+" "+min+" "+hour+" "+dd+" "+mm+" "+dow+" "+yy;
					}

					/* Cron expression creation for yearly */ 	
					if ("YEARLY".equalsIgnoreCase(type)){
						cronBuilt = true;
						String ftime[] = fromTime.trim().split(" ");
						String ss="0";
						min=ftime[0];
						hour=ftime[1];
						String dd=null;
						if(perform >28)
							dd="L";
						else
							dd=String.valueOf(perform);
						String mm="*";
						// The month comes from MRS_NEXT_DATE; getMonth is zero-based, so +1 moves
						// it into Quartz's 1 to 12 range, e.g. 2 becomes 3.
						if(date_next!=null)
							mm=date_next.getMonth()+1+" ";
						
						String dow="?";
						String yy="*";
						timer=ss+" "+min+" "+hour+" "+dd+" "+mm+" "+dow+" "+yy;
					}
					
					/* Cron expression creation for days */
					if ("days".equalsIgnoreCase(type)){
						cronBuilt = true;
						if(perform==1){
							// Here fromTime is inserted whole, so it must already read "minute
							// hour". Day, month and year are written as start/increment from the
							// calendar: a start on day 5 with perform 1 gives "5/1" for the day,
							// then every month and every year from the start year on.
							timer="0 "+fromTime+" "+calendar.get(Calendar.DATE)+"/"+perform+" "+(calendar.get(Calendar.MONTH)+1)+"/1 ? "+calendar.get(Calendar.YEAR)+"/1";
						}
						else{
							// With perform above 1 the start day first moves forward perform-1
							// days, as in DAILY; day 5 with perform 4 gives "8/4".
							calendar.add(Calendar.DATE, perform-1);
							timer="0 "+fromTime+" "+calendar.get(Calendar.DATE)+"/"+perform+" "+(calendar.get(Calendar.MONTH)+1)+"/1 ? "+calendar.get(Calendar.YEAR)+"/1";
						}
					}
					
					/* Cron expression creation for monthly */
					if ("monthly".equalsIgnoreCase(type)){
						cronBuilt = true;
						// Uses the six-field form without a year; perform 15 with fromTime "30 14"
						// gives "0 30 14 15 * ?", the 15th of every month.
						timer="0 "+fromTime+" "+perform+" * ?";
						
					}

					/* Cron expression creation for once only */
					if ("once".equalsIgnoreCase(type)){
						cronBuilt=true;
						
						// The calendar is switched to MRS_NEXT_DATE so day, month and year are all
						// fixed, and the expression matches a single moment.
						calendar.setTime(date_next);
						
						 logger.log(Level.INFO,"Date :"+calendar.get(Calendar.DATE));
						 logger.log(Level.INFO,"Total time :"+calendar.getTime());
						
						timer="0 "+fromTime+" "+calendar.get(Calendar.DATE)+" "+(calendar.get(Calendar.MONTH)+1)+" ? "+calendar.get(Calendar.YEAR);
						
					}
					
					// An unknown MRS_TYPE leaves cronBuilt false, so no job or trigger is created for
					// that row.
					if (cronBuilt) {
					    // A SchedulerException for one row is logged and the loop goes on to the
					    // next row; other exceptions end the loop through the outer catch.
					    try {
						logger.log(Level.INFO,"Cron expression>>>>>>>>>>>>>>>  " + timer);
						// Passing this class makes Quartz create an instance of it and call
						// execute whenever the trigger fires.
						JobDetail job = CommonSchedulerUtil.createJobDetail(jobName,
						"DEFAULT", com.rennero.raymedi.commonweb.util.ScheduledEMailProcess.class);
						CronTrigger trigger = CommonSchedulerUtil.createCronTrigger(triggerName,"DEFAULT", timer);
						CommonSchedulerUtil.scheduleJob(job,trigger);
						logger.log(Level.INFO,"---------- CronTrigger [DBSumm] time :  " + trigger +" created sucessfully ------------");
						logger.log(Level.INFO,"---------- CronTrigger : [DBSumm] " + triggerName +" created sucessfully ------------");
							
					} catch (SchedulerException e) {
						logger.log(Level.SEVERE , "Exception reason :", e);
					}
					}
			
				}
				
				rs.close();
				rs=null;
				
			} catch (Exception ex) {
				logger.log(Level.INFO, "Exception", ex);
			}finally{
				if (rs != null) {
					try {
						rs.close();
					} catch (Exception ex) {
						logger.log(Level.INFO, "Exception", ex);
					}
				}
			}
		} else {
			// EMAIL_STATUS is not Active, so the tenant's e-mail jobs are handed to
			// clearEMAILJobDetails for removal.
			stopJobCreate(tenantName);
		}
	}
	
	/**
	 * Stop job create.
	 * 
	 * @param tenantName
	 *            the tenant name
	 */
	public void  stopJobCreate(String tenantName)  {
		try{
			// tenantName is the same text that was used as the job-name prefix; failures are only
			// logged.
			ScheduledEMailService.clearEMAILJobDetails(tenantName);	
		}catch (Exception ex) {
			logger.log(Level.INFO, "Exception", ex);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.rennero.raymedi.common.api.SMSJobsInterface#stopJob()
	 */
	@Override
	public void  stopJob()  {
		try{
			// Clears e-mail jobs through ScheduledEMailService without naming a tenant; failures
			// are only logged.
			ScheduledEMailService.clearEMAILJobDetails();	
		}catch (Exception ex) {
			logger.log(Level.INFO, "Exception", ex);
		}
	}
	
	/**
	 * Start job.
	 * 
	 * @param con
	 *            the con
	 * @param rid
	 *            the rid
	 * @param tenantName
	 *            the tenant name
	 */
	public static void  startJob(Connection con, int rid, String tenantName)  {
		// Schedules a single report after it is created or edited, using the same naming and cron
		// rules as startJobCreate but filtered to rid. Unlike startJobCreate, an inactive status
		// only logs and removes nothing.
		ResultSet rs = null;
		
		Calendar calendar = Calendar.getInstance();
		
		String emailStatus = "";
		
		if (CommonReportUtil.isWebReporter) {
			emailStatus  = getEmailStatus();
		} else {
			emailStatus = ScheduledEMailService.getHQEMAILProp(con, "EMAIL_STATUS");
		}
		logger.log(Level.INFO, "The E-Mail report "+rid+" is Reschedule/Create ");
		
		if ("Active".equalsIgnoreCase(emailStatus)){
		
			String qry="select MRS_REPORT_ID,MRS_FROM_TIME,MRS_PERFORM,MRS_TYPE,MRS_FROM_DATE,MRS_NEXT_DATE,ifnull(MRS_REPEAT,-1) MRS_REPEAT  from MED_REPORT_SCHEDULE where MRS_FROM_TIME is not null and MRS_PERFORM is not null and MRS_FROM_DATE is not null and MRS_NEXT_DATE is not null and MRS_REPORT_ID="+rid;
			try {
				rs = DatabaseUtil.getResultSet(con,qry);
				String timer="";
				while (rs.next()) {
					String fromTime = rs.getString("MRS_FROM_TIME");
					int perform = Integer.parseInt(rs.getString("MRS_PERFORM"));
					String type = rs.getString("MRS_TYPE");
					
					Date date_from= rs.getDate("MRS_FROM_DATE");
					Date date_next= rs.getDate("MRS_NEXT_DATE");
					int repeatType=rs.getInt("MRS_REPEAT");
					
					calendar.setTime(date_from);
					
					 String namePrefix="";
					 if(!tenantName.equals("")) {
						 namePrefix=new StringBuilder("#").append(tenantName).append("#").toString();
					 }
					 String jobName = namePrefix+"EMAIL_"+rid+"_ScheduleJob";
					 String triggerName = namePrefix+"EMAIL_"+rid+"_ScheduleTrigger";

					 
					 // A reschedule only takes effect if no job is registered under this name any
					 // more; otherwise the old job and trigger stay.
					 if (CommonSchedulerUtil.isJobExists(jobName, "DEFAULT")){
					      	logger.log(Level.SEVERE , jobName + " Already exists ");
					      	continue;
					  }else
					      logger.log(Level.SEVERE , "Creating  "+jobName);
					
					 
					String min="0";
					String hour="*";
					boolean cronBuilt =false;
					

					/* Cron expression creation for daily */
					if ("DAILY".equalsIgnoreCase(type)){
						cronBuilt = true;
						String ftime[] = fromTime.trim().split(" ");
						String ss="0";
						
						if(repeatType ==-1){
						min=ftime[0];
						hour=ftime[1];
						}
						else if(repeatType>=0 & repeatType<60){
							min="0/"+repeatType;
						}
						else if(repeatType>= 0 & repeatType ==60){
							hour="0/1";
						}

						String dd=null;
						
						if(perform>1){
							calendar.add(Calendar.DATE, perform-1);
							dd=calendar.get(Calendar.DAY_OF_MONTH)+"/"+perform;
						}
						else
						dd="*";
						
						
						String mm="*";
						String yy="*";
						String dow="?";
						timer=ss+" "+min+" "+hour+" "+dd+" "+mm+" "+dow+" "+yy;
						
					}
					
					if ("WEEKLY".equalsIgnoreCase(type)){
						cronBuilt = true;
						String ftime[] = fromTime.trim().split(" ");
						String ss="0";
						min=ftime[0];
						hour=ftime[1];
						String dd="?";
						String mm="*";
						String dow=String.valueOf((perform+1));
						String yy="*";
						timer=ss+" "+min+" "+hour+" "+dd+" "+mm+" "+dow+" "+yy;
					} 

					if ("MONTH".equalsIgnoreCase(type)){
						cronBuilt = true;
						String ftime[] = fromTime.trim().split(" ");
						String ss="0";
						min=ftime[0];
						hour=ftime[1];
						String dd=null;
						if(perform >28)
							dd="L";
						else
							dd=String.valueOf(perform);
						String mm="*";
						String dow="?";
						String yy="*";
						timer=ss+" "+min+" "+hour+" "+dd+" "+mm+" "+dow+" "+yy;
					}
					
					if ("YEARLY".equalsIgnoreCase(type)){
						cronBuilt = true;
						String ftime[] = fromTime.trim().split(" ");
						String ss="0";
						min=ftime[0];
						hour=ftime[1];
						String dd=null;
						if(perform >28)
							dd="L";
						else
							dd=String.valueOf(perform);
						
						String mm="*";
						if(date_next!=null)
							mm=date_next.getMonth()+1+" ";
						String dow="?";
						String yy="*";
						timer=ss+" "+min+" "+hour+" "+dd+" "+mm+" "+dow+" "+yy;
					}
					
					/* Cron expression creation for days */
					if ("days".equalsIgnoreCase(type)){
						cronBuilt = true;
						if(perform==1){
							timer="0 "+fromTime+" "+calendar.get(Calendar.DATE)+"/"+perform+" "+(calendar.get(Calendar.MONTH)+1)+"/1 ? "+calendar.get(Calendar.YEAR)+"/1";
						}
						else{
							calendar.add(Calendar.DATE, perform-1);
							timer="0 "+fromTime+" "+calendar.get(Calendar.DATE)+"/"+perform+" "+(calendar.get(Calendar.MONTH)+1)+"/1 ? "+calendar.get(Calendar.YEAR)+"/1";
						}
					}
					
					/* Cron expression creation for monthly */
					if ("monthly".equalsIgnoreCase(type)){
						cronBuilt = true;
						timer="0 "+fromTime+" "+perform+" * ?";
						
					}

					/* Cron expression creation for only one */
					if ("once".equalsIgnoreCase(type)){
						cronBuilt=true;
						
						calendar.setTime(date_next);
						
						 logger.log(Level.INFO,"Date :"+calendar.get(Calendar.DATE));
						 logger.log(Level.INFO,"Total time :"+calendar.getTime());
						
						timer="0 "+fromTime+" "+calendar.get(Calendar.DATE)+" "+(calendar.get(Calendar.MONTH)+1)+" ? "+calendar.get(Calendar.YEAR);
						
					}
					if (cronBuilt) {
					    try {
						logger.log(Level.INFO,"Cron expression>>>>>>>>>>>>>>>  " + timer);
						JobDetail job = CommonSchedulerUtil.createJobDetail(jobName,
						"DEFAULT", com.rennero.raymedi.commonweb.util.ScheduledEMailProcess.class);
						CronTrigger trigger = CommonSchedulerUtil.createCronTrigger(triggerName,"DEFAULT", timer);
						CommonSchedulerUtil.scheduleJob(job,trigger);
						logger.log(Level.INFO,"---------- CronTrigger [DBSumm] time :  " + trigger +" created sucessfully ------------");
						logger.log(Level.INFO,"---------- CronTrigger : [DBSumm] " + triggerName +" created sucessfully ------------");
							
					} catch (SchedulerException e) {
						logger.log(Level.SEVERE , "Exception reason :", e);
					}
					}
				}
				
				rs.close();
				rs=null;
				
			} catch (Exception ex) {
				logger.log(Level.INFO, "Exception", ex);
			}finally{
				if (rs != null) {
					try {
						rs.close();
					} catch (Exception ex) {
						logger.log(Level.INFO, "Exception", ex);
					}
				}
			}
		} else {
			logger.log(Level.SEVERE , " E-Mail Status :"+emailStatus);			
		}
	}
	
	/**
	 * Stop job.
	 * 
	 * @param rid
	 *            the rid
	 * @param tenantName
	 *            the tenant name
	 */
	public static void  stopJob(String rid,String tenantName)  {
		try{
			// The name is rebuilt with the same "#tenant#" prefix as in startJob, so an empty
			// tenantName targets the unprefixed trigger.
			String jobName="";
			String triggerName="";
			if(!"".equals(tenantName)){
				jobName=tenantName;
				jobName=new StringBuilder("#").append(jobName).append("#").toString();
			}
			triggerName = jobName+"EMAIL_"+rid+"_ScheduleTrigger";
			jobName= jobName+"EMAIL_"+rid+"_ScheduleJob";
			clearRIDWiseEMailJob(new StringBuffer(jobName),new StringBuffer(triggerName));	
		}
		catch(Exception ex){
			logger.log(Level.INFO, "Exception", ex);
		}
	}
	
	/**
	 * Clear rid wise e mail job.
	 * 
	 * @param jobName
	 *            the job name
	 * @param jobTrigger
	 *            the job trigger
	 * @throws Exception
	 *             the exception
	 */
	public static void clearRIDWiseEMailJob(StringBuffer jobName,StringBuffer jobTrigger) throws Exception
	{
				// Only the trigger is unscheduled, by its name in the DEFAULT group.
				CommonSchedulerUtil.unScheduleTrigger(jobTrigger.toString(),"DEFAULT");
	}
	
	/**
	 * Gets the email status.
	 * 
	 * @return the email status
	 */
	private static String getEmailStatus(){
		// Reads EMAIL_STATUS on the default connection, whichever tenant is being processed, and
		// closes it afterwards. Any failure returns null, which callers treat as not Active.
		try{
			Connection con = ConnectionUtil.getConnection();
			try {
				return ScheduledEMailService.getHQEMAILProp(con, "EMAIL_STATUS");				
			} finally { 
					if (con != null) 
						con.close();
			}
		}catch (Exception ex) {
			logger.log(Level.INFO, "Exception", ex);
			return null;
		}
	}
}
