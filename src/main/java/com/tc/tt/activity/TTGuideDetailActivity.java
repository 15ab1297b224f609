/*
 * Looks up one guide by the id extra and shows its name as the title and its category with price
 * as the body. Both stay empty when no guide matches, including when the extra is missing and 0 is
 * used.
 */
package com.tc.tt.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.tc.tt.TTActivity;
import com.tc.tt.TTData;
import com.tc.tt.TTData.TTGuide;

/**
 * One guide, by the id it is started with: its name, category and price.
 */
public class TTGuideDetailActivity extends TTActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tt_activity_plain);
		// The body shows the integer price after the ¥ sign; for example, category Museum with
		// price 30 gives "Museum ¥30".
		TTGuide guide = TTData.getInstance().getGuideById(getIntent().getIntExtra("TTGuideDetailActivity_Intent_Guide_ID", 0));
		((TextView) findViewById(R.id.tc_action_bar_title)).setText(guide == null ? "" : guide.name);
		((TextView) findViewById(R.id.tt_plain_text)).setText(guide == null ? "" : guide.category + " ¥" + guide.price);
	}

	@Override
	protected void onInitActionBar() {
		setLeftJustBack();
	}
}
