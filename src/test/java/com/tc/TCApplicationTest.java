/*
 * Runs against the real TCApplication under Robolectric, with a StubServer running for the first
 * part of the time test.
 */
package com.tc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.tc.stub.StubServer;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The program's application: server time, token store, ticker notifications. */
@RunWith(RobolectricTestRunner.class)
public class TCApplicationTest {

	private final TCApplication app = (TCApplication) RuntimeEnvironment.getApplication();

	/**
	 * True when server time minus device time, in seconds, is within 1 of the given offset; for
	 * example, server 1003600 against device 1000000 gives 3600.
	 */
	private static Callable<Boolean> offsetIs(final long seconds) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return Math.abs(TCApplication.getServerTime() - System.currentTimeMillis() / 1000 - seconds) <= 1;
			}
		};
	}

	@Test
	public void serverTimeFollowsTheTimeServiceAndFallsBackToTheDevice() throws Exception {
		try (StubServer stub = StubServer.start()) {
			stub.clockOffsetSeconds = 3600;
			// The time-change broadcast makes the app ask the time service again.
			app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
			TCTestUtil.waitFor(offsetIs(3600));
		}
		// With the stub closed, the service cannot be reached, so after a timezone change the
		// offset must return to 0.
		app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
		TCTestUtil.waitFor(offsetIs(0));
	}

	@Test
	public void tokenIsStoredAndTickersLeaveNoNotification() {
		assertNull(app.getTCToken());
		app.setTCToken("token-1");
		assertEquals("token-1", app.getTCToken());

		// A success notice appears only as a ticker, so nothing stays in the notification list.
		app.showSendSuccessNotification();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
	}
}
