package com.oblerex.util.scheduler;

public class SchedulerModule
{
	private static volatile boolean s_waitForJobsToComplete = true;

	/**
	 * @param wait whether a shutdown waits for running jobs to complete
	 */
	public static void setWaitForJobsToComplete(boolean wait)
	{
		s_waitForJobsToComplete = wait;
	}

	public static boolean isWaitForJobsToComplete()
	{
		return s_waitForJobsToComplete;
	}
}
