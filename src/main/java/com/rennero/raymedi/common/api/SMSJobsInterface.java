package com.rennero.raymedi.common.api;

/**
 * A family of scheduled jobs that can be started and stopped as a whole.
 */
public interface SMSJobsInterface {

	void startJob();

	void stopJob();
}
