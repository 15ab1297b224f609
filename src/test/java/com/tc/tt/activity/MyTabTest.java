/*
 * Covers the rows of the "my" tab. Before each test the user is logged out, a 2048-byte file is
 * put in the app cache root and the main screen is moved to tab 3. The controller field is kept so
 * tests can drive pause, resume and destroy. Rows that need a login start DQLoginActivity for a
 * result, and the wanted page opens only on RESULT_OK. The last test keeps the shared async pool
 * busy so the cache clear finishes only after the screen is gone.
 */
package com.tc.tt.activity;

import static com.tc.TCTestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.tc.TCApplication;
import com.tc.tt.activity.activity.DQLoginActivity;
import com.tc.tt.activity.activity.DQMainActivity;
import com.tc.tt.activity.activity.DQWebViewActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The "my" tab's rows. */
@RunWith(RobolectricTestRunner.class)
public class MyTabTest {

	private ActivityController<DQMainActivity> controller;
	private DQMainActivity main;

	@Before
	public void openMyTab() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		DQUserInfo.logout((TCApplication) RuntimeEnvironment.getApplication());
		controller = Robolectric.buildActivity(DQMainActivity.class).setup();
		main = controller.get();
		// 2048 bytes is what makes the tab show "2K" in the cache test.
		FileOutputStream cached = new FileOutputStream(new File(TCApplication.appCacheRoot, "page.cache"));
		cached.write(new byte[2048]);
		cached.close();
		main.main_tab_btns[3].performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
	}

	/**
	 * Clicks a row, checks that it opened DQWebViewActivity, and returns its page type extra, or 0
	 * if the extra is missing.
	 */
	private int clickForWebType(int row) {
		main.findViewById(row).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(DQWebViewActivity.class.getName(), next.getComponent().getClassName());
		return next.getIntExtra("INTENT_KEY_DQWEB_TYPE", 0);
	}

	/**
	 * Presses the positive button of the latest dialog and runs the main-looper tasks it queued.
	 */
	private static void confirm() {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void ordersAndCouponsOpenAfterLoginThenHistoryAboutUsAndLogout() {
		TextView account = (TextView) main.findViewById(R.id.my_account_tv);
		assertEquals("登录", account.getText().toString());
		main.findViewById(R.id.my_order).performClick();
		IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(DQLoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// A cancelled login starts nothing, so the order page is not opened.
		shadowOf(main).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(main).getNextStartedActivity());
		// The user is logged in before the OK result, because the tab checks login state when the
		// result arrives, then opens the order page with type 7.
		DQUserInfo.loginByPhone(main, "13800138000");
		shadowOf(main).receiveResult(login.intent, Activity.RESULT_OK, null);
		assertEquals(7, shadowOf(main).getNextStartedActivity().getIntExtra("INTENT_KEY_DQWEB_TYPE", 0));

		assertEquals(17, clickForWebType(R.id.my_coupon));
		assertEquals(27, clickForWebType(R.id.my_history));
		assertEquals(37, clickForWebType(R.id.my_aboutus));

		// Pause and resume make the tab read the account again, so it shows the phone number.
		controller.pause().resume();
		assertEquals("13800138000", account.getText().toString());
		main.findViewById(R.id.my_account).performClick();
		// Tapping the account while logged in asks before logging out; confirming clears the uid
		// and restores the login label.
		confirm();
		assertNull(DQUserInfo.getUID(main.dqApplication));
		assertEquals("登录", account.getText().toString());
	}

	@Test
	public void cacheSizeIsShownAndClearedAfterAsking() throws Exception {
		final TextView size = (TextView) main.findViewById(R.id.my_cache_tv);
		assertEquals("2K", size.getText().toString());
		main.findViewById(R.id.my_cache).performClick();
		confirm();
		// The clear runs off the main thread, so this waits until the size label reads "0B".
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "0B".equals(size.getText().toString());
			}
		});
		assertFalse(new File(TCApplication.appCacheRoot, "page.cache").exists());
	}

	@Test
	public void cacheClearEndsAfterTheScreenHasGone() throws Exception {
		// the workers are kept busy until the screen has gone
		final CountDownLatch gone = new CountDownLatch(1);
		// Five blocking tasks hold the pool until the latch opens, so the clear job queued by
		// confirm cannot run until after destroy.
		for (int i = 0; i < 5; i++) {
			TCApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR.execute(() -> {
				try {
					gone.await();
				} catch (InterruptedException e) {
				}
			});
		}
		main.findViewById(R.id.my_cache).performClick();
		confirm();
		controller.pause().stop().destroy();
		gone.countDown();
		// The toast still appears even though the clear ends after the screen was destroyed.
		waitFor(() -> "已清空缓存！".equals(ShadowToast.getTextOfLatestToast()));
	}
}
