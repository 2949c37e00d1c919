/*
 * Wraps the Quartz builders and the scheduler that CommonUtil.getScheduler starts on first use.
 * Callers build a JobDetail and a trigger here, then hand both to scheduleJob. validateTrigger
 * clears a stale trigger first, so that a new scheduleJob under the same key is not refused.
 */
package com.rennero.raymedi.common.util;

import java.text.ParseException;
import java.util.Date;

import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;

/**
 * Builds, schedules and removes jobs on the application's scheduler.
 */
public final class CommonSchedulerUtil {

	private CommonSchedulerUtil() {
	}

	/** Removes a trigger with this key that lost its job or can no longer fire, so that it can be scheduled again. */
	public static void validateTrigger(String triggerName, String groupName) throws SchedulerException {
		TriggerKey key = TriggerKey.triggerKey(triggerName, groupName);
		Trigger t = CommonUtil.getScheduler().getTrigger(key);
		// A null next fire time means the trigger will never fire again; a trigger whose job is
		// gone is removed as well.
		if (t != null && (t.getNextFireTime() == null || !CommonUtil.getScheduler().checkExists(t.getJobKey()))) {
			CommonUtil.getScheduler().unscheduleJob(key);
		}
	}

	/**
	 * The job is not made durable, so Quartz deletes it once its last trigger is removed.
	 */
	public static JobDetail createJobDetail(String name, String group, Class<? extends Job> jobClass) throws SchedulerException {
		return JobBuilder.newJob(jobClass).withIdentity(name, group).build();
	}

	public static CronTrigger createCronTrigger(String name, String group, String cronExpression) throws SchedulerException {
		try {
			// Parsing first turns a bad expression into a SchedulerException that names it,
			// instead of the runtime exception cronSchedule would throw.
			new org.quartz.CronExpression(cronExpression);
		} catch (ParseException e) {
			throw new SchedulerException("Invalid cron expression " + cronExpression, e);
		}
		return TriggerBuilder.newTrigger().withIdentity(name, group)
				.withSchedule(CronScheduleBuilder.cronSchedule(cronExpression)).build();
	}

	/**
	 * For example, an interval of 60 fires at startTime and then every minute, with no end.
	 */
	public static SimpleTrigger createRepeatForeverSimpleTrigger(String name, String group, Date startTime, int intervalSeconds) {
		return TriggerBuilder.newTrigger().withIdentity(name, group).startAt(startTime)
				.withSchedule(SimpleScheduleBuilder.repeatSecondlyForever(intervalSeconds)).build();
	}

	public static boolean isJobExists(String name, String group) throws SchedulerException {
		return CommonUtil.getScheduler().checkExists(JobKey.jobKey(name, group));
	}

	/**
	 * Quartz refuses the call if the job key or the trigger key is already scheduled.
	 */
	public static void scheduleJob(JobDetail job, Trigger trigger) throws SchedulerException {
		CommonUtil.getScheduler().scheduleJob(job, trigger);
	}

	/** Removes the trigger; an unknown trigger is passed over, a scheduler failure only logged. */
	public static void unScheduleTrigger(String triggerName, String group) {
		// unscheduleJob returns false for an unknown key rather than throwing, so no check is
		// needed first.
		try {
			CommonUtil.getScheduler().unscheduleJob(TriggerKey.triggerKey(triggerName, group));
		} catch (SchedulerException e) {
			java.util.logging.Logger.getLogger(CommonSchedulerUtil.class.getName())
					.log(java.util.logging.Level.WARNING, "Trigger " + group + "." + triggerName + " not unscheduled", e);
		}
	}
}
