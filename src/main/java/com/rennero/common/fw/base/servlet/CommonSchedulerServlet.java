/*
 * Registers Quartz jobs from database trigger configuration and, when a job fires, calls the
 * configured methods by reflection. init first loads every active detail row (class, method,
 * parameters) into a static list, then reads the header rows for this process group. For each
 * header it skips jobs that already exist, runs an optional check, and schedules either a cron
 * trigger or a repeating simple trigger. Each job stores its trigger id in the job data. The job
 * class is this servlet itself, so execute runs on instances Quartz creates and relies on the
 * static list and the shared running-flag map. destroy shuts the scheduler down.
 */
package com.rennero.common.fw.base.servlet;

import com.rennero.common.fw.io.util.CommOutboundUtil;
import com.rennero.raymedi.common.util.CommonSchedulerUtil;
import com.rennero.raymedi.common.util.CommonUtil;
import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.Scheduler;

public class CommonSchedulerServlet extends HttpServlet implements Job {

	private static final Logger logger = Logger.getLogger("CommonSchedulerServlet.class");

	/**
	 * Maps a trigger id to whether a run is in progress. It is static so every job instance Quartz
	 * creates sees the same flags, and it is only read or written while synchronized on itself.
	 */
	private static final HashMap<Integer, Boolean> executingTriggers = new HashMap<Integer, Boolean>();

	/**
	 * Built once at class load with the process group id concatenated in. It selects active
	 * headers for this group or for -1, which matches any group, ordered by trigger id.
	 */
	private static final String triggerQuery = "select " + "TRIGGER_ID,TRIGGER_NAME,TRG_GROUP_NAME,TRIGGER_DESC,"
			+ "TRIGGER_TYPE,LAYER_CODE,TRG_EXPRESSION,CHK_QRY,CHK_TYPE " + "from auto_trigger_config_hdr " + " where STATUS='ACTIVE' " + " AND (CPGM_PROCESS_GROUP_ID="
			+ ConnectionUtil.proccesGroupID + " or CPGM_PROCESS_GROUP_ID=-1) " + " order by TRIGGER_ID";

	/**
	 * Filled by init and read by execute. It is static because execute runs on separate instances
	 * created by Quartz, not on the servlet instance that loaded it.
	 */
	private static ArrayList<TriggerDetail> triggerDetails = new ArrayList<TriggerDetail>();

	/**
	 * One step of a trigger. sequenceNo is only used to identify the step in error logs.
	 */
	private class TriggerDetail {

		private int triggerId;

		private int sequenceNo;

		private String className;

		private String methodName;

		private String params;

		private TriggerDetail(int triggerId, int sequenceNo, String className, String methodName, String params) {
			this.triggerId = triggerId;
			this.sequenceNo = sequenceNo;
			this.className = className;
			this.methodName = methodName;
			this.params = params;
		}
	}// TriggerDetail

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		try {
			try {
				Connection dbConn = ConnectionUtil.getConnection();
				try {
					Statement stmt = dbConn.createStatement();
					try {
						// Filtering on the joined header's STATUS keeps steps of inactive triggers
						// out. Ordering by trigger id then SNO makes execute run each trigger's
						// steps in sequence order.
						ResultSet rs = stmt.executeQuery(
								"select D.TRIGGER_ID,SNO,CLASS_NAME,METHOD_NAME,PARAM,IS_THREAD " + "from auto_trigger_config_dtl D left join auto_trigger_config_hdr H"
										+ " on (D.TRIGGER_ID=H.TRIGGER_ID) " + " WHERE STATUS='ACTIVE' order by D.TRIGGER_ID,SNO");
						try {
							while(rs.next()) {
							    triggerDetails.add(new TriggerDetail(rs.getInt("TRIGGER_ID"), rs.getInt("SNO"), rs.getString("CLASS_NAME"), rs.getString("METHOD_NAME"), rs.getString("PARAM")));
                            }
						} finally {
						    if(rs != null) {
						        rs.close();
                            }
						}
					} finally {
                        if(stmt != null) {
                            stmt.close();
                        }
					}
				} finally {
                    if(dbConn != null) {
                        dbConn.close();
                    }
				}
			} catch (Exception ex) {
				logger.log(Level.SEVERE, "exception ", ex);
			}
			// Its class is what createJobDetail registers as the job class.
			final CommonSchedulerServlet thisObj = this;
			Connection conn = null;
			ResultSet rs = null;

			try {
				conn = ConnectionUtil.getConnection();
				rs = DatabaseUtil.getResultSet(conn, triggerQuery);
				logger.log(Level.INFO, "\n***********qry********: " + triggerQuery + "\n*********system name********: " + InetAddress.getLocalHost().getHostName());
				while(rs.next()) {
					final int triggerId = rs.getInt("TRIGGER_ID");
					final String triggerName = rs.getString("TRIGGER_NAME");
					logger.log(Level.INFO,
							"******triggerid****: " + triggerId + "******trigger name ****: " + triggerName + "***system name***: " + InetAddress.getLocalHost().getHostName());
					final String triggerGroupName = rs.getString("TRG_GROUP_NAME");
					final String triggerType = rs.getString("TRIGGER_TYPE");
					final String trgExp = rs.getString("TRG_EXPRESSION");
					final String chkQry = rs.getString("CHK_QRY");
					final String chkType = rs.getString("CHK_TYPE");
					boolean executeTrigger = true;
					Scheduler sche = CommonUtil.getScheduler();
					CommonSchedulerUtil.validateTrigger(triggerName, triggerGroupName);
                    // A job already registered under this name and group is skipped, so calling
                    // init again does not schedule it twice.
                    JobDetail job = sche.getJobDetail(new JobKey(triggerName, triggerGroupName));
                    String triggerAndGroupName = "";
                    if (job != null) {
                        triggerAndGroupName = job.getKey().toString();
                        logger.log(Level.SEVERE, triggerAndGroupName + "_job Already exists ");
                        continue;
                    }
					// The check runs only when CHK_QRY is non-null, non-empty and not the literal
					// "null". Type "1" requires the query to return a record, type "2" uses the
					// eval result, and any other type leaves the trigger enabled.
					if(chkQry != null && !"null".equalsIgnoreCase(chkQry) && !"".equals(chkQry)) {
                        if("1".equals(chkType)) {
                            executeTrigger = DatabaseUtil.isRecordExists(conn, chkQry);
                        } else if("2".equals(chkType)) {
                            executeTrigger = CommOutboundUtil.getStringUsingEval(chkQry);
                        }
                    }
					if(executeTrigger && (!(triggerAndGroupName.equals((triggerGroupName + '.' + triggerName))))) {
						logger.log(Level.SEVERE, " Creating " + triggerAndGroupName + " job ");
						JobDetail jd = CommonSchedulerUtil.createJobDetail(triggerName, triggerGroupName, thisObj.getClass());
						// execute reads this key back to find the matching detail rows.
						jd.getJobDataMap().put("TriggerId", triggerId);
						// Type "2" treats TRG_EXPRESSION as a cron expression and type "1" as a
						// repeat interval. For any other type the job detail is built but nothing
						// is scheduled.
						if("2".equals(triggerType)) {
                            sche.scheduleJob(jd, CommonSchedulerUtil.createCronTrigger(triggerName, triggerGroupName, trgExp));
                        } else if("1".equals(triggerType)) {
                            long currentTime = System.currentTimeMillis();
                            long startTimeMs = currentTime + (1 * 60 * 1000); // start one minute from now

                            // trigger expression holds the interval in milliseconds; fall back to 60 seconds
                            int seconds = 0;
                            try {
                                seconds = Integer.parseInt(trgExp);
                                // Integer division turns milliseconds into seconds: "300000" gives
                                // 300, "1500" gives 1 and "500" gives 0. A null or non-numeric
                                // value throws NumberFormatException and falls back to 60.
                                seconds = seconds / 1000;
                            } catch (NumberFormatException formatException) {
                                seconds = 60;
                            }
                            sche.scheduleJob(jd, CommonSchedulerUtil.createRepeatForeverSimpleTrigger(triggerName, triggerGroupName, new Date(startTimeMs), seconds));
                        }
					}
				}
			} catch (Exception exce) {
				logger.log(Level.SEVERE, "exception ", exce);
				// The outer catch logs this a second time and swallows it, so servlet init still
				// succeeds. The finally block closes the result set and connection first.
				throw exce;
			} finally {
				DatabaseUtil.closeStatement(rs);
				DatabaseUtil.closeConnection(conn);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception reason :", e);
		}
	}

	@Override
	public void execute(JobExecutionContext jExeCtx) throws JobExecutionException {
		JobDetail jobDetail = jExeCtx.getJobDetail();
		JobDataMap jobDataMap = jobDetail.getJobDataMap();
		int triggerId = jobDataMap.getInt("TriggerId");
		// skip while a previous run of the same trigger is still executing
		synchronized (executingTriggers) {
			Boolean running = executingTriggers.get(triggerId);
			if(running != null && running) {
				return;
			}
			executingTriggers.put(triggerId, true);
		}
		// Every detail with a matching id runs in list order. An exception in one step is logged
		// and the loop moves on to the next step.
		for(TriggerDetail det:triggerDetails) {
			if(det.triggerId == triggerId) {
				Class[] paramTypes = {};
				Object[] paramValues = {};
				try {
					// A comma-separated value becomes String arguments: "a,b" calls method(String,
					// String) with "a" and "b". Values are not trimmed, so "a, b" passes " b", and
					// split drops trailing empty parts, so "a,b," still gives two arguments. A
					// null, empty or "null" value calls the no-argument method.
					if(det.params != null && !"".equalsIgnoreCase(det.params) && !"null".equalsIgnoreCase(det.params)) {
						if(det.params.contains(",")) {
							String[] paramStrValues = det.params.split(",");
							paramTypes = new Class[paramStrValues.length];
							paramValues = new Object[paramStrValues.length];
							for(int i = 0; i < paramStrValues.length; i++) {
								paramTypes[i] = java.lang.String.class;
								paramValues[i] = new String(paramStrValues[i]);
							}
						} else {
							paramTypes = new Class[1];
							paramValues = new Object[1];
							paramTypes[0] = java.lang.String.class;
							paramValues[0] = new String(det.params);
						}
					}
					logger.log(Level.SEVERE, "className = " + det.className + " and methodName = " + det.methodName);
					Class clsObject = Class.forName(det.className);
					// A fresh instance is created for every step, so the target class needs an
					// accessible no-argument constructor.
					Object objTrigger = clsObject.newInstance();
					Method method = clsObject.getMethod(det.methodName, paramTypes);
					method.invoke(objTrigger, paramValues);
				} catch (Exception e) {
					logger.log(Level.SEVERE, "Problem while executing auto trigger with id = " + det.triggerId + " and sno = " + det.sequenceNo, e);
				}
			}
		}
		// The flag is cleared only after all steps have run, which lets the next firing of this
		// trigger proceed.
		synchronized (executingTriggers) {
			executingTriggers.put(triggerId, false);
		}
		logger.info("TriggerId:>>>>>>>>. " + triggerId);
	}

	@Override
	public void destroy() {
		try {
			Scheduler sche = CommonUtil.getScheduler();
			if(sche != null) {
                // Passing true waits for jobs that are currently executing to finish before the
                // shutdown completes.
                sche.shutdown(true);
            }
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception reason :", e);
		}
	}
}
