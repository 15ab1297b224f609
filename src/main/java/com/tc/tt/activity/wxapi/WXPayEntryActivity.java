/*
 * Receives WeChat's payment callback the same way the login screen does. For pay responses only,
 * it reports a TCPayStatus to the one static listener. The screen then closes, whatever the answer
 * was.
 */
package com.tc.tt.activity.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tc.TCStatusListener;
import com.tc.pay.TCPayStatus;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * WeChat calls this screen back with the result of a payment; the result goes to the listener the
 * paying page set, as a TCPayStatus.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

	/**
	 * Static, so the paying page can set it before WeChat starts this activity; one listener is
	 * shared by every payment.
	 */
	private static TCStatusListener payStatusListner;

	public static void setPayStatusListner(TCStatusListener listener) {
		payStatusListner = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WXAPIFactory.createWXAPI(this, null).handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		WXAPIFactory.createWXAPI(this, null).handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		// With no listener set, the result is dropped.
		if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX && payStatusListner != null) {
			// errCode maps to three outcomes: ERR_OK gives Success, ERR_USER_CANCEL gives Cancel,
			// and anything else gives Failed. The boolean is true only for Success, so a cancel
			// arrives as onTCStatus(false, Cancel).
			TCPayStatus status = resp.errCode == BaseResp.ErrCode.ERR_OK ? TCPayStatus.Success
					: resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL ? TCPayStatus.Cancel : TCPayStatus.Failed;
			payStatusListner.onTCStatus(status == TCPayStatus.Success, status);
		}
		finish();
	}
}
