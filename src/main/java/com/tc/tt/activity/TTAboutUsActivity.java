/*
 * Fills the shared plain layout with a fixed title and one line joining the application's name and
 * version name. The bar gets only a back button.
 */
package com.tc.tt.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.tc.TCApplication;
import com.tc.tt.TTActivity;

/**
 * About us: the app's name and version.
 */
public class TTAboutUsActivity extends TTActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tt_activity_plain);
		((TextView) findViewById(R.id.tc_action_bar_title)).setText(R.string.tt_about_us);
		((TextView) findViewById(R.id.tt_plain_text)).setText(TCApplication.appName + " " + TCApplication.appVersionName);
	}

	@Override
	protected void onInitActionBar() {
		setLeftJustBack();
	}
}
