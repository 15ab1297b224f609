/*
 * Sends Baidu-push-style broadcasts to the application and checks which of them become
 * notifications. push builds the message JSON (title, description, and custom_content.tcurl), adds
 * the test flag when asked, limits the broadcast to this package, and idles so the receiver runs.
 * The first test binds first and then checks where the notification's tap leads. The second shows
 * that test messages and messages sent while push is disabled produce nothing.
 */
package com.tc.tt.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.tc.tt.activity.activity.DQCoverActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPendingIntent;

/** Push binds and turns messages into notifications while push is enabled. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private final DQApplication app = (DQApplication) RuntimeEnvironment.getApplication();
	private final ShadowNotificationManager notifications =
			shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

	private void push(String title, String url, boolean test) throws Exception {
		JSONObject message = new JSONObject().put("title", title).put("description", "text of " + title)
				.put("custom_content", new JSONObject().put("tcurl", url));
		if (test) {
			message.put("test", 1);
		}
		// setPackage keeps the broadcast inside this app, where the push receiver is registered.
		app.sendBroadcast(new Intent("com.baidu.android.pushservice.action.MESSAGE").setPackage(app.getPackageName())
				.putExtra("message_string", message.toString()));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void bindSavesIdsAndMessagesBecomeNotifications() throws Exception {
		DQApplication.startBPush(app);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(DQApplication.isBPushStartWork());

		push("Sale", "http://b2b.shop.example/duoqu/sale", false);
		assertEquals(1, notifications.size());
		Notification n = notifications.getAllNotifications().get(0);
		// The notification's pending intent opens DQCoverActivity, with the tcurl as its data and
		// the title as an extra.
		Intent open = ((ShadowPendingIntent) shadowOf(n.contentIntent)).getSavedIntent();
		assertEquals(DQCoverActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("http://b2b.shop.example/duoqu/sale", open.getDataString());
		assertEquals("Sale", open.getStringExtra(DQPushMessageReceiver.KEY_PUSH_TITLE));
	}

	@Test
	public void testMessagesAndDisabledPushShowNothing() throws Exception {
		// A message flagged test=1 adds no notification, even with push enabled.
		push("Probe", "start://", true);
		app.setPushEnable(false);
		push("Sale", "start://", false);
		assertEquals(0, notifications.size());
		app.setPushEnable(true);
		// Turning push back on restores notifications: one message, one notification.
		push("Sale", "start://", false);
		assertEquals(1, notifications.size());
	}
}
