/*
 * Builds the bind screen with a BIND_TYPE extra of "SINA" and sends the application's
 * login-finished broadcast. After the main looper has run, the screen must be finishing with
 * RESULT_OK.
 */
package com.tc.tt.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.tc.tt.activity.activity.DQBindActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A login elsewhere ends the bind screen (the bind itself is in com.tc.sns.TCBindActivityTest). */
@RunWith(RobolectricTestRunner.class)
public class BindActivityTest {

	@Test
	public void loginBroadcastEndsTheBindWithResultOk() {
		DQBindActivity bind = Robolectric.buildActivity(DQBindActivity.class, new Intent().putExtra("BIND_TYPE", "SINA")).setup().get();
		bind.sendBroadcast(new Intent(DQApplication.BROAD_CAST_FILTER).putExtra(DQApplication.BROAD_CAST_EVENT_KEY, DQApplication.BROAD_CAST_EVENT_ON_GOTO_LOGIN_FINISH));
		// The broadcast is delivered only when the main looper is idled; without this, the
		// assertions would run before the receiver does.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(bind.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(bind).getResultCode());
	}
}
