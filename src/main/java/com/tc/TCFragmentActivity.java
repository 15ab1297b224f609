/*
 * Keeps the TCApplication and calls onInitActionBar after either form of setContentView, so
 * subclasses fill their bar only once the views exist; dp2px forwards to TCUtil with this context.
 */
package com.tc;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

/**
 * Host of TCFragment screens.
 */
public class TCFragmentActivity extends FragmentActivity {

	public TCApplication tcApplication;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate, during which restored fragments may already reach the
		// activity.
		tcApplication = (TCApplication) getApplication();
		super.onCreate(savedInstanceState);
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		onInitActionBar();
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		onInitActionBar();
	}

	/**
	 * Called once the content view is set, so a screen fills its action bar here.
	 */
	protected void onInitActionBar() {
	}

	public int dp2px(int dp) {
		return TCUtil.dp2px(this, dp);
	}

	public int dp2px(double dp) {
		return TCUtil.dp2px(this, dp);
	}
}
