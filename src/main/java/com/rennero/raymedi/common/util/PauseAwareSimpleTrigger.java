/*
 * Defines a Quartz simple trigger whose constructor sets the reschedule-now misfire rule, with a
 * toString that prints key, class, calendar, misfire instruction and next fire time. Both
 * next-fire-time getters return the parent's value unchanged.
 */
package com.rennero.raymedi.common.util;

import java.util.Date;
import java.util.logging.Logger;

import org.quartz.impl.triggers.SimpleTriggerImpl;

public class PauseAwareSimpleTrigger extends SimpleTriggerImpl {

	static {
		Logger.getLogger("PauseAwareSimpleTrigger.class");
	}


	public PauseAwareSimpleTrigger(String name, String group, Date startTime, Date endTime, int repeatCount, long repeatInterval) {
		// repeatInterval is in milliseconds, as for any Quartz simple trigger; endTime may bound
		// the repeats.
		super(name, group, startTime, endTime, repeatCount, repeatInterval);
		// reschedule now with the existing repeat count
		super.setMisfireInstruction(MISFIRE_INSTRUCTION_RESCHEDULE_NOW_WITH_EXISTING_REPEAT_COUNT);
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
