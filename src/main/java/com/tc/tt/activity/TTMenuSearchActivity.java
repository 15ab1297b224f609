/*
 * Keeps only the guides whose areaid equals the area id extra and lists their names one per line,
 * in file order, in the plain layout. A missing extra means area 0.
 */
package com.tc.tt.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.tc.tt.TTActivity;
import com.tc.tt.TTData;
import com.tc.tt.TTData.TTGuide;

/**
 * Search within an area (TTGuideAreaActivity.INTENT_AREA_ID): lists the names of the area's guides.
 */
public class TTMenuSearchActivity extends TTActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tt_activity_plain);
		StringBuilder names = new StringBuilder();
		for (TTGuide guide : TTData.getInstance().getAllGuides()) {
			// The extra is read again for each guide but is the same value every time. An area
			// with no guides leaves the body empty.
			if (guide.areaid == getIntent().getIntExtra(TTGuideAreaActivity.INTENT_AREA_ID, 0)) {
				names.append(guide.name).append("\n");
			}
		}
		((TextView) findViewById(R.id.tc_action_bar_title)).setText(R.string.tt_menu_search);
		((TextView) findViewById(R.id.tt_plain_text)).setText(names);
	}

	@Override
	protected void onInitActionBar() {
		setLeftJustBack();
	}
}
