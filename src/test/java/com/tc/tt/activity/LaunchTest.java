/*
 * Drives the launch flow through the cover, welcome and main screens, advancing the main looper's
 * fake clock to release the cover's delayed step. The first test depends on first-run state
 * surviving between its activities, so its three stages must stay in order. Without mounted
 * storage the cover finishes at once and starts nothing.
 */
package com.tc.tt.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.tc.tt.activity.activity.DQCoverActivity;
import com.tc.tt.activity.activity.DQMainActivity;
import com.tc.tt.activity.activity.DQWelcomeActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** The cover leads to the welcome pager on the first run and to the main screen after it. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	/**
	 * Runs the main-looper tasks due within waitMillis, then pops the next started intent; each
	 * call consumes it, so a later call sees only newer starts or null.
	 */
	static Intent nextScreen(Activity from, long waitMillis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(waitMillis));
		return shadowOf(from).getNextStartedActivity();
	}

	@Test
	public void firstRunWelcomesThenLaterRunsGoStraightToMain() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		DQCoverActivity cover = Robolectric.buildActivity(DQCoverActivity.class).setup().get();
		// Nothing starts within 400 ms, but 100 ms more (500 in all) starts the welcome screen,
		// which bounds the cover's delay.
		assertNull(nextScreen(cover, 400));
		Intent welcome = nextScreen(cover, 100);
		assertEquals(DQWelcomeActivity.class.getName(), welcome.getComponent().getClassName());
		assertTrue(cover.isFinishing());

		DQWelcomeActivity welcomeActivity = Robolectric.buildActivity(DQWelcomeActivity.class, welcome).setup().get();
		ViewPager pager = (ViewPager) ((ViewGroup) welcomeActivity.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(4, pager.getAdapter().getCount());
		pager.setCurrentItem(3);
		shadowOf(Looper.getMainLooper()).idle();
		int leading = 0;
		// performClick is true only when a click listener ran, so this counts the pager children
		// that react; exactly one should, and it starts main.
		for (int i = 0; i < pager.getChildCount(); i++) {
			leading += pager.getChildAt(i).performClick() ? 1 : 0;
		}
		assertEquals(1, leading);
		assertEquals(DQMainActivity.class.getName(), shadowOf(welcomeActivity).getNextStartedActivity().getComponent().getClassName());

		// The earlier stages already passed the welcome screen, so this cover goes straight to
		// main.
		DQCoverActivity secondRun = Robolectric.buildActivity(DQCoverActivity.class).setup().get();
		assertEquals(DQMainActivity.class.getName(), nextScreen(secondRun, 500).getComponent().getClassName());
	}

	@Test
	public void withoutStorageTheCoverJustCloses() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		DQCoverActivity cover = Robolectric.buildActivity(DQCoverActivity.class).setup().get();
		assertTrue(cover.isFinishing());
		assertNull(nextScreen(cover, 1000));
	}
}
