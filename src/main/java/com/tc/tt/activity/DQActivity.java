/*
 * Base activity for the app's screens. On creation it registers a receiver for the app-wide
 * broadcast action and routes navigation events: the main tab screen switches tabs, and any other
 * screen finishes itself. onResume retries push registration while the push ids are missing.
 * onBackPressed relaunches the cover screen for push-opened screens when no task is rooted at the
 * main screen. onDestroy unregisters the receiver, and subclasses override onLoginFinished to
 * react to login.
 */
package com.tc.tt.activity;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.tc.TCActivity;
import com.tc.tt.activity.activity.DQCoverActivity;
import com.tc.tt.activity.activity.DQMainActivity;
import com.tc.tt.activity.activity.DQWebViewActivity;

import java.util.List;

public class DQActivity extends TCActivity {

	/**
	 * Boolean intent extra set on screens opened from a notification; onBackPressed reads it to
	 * decide whether to relaunch the app's entry screen.
	 */
	public static final String KEY_IS_COME_FROM_PUSH = "KEY_IS_COME_FROM_PUSH";
	private DQProgressDialog dqProgressDialog;
	private BroadcastReceiver dqBroadcastReceiver;
	// 为了方便使用 tcApplication变量
	public DQApplication dqApplication;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The cast assumes the application object is a DQApplication; the receiver, push and exit
		// code below all use this field.
		dqApplication = (DQApplication) tcApplication;

		dqBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A missing event key yields 0, which matches no case and falls through to
				// default.
				int eventType = intent.getIntExtra(DQApplication.BROAD_CAST_EVENT_KEY, 0);
				DQMainActivity dqMainActivity;
				switch (eventType) {
				case DQApplication.BROAD_CAST_EVENT_ON_GOTO_LOGIN_FINISH:
					onLoginFinished();
					break;
				case DQApplication.BROAD_CAST_EVENT_ON_GOTO_MY_ORDER:
					// Only the main screen switches tabs; every other DQActivity receiving the
					// same broadcast finishes, so the non-main screens close.
					if (DQActivity.this instanceof DQMainActivity) {
						dqMainActivity = (DQMainActivity) DQActivity.this;
						// Selects tab index 3, then opens the order web page on top of it.
						dqMainActivity.onClick(dqMainActivity.main_tab_btns[3]);
						startActivity(new Intent(dqApplication, DQWebViewActivity.class).putExtra(
								DQWebViewActivity.INTENT_KEY_DQWEB_TYPE, DQWebViewActivity.INTENT_KEY_DQWEB_TYPE_ORDER));
					} else {
						DQActivity.this.finish();
					}
					break;
				case DQApplication.BROAD_CAST_EVENT_ON_GOTO_PK:
					if (DQActivity.this instanceof DQMainActivity) {
						dqMainActivity = (DQMainActivity) DQActivity.this;
						dqMainActivity.onClick(dqMainActivity.main_tab_btns[1]);
					} else {
						DQActivity.this.finish();
					}
					break;
				case DQApplication.BROAD_CAST_EVENT_ON_GOTO_HOME:
					if (DQActivity.this instanceof DQMainActivity) {
						dqMainActivity = (DQMainActivity) DQActivity.this;
						dqMainActivity.onClick(dqMainActivity.main_tab_btns[0]);
					} else {
						DQActivity.this.finish();
					}
					break;

				default:
					break;
				}
			}
		};

		// The action string is set in DQApplication.onCreate, which Android runs before any
		// activity is created.
		registerReceiver(dqBroadcastReceiver, new IntentFilter(DQApplication.BROAD_CAST_FILTER));

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		if (getIntent().getBooleanExtra(KEY_IS_COME_FROM_PUSH, false)) {
			ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(Integer.MAX_VALUE);
			for (ActivityManager.RunningTaskInfo runningTaskInfo : taskList) {
				// If any running task is rooted at the main screen, back just returns there;
				// otherwise the launcher-style intent below starts the app again from the cover
				// screen.
				if (runningTaskInfo.baseActivity.equals(new ComponentName(getPackageName(), DQMainActivity.class
						.getName()))) {
					return;
				}
			}
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.setClass(dqApplication, DQCoverActivity.class);
			startActivity(intent);
		}
	}

	@Override
	protected void onDestroy() {
		// The null check and reset make a repeated call harmless.
		if (dqBroadcastReceiver != null) {
			unregisterReceiver(dqBroadcastReceiver);
			dqBroadcastReceiver = null;
		}
		super.onDestroy();
	}

	protected void onLoginFinished() {

	}

	@Override
	protected void onResume() {
		// Push ids are set only after a bind callback, so each resume retries registration until
		// one succeeds.
		if (!DQApplication.isBPushStartWork()) {
			DQApplication.startBPush(dqApplication);
		}
		super.onResume();
	}

	/**
	 * Releases shared data and clears the application's main-activity reference before finishing.
	 */
	public void exit() {
		DQData.getInstance().release();
		dqApplication.setMainActivity(null);
		finish();
	}

	public DQProgressDialog getDQProgressDialog() {
		// The dialog is created lazily once per activity, and every call resets its message to the
		// default loading text.
		if (dqProgressDialog == null) {
			dqProgressDialog = new DQProgressDialog(this);
		}
		dqProgressDialog.setMessage("正在获取...");
		return dqProgressDialog;
	}

}
