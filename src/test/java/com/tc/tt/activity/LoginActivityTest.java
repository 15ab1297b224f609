/*
 * Checks phone-code login and WeChat login against the local stub server, which records requests
 * and issues verification codes and WeChat authorisations. Each test logs out first because the
 * user id persists in the application. Login works in steps: request a code, wait out or use it,
 * then submit. The WeChat answer reaches the app through WXEntryActivity.onResp, and a good code
 * leads to one token request, a saved user and one broadcast.
 */
package com.tc.tt.activity;

import static com.tc.TCTestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.tc.stub.DqRoutes;
import com.tc.stub.StubServer;
import com.tc.stub.WeixinRoutes;
import com.tc.tt.activity.activity.DQLoginActivity;
import com.tc.tt.activity.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Phone login with the code the server sends, and WeChat's login answer. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	@Test
	public void serversCodeLogsInAfterAWrongOneAndTheCountdownEnds() throws Exception {
		try (StubServer stub = StubServer.start()) {
			final DQLoginActivity login = Robolectric.buildActivity(DQLoginActivity.class).setup().get();
			DQUserInfo.logout(login.dqApplication);
			EditText phone = (EditText) login.findViewById(R.id.login_phone_et);
			EditText code = (EditText) login.findViewById(R.id.login_code_et);
			final TextView request = (TextView) login.findViewById(R.id.login_request_code);
			// Ten digits leave the request button disabled; the eleventh enables it.
			phone.setText("1380013800");
			assertFalse(request.isEnabled());
			phone.setText("13800138000");
			assertTrue(request.isEnabled());

			request.performClick();
			// waitFor returns once the progress dialog has closed, meaning the code request has
			// finished.
			waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return !login.getDQProgressDialog().isShowing();
				}
			});
			// The countdown has already dropped from 60 to 59, and both the button and the phone
			// field stay locked while it runs.
			assertEquals("59 秒", request.getText().toString());
			assertFalse(request.isEnabled() || phone.isEnabled());
			// Sixty seconds of looper time run the countdown to its end, which unlocks both views
			// and restores the button text.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
			assertTrue(request.isEnabled() && phone.isEnabled());
			assertEquals("获取验证码", request.getText().toString());

			// the phone number and its code travel over TLS
			assertTrue(stub.requestsTo("/getverifycode").get(0).url.startsWith("https://"));
			// codeFor returns the code the stub issued for this number; appending "0" makes a code
			// that cannot match it.
			String sent = stub.routeSet(DqRoutes.class).codeFor("13800138000");
			code.setText(sent + "0");
			login.findViewById(R.id.login_login).performClick();
			assertEquals("验证码不正确，请重试", ShadowToast.getTextOfLatestToast());
			// A wrong code only shows a toast: no user id is stored.
			assertNull(DQUserInfo.getUID(login.dqApplication));

			code.setText(sent);
			login.findViewById(R.id.login_login).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// A good code stores a user id made of "phone" and the number, and the screen finishes
			// with RESULT_OK.
			assertEquals("phone13800138000", DQUserInfo.getUID(login.dqApplication));
			assertTrue(login.isFinishing());
			assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		}
	}

	@Test
	public void badPhoneAndMissingWeChatOnlyToast() {
		DQLoginActivity login = Robolectric.buildActivity(DQLoginActivity.class).setup().get();
		DQUserInfo.logout(login.dqApplication);
		((EditText) login.findViewById(R.id.login_phone_et)).setText("123");
		login.findViewById(R.id.login_login).performClick();
		assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());

		// Robolectric has no WeChat installed, so the button only shows a toast and starts
		// nothing.
		login.findViewById(R.id.login_weixin).performClick();
		assertEquals("请先安装微信", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(login).getNextStartedActivity());
		assertNull(DQUserInfo.getUID(login.dqApplication));
		assertFalse(login.isFinishing());
	}

	/** WeChat's login answer, handed to the screen it calls back. */
	private static void answer(int errCode, String code) {
		// Builds the response as WeChat would send it and passes it straight to onResp; the entry
		// screen finishes whatever the outcome.
		SendAuth.Resp resp = new SendAuth.Resp();
		resp.errCode = errCode;
		resp.code = code;
		WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
		entry.onResp(resp);
		assertTrue(entry.isFinishing());
	}

	@Test
	public void weChatAnswerLogsInTheUserOfItsCodeOnly() throws Exception {
		try (StubServer stub = StubServer.start()) {
			final DQApplication app = (DQApplication) RuntimeEnvironment.getApplication();
			DQUserInfo.logout(app);
			WeixinRoutes weixin = stub.routeSet(WeixinRoutes.class);
			// Registers the app id and secret with the stub so that codes it approves for this app
			// can be exchanged.
			weixin.apps.put("YOUR_WEIXIN_APP_ID", "YOUR_WEIXIN_APP_SECRET");

			// A cancelled answer carries a valid code, yet the single token request counted below
			// shows it is never exchanged.
			answer(BaseResp.ErrCode.ERR_USER_CANCEL, weixin.approve("YOUR_WEIXIN_APP_ID", "alice"));
			// An unknown code is sent for exchange once and ends in the failure toast.
			answer(BaseResp.ErrCode.ERR_OK, "unknown-code");
			waitFor(() -> "微信登录失败，请重试".equals(ShadowToast.getTextOfLatestToast()));
			assertEquals(1, stub.requestsTo("/sns/oauth2/access_token").size());
			assertNull(DQUserInfo.getUID(app));

			answer(BaseResp.ErrCode.ERR_OK, weixin.approve("YOUR_WEIXIN_APP_ID", "alice"));
			waitFor(() -> DQUserInfo.getUID(app) != null);
			// The stored uid is the unionid the stub gave alice, not her name.
			assertEquals(weixin.unionids.get("alice"), DQUserInfo.getUID(app));
			assertEquals("alice", DQUserInfo.getUName(app));
			// Exactly one broadcast is sent, and its event extra is 17.
			assertEquals(1, shadowOf(app).getBroadcastIntents().size());
			assertEquals(17, shadowOf(app).getBroadcastIntents().get(0).getIntExtra(DQApplication.BROAD_CAST_EVENT_KEY, 0));
		}
	}
}
