/*
 * Quartz job that, each time it fires, creates a new CustomerDbUtil and runs its dbDetail
 * collection and posting pass, ignoring the job context.
 */
package com.rennero.raymedi.webreporter.util.CustomerDbPack;

import java.util.logging.Logger;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class CustomerDbDetailJob implements Job{
	
	static Logger LOGGER = Logger.getLogger("CustomerDbDetailJob.class");
	
	@Override
	public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
	
		CustomerDbUtil dbUtil = new CustomerDbUtil();
		dbUtil.dbDetail();
	}
}
