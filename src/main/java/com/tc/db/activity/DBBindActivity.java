package com.tc.db.activity;

import com.tc.db.R;
import com.tc.sns.TCBindActivity;

/**
 * Sina Weibo bind screen of the DB version: a successful bind returns RESULT_OK.
 */
public class DBBindActivity extends TCBindActivity {
	@Override
	protected int getAppLogoResId() {
		return R.drawable.dq_icon;
	}

	@Override
	protected void onBindSuccess() {
		doNormalSuccess();
	}

	/**
	 * The DB version offers no WeChat bind.
	 */
	@Override
	protected void onWeixinBindClicked() {
	}
}
