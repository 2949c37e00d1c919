/*
 * Defines a Quartz cron trigger that counts its own firings and whose toString prints key, class,
 * calendar, misfire instruction and next fire time. Both next-fire-time getters return the
 * parent's value unchanged; DatabaseBackup logs this toString after scheduling its job.
 */
package com.rennero.raymedi.common.util;

import java.text.ParseException;
import java.util.Date;
import java.util.logging.Logger;

import org.quartz.Calendar;
import org.quartz.impl.triggers.CronTriggerImpl;

public class PauseAwareCronTrigger extends CronTriggerImpl {

	static {
		Logger.getLogger("PauseAwareCronTrigger.class");
	}

	/**
	 * Starts at 0 for each instance and goes up each time Quartz calls triggered, before the
	 * parent advances the schedule.
	 */
	private int timesTriggered;

	public PauseAwareCronTrigger (String name, String group, String cronExpression) throws ParseException {
		super(name, group, cronExpression);
		timesTriggered = 0;
	}

	public int getTimesTriggered() {
		return timesTriggered;
	}

	@Override
	public void triggered(Calendar calendar) {
		timesTriggered++;
		super.triggered(calendar);
	}

	public Date getOriginalNextFireTime () {
		return super.getNextFireTime();
	}

	@Override
	public Date getNextFireTime () {
		return super.getNextFireTime();
		
		
	}

	@Override
	public String toString () {
		return "Trigger '" 
			+ getFullName() + "':"
			+ "  triggerClass: '" + getClass().getName()
			+ " calendar: '" + getCalendarName() + "'"
			+ " misfireInstruction: " + getMisfireInstruction()
			+ " nextFireTime: " + getOriginalNextFireTime();
	}
}
