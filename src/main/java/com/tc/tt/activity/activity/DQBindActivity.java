/*
 * Bind screen built on TCBindActivity. It supplies the app logo, treats a successful bind as a
 * normal success, and does nothing when WeChat bind is clicked. For as long as it exists, it
 * listens for app broadcasts and closes with RESULT_OK when the login-finished event arrives.
 */
package com.tc.tt.activity.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.tc.sns.TCBindActivity;
import com.tc.tt.activity.DQApplication;
import com.tc.tt.activity.R;

public class DQBindActivity extends TCBindActivity {
	@Override
	protected int getAppLogoResId() {
		return R.drawable.dq_icon;
	}

	@Override
	protected void onBindSuccess() {
		doNormalSuccess();
	}

	@Override
	protected void onWeixinBindClicked() {
	}
	
	@Override
	protected void doNormalFailed() {
		// Logs out of the Sina Weibo session before the base class handles the failure.
		tcApplication.getTCSinaWeibo().logOut(getApplicationContext());
		super.doNormalFailed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered here and unregistered in onDestroy, so the receiver also hears events while
		// this screen is in the background.
		registerReceiver(cmBroadcastReceiver, new IntentFilter(DQApplication.BROAD_CAST_FILTER));
	}

	@Override
	protected void onDestroy() {
		// However the screen closes, the receiver goes with it.
		unregisterReceiver(cmBroadcastReceiver);
		super.onDestroy();
	}
	
	private BroadcastReceiver cmBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context mContext, Intent mIntent) {
			// A missing event key reads as 0, which matches no case, so that broadcast is ignored.
			switch (mIntent.getIntExtra(DQApplication.BROAD_CAST_EVENT_KEY, 0)) {
			// login success event
			case DQApplication.BROAD_CAST_EVENT_ON_GOTO_LOGIN_FINISH:
				// Finishes with RESULT_OK; onDestroy unregisters the receiver.
				DQBindActivity.this.setResult(Activity.RESULT_OK);
				finish();
				break;
			}
		}
	};
}
