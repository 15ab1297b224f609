/*
 * Hands every intent it receives to the WeChat API, which calls onResp back with the parsed
 * answer. Only a successful SendAuth response starts TCWeiXin's login with its code. Any other
 * answer, or a refused login, just closes the screen. A successful login is reported through a
 * broadcast, not through this activity.
 */
package com.tc.tt.activity.wxapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tc.TCApplication;
import com.tc.TCStatusListener;
import com.tc.tt.activity.DQApplication;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * WeChat calls this screen back with the answer to a login request; an allowed login's code goes to
 * TCWeiXin, and once the user is read the login ends as the phone login does (broadcast 17).
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WXAPIFactory.createWXAPI(this, null).handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		// A reused instance receives the new callback here; setIntent keeps getIntent in step with
		// it.
		WXAPIFactory.createWXAPI(this, null).handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
			// finish() below runs right after the login starts, so the callback cannot rely on
			// this activity and sends its broadcast through the application context.
			final Context context = getApplicationContext();
			((TCApplication) getApplication()).getTCWeiXin().login(context, ((SendAuth.Resp) resp).code, new TCStatusListener() {
				@Override
				public void onTCStatus(boolean status, Object object) {
					// A failed login sends nothing, so listeners hear only about success.
					if (status) {
						context.sendBroadcast(new Intent(DQApplication.BROAD_CAST_FILTER).putExtra(DQApplication.BROAD_CAST_EVENT_KEY,
								DQApplication.BROAD_CAST_EVENT_ON_GOTO_LOGIN_FINISH));
					}
				}
			});
		}
		finish();
	}
}
