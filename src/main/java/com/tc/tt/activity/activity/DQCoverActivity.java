/*
 * Full-screen launch cover that starts push, then after 500 ms opens the welcome screen or the
 * main screen and finishes. The main screen receives the launch intent's data URI and its
 * "KEY_PUSH_TITLE" extra. If storage is unavailable, the activity finishes at once.
 */
package com.tc.tt.activity.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.tc.TCActivity;
import com.tc.tt.activity.DQApplication;
import com.tc.tt.activity.DQData;

public class DQCoverActivity extends TCActivity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActivityFullScreen();
		DQApplication.startBPush(tcApplication);
		if (tcApplication.isStorageAvailable()) {
			Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					// DQData chooses between the welcome screen and the main screen.
					if (DQData.getInstance().isFristInstall(true)) {
						startActivity(new Intent(getApplicationContext(), DQWelcomeActivity.class));
					}else {
						startActivity(new Intent(getApplicationContext(), DQMainActivity.class)
						.setData(getIntent().getData())
						.putExtra("KEY_PUSH_TITLE", getIntent().getStringExtra("KEY_PUSH_TITLE"))
						);
					}
					overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
					finish();
				}
			};
			// Keeps the cover on screen for at least 500 ms before the handler switches screens.
			handler.sendEmptyMessageDelayed(0, 500);
		}else {
			// Without storage, no other screen is opened.
			finish();
		}
	}

	// back is ignored while the cover is shown
	@Override
	public void onBackPressed() {
		
	}
}
