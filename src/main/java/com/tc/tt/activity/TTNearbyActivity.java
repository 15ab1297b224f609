/*
 * For the area given by KEY_AREA_ID, lists each guide's name followed by its la,lo pair, one guide
 * per line and in file order. Nothing here sorts by distance.
 */
package com.tc.tt.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.tc.tt.TTActivity;
import com.tc.tt.TTData;
import com.tc.tt.TTData.TTGuide;

/**
 * Nearby guides of an area (KEY_AREA_ID): the area's guides with their coordinates.
 */
public class TTNearbyActivity extends TTActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tt_activity_plain);
		StringBuilder lines = new StringBuilder();
		for (TTGuide guide : TTData.getInstance().getAllGuides()) {
			if (guide.areaid == getIntent().getIntExtra("KEY_AREA_ID", 0)) {
				// Example: a guide named Gate at 30.05, 120.1 adds the line "Gate 30.05,120.1".
				lines.append(guide.name).append(" ").append(guide.la).append(",").append(guide.lo).append("\n");
			}
		}
		((TextView) findViewById(R.id.tc_action_bar_title)).setText(R.string.tt_nearby);
		((TextView) findViewById(R.id.tt_plain_text)).setText(lines);
	}

	@Override
	protected void onInitActionBar() {
		setLeftJustBack();
	}
}
