/*
 * Runs a scheduled Quartz job that backs up the database with the rman command-line tool. Each run
 * is recorded in history and feed tables, its output is packed into a zip named by weekday, and a
 * failure notice is mailed when something goes wrong. startJob builds a daily cron trigger from a
 * stored hour|minute setting, and reschedule drops that trigger before calling startJob again. On
 * each firing, execute checks the ALLOW_BACKUP setting, the process group and a disk figure before
 * calling runBackup, and sends what it catches to notifyBackupFailure, which logs its own errors
 * rather than throwing. execute and startJob synchronize on one static lock, so a backup run and a
 * scheduling call cannot overlap in one process, while main calls runBackup directly in standalone
 * mode.
 */
package com.rennero.raymedi.common.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.MessagingException;

import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.Trigger;
import org.quartz.TriggerKey;

public class DatabaseBackup implements Job{
	
	private static Logger logger=Logger.getLogger("DatabaseBackup.class");
	private static final String lineSeparator =System.getProperty("line.separator");
	/**
	 * Shared monitor for execute and startJob; it is static because startJob is static and because
	 * the run must be serialized across every job instance.
	 */
	private static Object lock=new Object();
		
	public void execute(JobExecutionContext context) throws JobExecutionException {
		synchronized(lock){
		// Formats the disk figure with two decimals for the log and mail text, e.g. 91.456 becomes
		// 91.46.
		DecimalFormat df=new DecimalFormat("0.00");
		try {
			String databaseBkpEnable=DatabaseUtil.getHqProperty("ALLOW_BACKUP");
			String groupID = ConnectionUtil.proccesGroupID;
			// Backup proceeds unless ALLOW_BACKUP is the text false in any case, so a missing or
			// other value counts as enabled; it also needs the process group ID to be exactly "0",
			// which a null group ID fails.
			if(!"false".equalsIgnoreCase(databaseBkpEnable) && "0".equalsIgnoreCase(groupID)){
				double diskForHomeUsed = 0;
				// Runs only when the value from getDiskforHomeDetails is under 90: 89.99 backs up,
				// while 90.0 or more logs the figure and mails a failure naming it instead.
				if((diskForHomeUsed =SystemUtil.getDiskforHomeDetails())<90){
					runBackup();
				}else{
					String msg="Disk Space Available: "+df.format(diskForHomeUsed)+"% \n <br> Soln: Kindly Remove the old log/unwanted files";
					logger.log(Level.INFO,"\n\n Disk Space Available: "+df.format(diskForHomeUsed)+"%");
					notifyBackupFailure(new Exception(msg));
				}
				
			}else{
				logger.log(Level.SEVERE,"backup will not take because it was disabled! or Is not a group of HQ");
			}
			
		} catch (Exception e) {
			// Any exception from the property reads, the disk check or runBackup is logged and
			// mailed here, so execute passes no Exception on to Quartz.
			logger.log(Level.INFO, "Exception", e);
			notifyBackupFailure(e);
		} 
		}
		
	}

	/**
	 * Builds the day's backup folder path, ending in a separator: ORACLE_BKP_DIR plus the weekday
	 * when that property has non-blank text, else an Oracle_BackupDir folder one level above
	 * catalina.home. With ORACLE_BKP_DIR "/data/bkp" on a Monday it returns "/data/bkp/Mon/".
	 */
	private String getBackupDir() {
		String dumpPath = System.getProperty("catalina.home")+ File.separator+".."+File.separator+"Oracle_BackupDir"+File.separator+getDayAbbreviation()+File.separator;
		try {
			String backupDir = DatabaseUtil.getHqProperty("ORACLE_BKP_DIR");

			if(backupDir != null && backupDir.trim().length() > 0){
				dumpPath = backupDir+File.separator+getDayAbbreviation()+File.separator;
				
			}
		} catch (Exception e) {
			// A failed property read keeps the default path and is mailed, but the backup still
			// goes on with that path.
			logger.log(Level.INFO, "Exception", e);
			notifyBackupFailure(e);
		}
			return dumpPath;
	}
	
	
	/**
	 * Works in a fixed order: read the connection target, prepare the folder, log a history row,
	 * run rman, update feed and history, write two text files, then zip and remove the working
	 * folder. Exceptions from the rman stage reach the caller after being marked failed; target
	 * and metadata lookup failures are only logged.
	 */
	private void runBackup() throws Exception {
		String result =null;
		BufferedWriter bw;
		Connection con = null;
		ResultSet rs =null;
		String rmanCommand = null;
		String tnsName = null;
		String dbVersion = null;
		String server_name = null;
		File dumpDir;
		
		String osName = System.getProperty("os.name");
		String backupDir = getBackupDir();
	
		try {

		// Only IPADDRESS and TNS_NAME are used; with several matching rows the loop keeps the
		// last, and with none both stay null and reach the command as the quoted text null.
		String query="select USER_NAME,IPADDRESS,PORTNO,PASSWORD,TNS_NAME from dsname_info where CONN_TYPE='my'";
		
			con = ConnectionUtil.getConnection();
			rs = DatabaseUtil.getResultSet(con, query);
			while(rs.next()){
			server_name = rs.getString("IPADDRESS");
			tnsName = rs.getString("TNS_NAME");
			}
			// Closing and nulling here keeps the finally block from closing the same objects
			// again; after an exception the finally closes whatever is still open.
			con.close();
			con = null;
			rs.close();
			rs = null;
			
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception", e);
		}finally{
				
		if(con!=null){
			try{
				con.close();
				con = null;
			}catch (Exception e) {
				logger.log(Level.INFO, "Exception", e);
			}
		}
		
		if(rs!=null){
			try{
				rs.close();
				rs = null;
			}catch (Exception e) {
				logger.log(Level.INFO, "Exception", e);
			}
		}
	}		
			
		// backupDir already ends in the weekday, so the working folder nests a second weekday
		// level, e.g. "/data/bkp/Mon/Mon"; Backupdetails.txt, BackupLog.txt and the zip build on
		// the same path.
		dumpDir = new File(backupDir+getDayAbbreviation());
		
		if(!dumpDir.exists()){
			dumpDir.mkdirs();
			// If mkdirs could not create the folder, the failure is mailed and the method returns
			// before any history row is written or rman runs.
			if(!dumpDir.exists()){
				notifyBackupFailure(new Exception(dumpDir+">>>> Dump File not found in specified path"));
				return;
			}
		}
		
		try{			
		  	con = DatabaseUtil.getConnection();
		  	
		  	// Records the attempt first with status 0, file NA and product RMAN; the later status
		  	// updates find this row through hq_seq_mast, not through a key returned here.
		  	String historyInsertSql= "INSERT INTO oracle_backup_history (BACKUP_DAY,BACKUP_TIME,BACKUP_PATH,BACKUP_FILE,STATUS,PRODUCT_NAME) values('"+getDayAbbreviation()+"',Now(),'"+backupDir +"','NA"+"',0,'RMAN" +"')" ;
            DatabaseUtil.executeQuery(con,historyInsertSql); 
		    
		    if(!dumpDir.exists()){
				dumpDir.mkdirs();
			}
		    // 1 is the Oracle database type
		    if(ConnectionUtil.databaseType==1){
		    	
		    	// Holds one weekday abbreviation such as Sun; a null value throws on the
		    	// comparison below, ending the run before rman with the exception passed up to
		    	// execute.
		    	String dbFullBackupDays = DatabaseUtil.getString("select prop_value from hq_properties where prop_name='DB_FULL_BACKUP_DAYS'");

		    	String full_backup_script = SetupConfig.webDir + "/common_web/sqlscript/dbtools/rman_full.txt";
				String incremental_backup_script = SetupConfig.webDir + "/common_web/sqlscript/dbtools/rman_incremental.txt";
		    	
		    	// Any OS name without "linux" gets caret quoting for cmd.exe; the command itself
		    	// runs only when the name contains linux or windows.
		    	boolean windowsShell = !osName.toLowerCase().contains("linux");
		    	String quotedServer = quoteForShell(server_name, windowsShell);
		    	String quotedTns = quoteForShell(tnsName, windowsShell);
		    	// Passwords and connection parts are quoted because the whole command reaches the
		    	// shell as one string.
		    	String catalogPwd = quoteForShell(DatabaseUtil.getHqProperty("RMAN_CATALOG_PASSWORD"), windowsShell);
		    	String sysPwd = quoteForShell(DatabaseUtil.getHqProperty("SYS_PASSWORD"), windowsShell);
		    	
		    	// The whole value is compared ignoring case: with DB_FULL_BACKUP_DAYS "sun", a
		    	// Sunday run uses rman_full.txt and every other day uses rman_incremental.txt.
		    	if(dbFullBackupDays.equalsIgnoreCase(getDayAbbreviation())){
		    	// Connects to the recovery catalog as rmandb and to the target as sys, both at
		    	// server/TNS, and passes the quoted script path through CMDFILE.
		    	rmanCommand = "rman catalog rmandb/"+catalogPwd+"@"+quotedServer+"/"+quotedTns+" target  sys/"+sysPwd+"@"+quotedServer+"/"+quotedTns+" CMDFILE='\""+full_backup_script+"\"'";
		    	}else{
		    	rmanCommand = "rman catalog rmandb/"+catalogPwd+"@"+quotedServer+"/"+quotedTns+" target  sys/"+sysPwd+"@"+quotedServer+"/"+quotedTns+" CMDFILE='\""+incremental_backup_script+"\"'";
		    	}
		    	
		    	File dir = new File(".");
		    	
		    	// passwords are masked before the command is logged
		    	String maskedCommand = rmanCommand.replaceAll("/[^/@ ]+@", "/****@");
		    	logger.log(Level.INFO, "===========================================\n"+maskedCommand+"\n=======================================================");
		    	
		    	try {
				if(osName.toLowerCase().contains("linux")){
					try {
						// bash -c receives the whole command as one argument, so bash does the
						// word splitting that quoteForShell prepares for.
						result = SystemUtil.execute(new String[] {"/bin/bash", "-c",rmanCommand},dir);
					} catch (SecurityException e) {
						throw e;
					} catch (Exception e) {
						throw e;
					}
				}else if(osName.toLowerCase().contains("windows")){
					try {
						result = SystemUtil.execute(new String[] {"cmd.exe", "/c",rmanCommand},dir);
					} catch (SecurityException e) {
						throw e;
					}
				}
				
				// Taken after SystemUtil.execute returns; this time goes into the feed message
				// below.
				Calendar cal = Calendar.getInstance();
				logger.log(Level.INFO, maskedCommand);
				
				Thread.sleep(1000); 
				// Together the three feed statements leave one message with link
				// oracleSettings.do: older ones under either link are renamed, then deleted, and
				// the new row takes max(GFM_ID)+1 as its ID.
				DatabaseUtil.executeQuery(con, "update GFT_FEEDS_MESSAGE SET GFM_LINK='oracleSettings.do' where GFM_LINK='backupTimeSettings.do'");
				DatabaseUtil.executeQuery(con, "Delete from GFT_FEEDS_MESSAGE where GFM_LINK='oracleSettings.do'");
				DatabaseUtil.executeQuery(con, "insert into GFT_FEEDS_MESSAGE  (GFM_ID,GFM_MESSAGE,GFM_LINK,UPD_DATE_TIME) "+ 
						"select max(GFM_ID)+1,'DB Backup available till "+cal.getTime()+"','oracleSettings.do',now() from GFT_FEEDS_MESSAGE");
				
				// Marks completed (status 1) the row whose id equals the stored sequence value for
				// oracle_backup_history, relying on that being the row inserted above.
				DatabaseUtil.executeQuery(con, "Update oracle_backup_history set status='1',BACKUP_STATUS='completed' where id=(SELECT seq_val from hq_seq_mast where tab_name like 'oracle_backup_history')");
				con.close();
				
				} catch (SecurityException e) {
				// On a failure in the rman stage the history row gets status 2 and Failed, a mail
				// is sent, and the rethrow skips the text files and the zip.
				DatabaseUtil.executeQuery(con, "Update oracle_backup_history set status='2',BACKUP_STATUS='Failed' where id=(SELECT seq_val from hq_seq_mast where tab_name like 'oracle_backup_history')");
				notifyBackupFailure(e);
				throw e;
			} catch (Exception e) {
				DatabaseUtil.executeQuery(con, "Update oracle_backup_history set status='2',BACKUP_STATUS='Failed' where id=(SELECT seq_val from hq_seq_mast where tab_name like 'oracle_backup_history')");
				notifyBackupFailure(e);
				throw e;

			}finally{
				if(con!=null){
					try{
						con.close();
						con = null;
					}catch (Exception e) {
						
					}
				}
			}
		    }else{
		    	// With any other database type nothing is backed up, but the method still goes on
		    	// to the metadata and file steps below.
		    	logger.log(Level.INFO, "Other than oracle is not supported now");
		    }
		    
			
			} catch (Exception e) {
				// Rethrowing hands the exception to the caller while the finally block still
				// closes the connection.
				throw e;
			}
			finally{
			if(con!=null){
				try{
					con.close();
					con = null;
				}catch (Exception e) {
				}
			}
				
		}
			
		// Version facts for Backupdetails.txt come from a fresh connection; a failure here is only
		// logged and leaves the missing values null in the file.
		String radVersionText = null;
		FileWriter fw;
		BufferedWriter bwr;
		Connection connNew = null;
		ResultSet rsVersion = null;
		String htMainVersionText = null;
		
		try {

			DatabaseMetaData dmd;
			connNew = DatabaseUtil.getConnection();
			dmd = connNew.getMetaData();
			// Product version string reported by the JDBC driver's metadata.
			dbVersion = dmd.getDatabaseProductVersion();
 			rsVersion = DatabaseUtil.getResultSet(connNew, "select PROP_VALUE from hq_setup_prop where PROP_NAME='BaseProduct'");
			if(rsVersion.next()){
				radVersionText = rsVersion.getString("PROP_VALUE");
			}else{
				// With no BaseProduct row a fixed default value is written instead.
				radVersionText = "RPOS6";//Default 
			}
			
			rsVersion.close();
			rsVersion = null;
			
			// Same product row 5 that notifyBackupFailure reads; only its current version is used
			// here.
			String rvsnNo = "select GPC_CRNT_VERID from gft_web_prod_config where GPC_PROD_ID='5' ";
  			rsVersion = DatabaseUtil.getResultSet(connNew, rvsnNo);
			if(rsVersion.next()){
				htMainVersionText = rsVersion.getString("GPC_CRNT_VERID");
			}
		
			rsVersion.close();
			rsVersion = null;
 			
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception", e);
		}finally{
				
			if(connNew!=null){
				try{
					connNew.close();
				}catch (Exception e) {
					logger.log(Level.INFO, "Exception", e);
				}
			}
			
			if(rsVersion!=null){
				DatabaseUtil.closeResultSet(rsVersion);
			}
		}
		
		
		Date dateInst = new Date();
        // Fixed 24-hour pattern with Locale.ENGLISH, so the text does not change with the default
        // locale.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.ENGLISH);
        String currentDate = sdf.format(dateInst);
        
		
		// Each entry ends with a space and a literal \n whatever the platform.
		fw = new FileWriter(backupDir +getDayAbbreviation()+File.separator+"Backupdetails.txt");
		bwr = new BufferedWriter(fw);
		bwr.write("Current_Version=" + htMainVersionText + " \n");
		bwr.write("BaseProduct=" + radVersionText + " \n");
        bwr.write("Database_Name=" + ConnectionUtil.getDatabaseTypeName() + " \n");
        bwr.write("Database_Version="+ dbVersion +" \n");
        bwr.write("BackUp_Date="+ currentDate +" \n");
        bwr.close();
        
		// Holds the text SystemUtil.execute returned for the rman run.
		fw = new FileWriter(backupDir+getDayAbbreviation()+File.separator+ "BackupLog.txt");
		bw = new BufferedWriter(fw);
		bw.write(result);
		bw.close();
	
		try{
		// Zips the dmp, log and txt files of the working folder into backupDir as RMAN plus
		// weekday, e.g. "/data/bkp/Mon/RMANMon.zip", so the archive name repeats each week.
		SystemUtil.compressFile(backupDir+"RMAN"+getDayAbbreviation()+".zip",backupDir+getDayAbbreviation() , "dmp,log,txt", null);
		// Files are removed before the folder because File.delete does not remove a non-empty
		// directory; any failure in these three steps is ignored.
		SystemUtil.deleteDirectoryFiles(dumpDir = new File(backupDir+getDayAbbreviation()));///delete all the files in this folder
		new File(backupDir+getDayAbbreviation()).delete();// finally delete the folder
		}catch (Exception e) {
		}
		
	}
	/**
	 * Schedules the job under key DEFAULT.oraclebackupjob with a daily cron trigger unless that
	 * job already exists. ORACLE_BKP_TIME holds hours|minutes: "23|30" gives "0 30 23 * * ?",
	 * firing at 23:30:00 each day. An empty or missing value schedules nothing; a value without |
	 * throws ArrayIndexOutOfBoundsException, which is only logged.
	 */
	public static void startJob(){
		
		String jobname="oraclebackupjob";
		String triggerName="oraclebackupjobtrigger";
		synchronized (lock) {
			try{
				String backupTime = DatabaseUtil.getHqProperty("ORACLE_BKP_TIME");
				Scheduler scheduler = null;
				JobDetail jobDetail = null;
				String hours = null;
				String mins=null;
				if(backupTime != null && !"".equals(backupTime)){
				// split takes a regex, so the pipe is escaped; unescaped it would split between
				// every character.
				String[] timeParts = backupTime.split("\\|");
					hours = timeParts[0];
					mins = timeParts[1];
					scheduler= CommonUtil.getScheduler();
					jobDetail = scheduler.getJobDetail(new JobKey(jobname, "DEFAULT"));
					logger.log(Level.INFO, "hours ====> "+hours+"  minutes ====> "+mins+"  jobname ====> "+jobname);
			
					String jobDetailName="";
					if (jobDetail!=null) {
						jobDetailName=jobDetail.getKey().toString();
						logger.log(Level.SEVERE,jobDetailName+" Already exists ");
					}
					// JobKey.toString gives group.name, so this holds only when no job was found,
					// and only then are a job and trigger created.
					if (!jobDetailName.equals("DEFAULT."+jobname)) {
						logger.log(Level.SEVERE,"Creating  "+jobname);
					
					jobDetail = CommonSchedulerUtil.createJobDetail(jobname, "DEFAULT", DatabaseBackup.class);
					// Quartz cron fields are seconds, minutes, hours, day of month, month and day
					// of week; ? leaves the day of week unset.
					PauseAwareCronTrigger pauseAwareCronTrigger = new PauseAwareCronTrigger(triggerName, "DEFAULT", "0 "+mins+" "+hours+" * * ?");
					scheduler.scheduleJob(jobDetail, pauseAwareCronTrigger);
					logger.log(Level.INFO,"-------PauseAwareCronTrigger time :  "+pauseAwareCronTrigger+" created sucessfully --------");
					logger.log(Level.INFO,"-------PauseAwareCronTrigger :  "+triggerName+" created sucessfully --------");
					}
				}

			} catch (Exception e) {
				logger.log(Level.SEVERE,"Exception reason :",e);
			}
		}
		}

	/**
	 * Removes the current trigger, then calls startJob so the stored time is read again. startJob
	 * schedules only when no job is found under the key, so a new time takes effect only if
	 * unscheduling also removed the job, which Quartz does for a non-durable job left with no
	 * triggers.
	 */
	public void reschedule() throws Exception{

		String jobname="oraclebackupjob";
		String triggerName="oraclebackupjobtrigger";
	  	Scheduler scheduler= null;
		Trigger trigger=null;
	  	
		scheduler= CommonUtil.getScheduler();
	 	scheduler.getJobDetail(new JobKey(jobname, "DEFAULT"));
		
		// Removing existing previous trigger
		scheduler = CommonUtil.getScheduler();
		trigger = scheduler.getTrigger(new TriggerKey(triggerName, "DEFAULT"));
		if(trigger!=null){
			scheduler.unscheduleJob(new TriggerKey("oraclebackupjobtrigger", "DEFAULT"));
			logger.log(Level.INFO, "removed existing schedule, for DatabaseBackup"+triggerName);
		}
		
		startJob();
	}

	/**
	 * This is used to send mail to configured user while backup failure.
	 */
	private static void notifyBackupFailure(Exception e) {
		// Mails only when SEND_MAIL_ON_DB_FULL_BKP_FAIL is TRUE in any case. The HTML body carries
		// host IP, name, canonical name, both versions and e.toString(). A non-empty
		// SEND_MAIL_TO_CUSTOMER value is used as a recipient, and a second mail goes to one of two
		// fixed internal lists. Every exception is logged and swallowed, so the caller's failure
		// path carries on.
		String GPC_CRNT_VERID = "";
		String GPC_INSTL_VERID = "";
		String CUSTOMER_SEND_MAIL = "";
		int SEND_MAIL_BKP = 0;
		int SEND_MAIL_CUSTOMER = 0;
		ResultSet res = null;
		try{
			logger.log(Level.INFO,"Entering into runmail");
			String versionQuery = "select GPC_INSTL_VERID,GPC_CRNT_VERID from gft_web_prod_config where GPC_PROD_ID='5' ";
	   		res = DatabaseUtil.getResultSet(versionQuery);
			if(res.next()){
				GPC_CRNT_VERID = res.getString("GPC_CRNT_VERID");
				GPC_INSTL_VERID = res.getString("GPC_INSTL_VERID");
			}
			DatabaseUtil.closeResultSet(res);
			try {
				String SEND_MAIL_ON_DB_FULL_BKP_FAIL = DatabaseUtil.getHqProperty("SEND_MAIL_ON_DB_FULL_BKP_FAIL");
				CUSTOMER_SEND_MAIL = DatabaseUtil.getHqProperty("SEND_MAIL_TO_CUSTOMER");
				if(SEND_MAIL_ON_DB_FULL_BKP_FAIL!=null){
				SEND_MAIL_BKP =  ("TRUE".equalsIgnoreCase(SEND_MAIL_ON_DB_FULL_BKP_FAIL))?1:0;
				}
				if(CUSTOMER_SEND_MAIL!=null){
				SEND_MAIL_CUSTOMER = ("".equalsIgnoreCase(CUSTOMER_SEND_MAIL))?0:1;
				}

			} catch (Exception e2) {
				// A failed property read leaves both flags at 0, so the method returns without
				// mailing.
				logger.log(Level.SEVERE,"Exception reason :"+e2);
			}
			if(SEND_MAIL_BKP==0){
				return;
			}
			logger.log(Level.INFO,"Entering into send mail runmail");
			SetupConfig.updateDefaultMailConfig();
			SendMailAuthenticationUtil sendMail = new SendMailAuthenticationUtil();
			StringBuilder mailValue = new StringBuilder(1000);
				String ip = null;
				String hostname = null;
				// getLocalHost can fail on name resolution; that exception is caught below, and
				// then no mail goes out.
				InetAddress inetAddr =InetAddress.getLocalHost();
				hostname = inetAddr.getHostName();
				ip = inetAddr.getHostAddress();
				String commonUrl = inetAddr.getCanonicalHostName();
				
				mailValue.append("<html> <b>");
				mailValue.append("Problem in Backup ");
				mailValue.append(lineSeparator);
				mailValue.append("<br> HOST IP: ");
				mailValue.append(ip);
				mailValue.append(lineSeparator);
				mailValue.append("<br> HOST NAME: ");
				mailValue.append(hostname);
				mailValue.append(lineSeparator);
				mailValue.append("<br> HQ Server: ");
				mailValue.append(commonUrl);
				mailValue.append(lineSeparator);
				mailValue.append("<br> HQ Main Version: ");
 				mailValue.append(GPC_INSTL_VERID);
				mailValue.append(lineSeparator);
				mailValue.append("<br> Radical Verson :");
				mailValue.append(GPC_CRNT_VERID);
 				mailValue.append(System.getProperty("line.separator"));
 				mailValue.append("<br> Exception : ");
				mailValue.append(e.toString());
				mailValue.append("<br> </b></html>").append(System.getProperty("line.separator"));
				if(SEND_MAIL_CUSTOMER!=0){
				sendMail.postMail(SetupConfig.defaultSendMailConfig, 
							new String[]{CUSTOMER_SEND_MAIL},
							null, 
							null,"no-reply@mailhost.example",
							"DataBaseBackup Status-Failed",
							mailValue.toString());
				}
				// A canonical host name inside one fixed domain, or MAILTOTEAM set to TRUE, routes
				// the mail to the test-environment lists with their own subject; all other hosts
				// mail the support list.
				if(commonUrl.indexOf("india.mailhost.example") >= 0 || "TRUE".equalsIgnoreCase(DatabaseUtil.getHqProperty("MAILTOTEAM"))){
			    	sendMail.postMail(SetupConfig.defaultSendMailConfig, 
							new String[]{"sqa-team@company.example","hq-team@company.example"},
							null, 
							null,"no-reply@mailhost.example",
							"DataBase Backup Status-Failed in Test Environment",
							mailValue.toString());
			    }else{
			    	sendMail.postMail(SetupConfig.defaultSendMailConfig, 
							new String[]{"hq-support@company.example"},
							null, 
							null,"no-reply@mailhost.example",
							"DataBaseBackup Status-Failed",
							mailValue.toString());
			    }
		} catch(MessagingException emessagin) {
			logger.log(Level.INFO, "Exception", emessagin);
		}catch (Exception e1) {
			logger.log(Level.INFO, "Exception", e1);
		}
	}

	/**
	 * Quotes a value so that the shell passes it on as literal text.
	 */
	private static String quoteForShell(String value, boolean windowsShell) {
		// String.valueOf turns null into the text "null". For cmd.exe each of ^ & | < > ( ) " % !
		// gets a caret in front, e.g. a&b becomes a^&b; otherwise the value is single-quoted and
		// each ' becomes '\'', so it's becomes 'it'\''s'.
		String text = String.valueOf(value);
		if (windowsShell) {
			return text.replaceAll("([\\^&|<>()\"%!])", "^$1");
		}
		return "'" + text.replace("'", "'\\''") + "'";
	}

	/**
	 * This method are used to return the day based on 3 character 
	 */
	private static String getDayAbbreviation() {
	    // Uses the default time zone, so the weekday is the server's local one; the three-letter
	    // English names do not depend on locale.
	    Calendar calendar = Calendar.getInstance();
	    // DAY_OF_WEEK is always one of the seven constants, so one case returns a name each time.
	    switch (calendar.get(Calendar.DAY_OF_WEEK)) {
	      case Calendar.SUNDAY:
	         return "Sun";
	      case Calendar.MONDAY:
	    	  return "Mon";
	      case Calendar.TUESDAY:
	    	  return "Tue";
	      case Calendar.WEDNESDAY:
	    	  return "Wed";
	      case Calendar.THURSDAY:
	    	  return "Thu";
	      case Calendar.FRIDAY:
	    	  return "Fri";
	      case Calendar.SATURDAY:
	    	  return "Sat";
	    }
	    assert false : "Invalid day of week: ";
	    return null;		
	}
	
	/**
	 * Standalone entry point: sets standalone connection mode, logs to log/backupgen.log with size
	 * 2*1024*1024 = 2,097,152 and count 2, and calls runBackup directly, skipping execute's
	 * enable, group and disk checks and the lock. An exception is logged and the process exits
	 * with status 1.
	 */
	public static void main(String[] args ){
		SetupConfig.connection_standalone = true;
		String LOG_FILE_DIRECTORY = "log";
 		String fileSeparator = System.getProperty("file.separator");
		
		File folder = new File(LOG_FILE_DIRECTORY);
		if(!folder.exists()){
			folder.mkdirs();
		}
		DebugUtil.setLoggerToFile(LOG_FILE_DIRECTORY+fileSeparator+"backupgen.log",2 * 1024 * 1024, 2, true);
		try {
			DatabaseBackup dbbkp=new DatabaseBackup();
			dbbkp.runBackup();
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception", e);
			System.exit(1);
		}
		
 	}  

}
