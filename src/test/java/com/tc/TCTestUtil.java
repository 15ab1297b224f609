/*
 * Provides the polling wait that the Robolectric tests use for results arriving from other
 * threads.
 */
package com.tc;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

/**
 * The tests' wait for background work.
 */
public class TCTestUtil {

	/** Runs the main looper until the condition holds (background work and the stub server run meanwhile). */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// Sets a 10-second deadline. The condition is checked after each looper idle, followed by
		// 20 ms of real sleep, and missing the deadline throws AssertionError.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}
}
