/*
 * Looks up the point in the shared DBData by the INIT_POI_ID extra and shows its title and the
 * text of its first file.
 */
package com.tc.db.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.tc.TCFragmentActivity;
import com.tc.TCUtil;
import com.tc.db.DBData;
import com.tc.db.DBData.Point;
import com.tc.db.R;

/**
 * A point of the current site (extra INIT_POI_ID): its title and its text. Closes when the point is
 * not found.
 */
public class DBPOIActivity extends TCFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DBData dbData = DBData.getInstance();
		// The shared site is null until a load succeeds, and that case also closes the screen.
		Point point = dbData == null ? null : dbData.getPoint(getIntent().getStringExtra("INIT_POI_ID"));
		if (point == null) {
			finish();
			return;
		}
		setContentView(R.layout.db_activity_poi);
		((TextView) findViewById(R.id.db_poi_activity_title)).setText(point.title);
		// Only the first text file is shown; an unreadable file gives null text, which the
		// TextView shows as empty.
		if (!point.urls.isEmpty())
			((TextView) findViewById(R.id.db_poi_activity_content)).setText(TCUtil.file2String(point.urls.get(0)));
	}
}
