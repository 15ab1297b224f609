/*
 * Puts the guide-book number from GUIDEBOOK_ID into the title and the name of the guide with id
 * SG_ID into the body. A missing extra reads as 0.
 */
package com.tc.tt.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.tc.tt.TTActivity;
import com.tc.tt.TTData;
import com.tc.tt.TTData.TTGuide;

/**
 * A guide book, by the ids it is started with (GUIDEBOOK_ID, and SG_ID for the guide it belongs to).
 */
public class TTGuideBookActivity extends TTActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tt_activity_plain);
		// null when no guide has this id; the body is then left empty instead of failing.
		TTGuide guide = TTData.getInstance().getGuideById(getIntent().getIntExtra("SG_ID", 0));
		((TextView) findViewById(R.id.tc_action_bar_title)).setText(getString(R.string.tt_guide_book_format, getIntent().getIntExtra("GUIDEBOOK_ID", 0)));
		((TextView) findViewById(R.id.tt_plain_text)).setText(guide == null ? "" : guide.name);
	}

	@Override
	protected void onInitActionBar() {
		setLeftJustBack();
	}
}
