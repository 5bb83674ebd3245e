package com.ixnorel.lib.common;

/**
 * Calls whose checked exceptions are of no interest to the caller.
 */
public class QuietWrapper {

	/**
	 * Sleeps for the given milliseconds; an interrupt ends the sleep early and keeps the thread's
	 * interrupt flag set.
	 */
	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
