/*
 * Sends push bind broadcasts to the app so that the manifest receiver handles them, with a stub
 * server for the token registration. A nonzero error_msg must leave no device token and no push
 * start. Error 0 stores the appid and joins channel_id and user_id with '-' into the device token,
 * so "123" and "456" give "123-456", and then registers that token.
 */
package com.tc.tt.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.tc.TCTestUtil;
import com.tc.stub.StubServer;
import com.tc.stub.TtRoutes;
import com.tc.tt.TTActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Baidu bind result, delivered to the receiver registered in the manifest. */
@RunWith(RobolectricTestRunner.class)
public class BaiduPushMessageReceiverTest {

	/**
	 * The content extra is JSON bytes under response_params; only error_msg varies between the
	 * cases.
	 */
	private static Intent bind(int error) {
		return new Intent("com.baidu.android.pushservice.action.RECEIVE").putExtra("method", "method_bind").putExtra("error_msg", error)
				.putExtra("content", "{\"response_params\":{\"appid\":\"77\",\"channel_id\":\"123\",\"user_id\":\"456\"}}".getBytes());
	}

	@Test
	public void bindSavesDeviceTokenAndRegistersIt() throws Exception {
		try (StubServer stub = StubServer.start()) {
			Application app = RuntimeEnvironment.getApplication();
			SharedPreferences sp = app.getSharedPreferences("TC_OAUTH_TOKEN", Context.MODE_PRIVATE);
			TTActivity.pushStarted = false;

			app.sendBroadcast(bind(30607));
			// Idling lets the receiver run before the preferences are read.
			shadowOf(Looper.getMainLooper()).idle();
			assertNull(sp.getString("device_token", null));
			assertFalse(TTActivity.pushStarted);

			app.sendBroadcast(bind(0));
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("77", sp.getString("appid", null));
			assertEquals("123-456", sp.getString("device_token", null));
			final TtRoutes tt = stub.routeSet(TtRoutes.class);
			// Registration happens off the main thread, so the test waits until push has started
			// and the stub has seen the token.
			TCTestUtil.waitFor(() -> TTActivity.pushStarted && tt.deviceTokens.containsKey("123-456"));
		}
	}
}
