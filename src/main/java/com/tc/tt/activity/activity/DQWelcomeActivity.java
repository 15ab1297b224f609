/*
 * Shows a full-screen, swipeable guide of four images on a white pager, and opens the main screen
 * when the last image is tapped. The image views are built once in onCreate and kept in an array,
 * so the adapter only attaches and detaches those same instances as pages come and go.
 */
package com.tc.tt.activity.activity;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.tc.tt.activity.DQActivity;

public class DQWelcomeActivity extends DQActivity {
	private ImageView[] views;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setActivityFullScreen();

		views = new ImageView[4];
		for (int i = 0; i < views.length; ++i) {
			ImageView imageView = new ImageView(this);
			imageView.setScaleType(ScaleType.FIT_CENTER);
			// The drawable is looked up by name from the index, so page 2 loads "dq_welcome_img2".
			imageView.setImageResource(getResources().getIdentifier("dq_welcome_img" + i, "drawable", getPackageName()));

			views[i] = imageView;
		}

		// Only the last page reacts to taps; finishing afterwards removes this screen, so
		// returning from the main screen does not come back here.
		views[views.length - 1].setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(), DQMainActivity.class));
				finish();
			}
		});

		ViewPager viewPager = new ViewPager(DQWelcomeActivity.this);
		viewPager.setBackgroundColor(Color.WHITE);
		viewPager.setAdapter(new PagerAdapter() {
			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public int getCount() {
				return views.length;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// The view itself serves as the page key, which isViewFromObject matches by
				// identity.
				container.addView(views[position], new ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT));
				return views[position];
			}

			public void destroyItem(ViewGroup container, int position, Object object) {
				// The view is only detached, and the array keeps it, so paging back re-adds the
				// same instance.
				container.removeView(views[position]);
			}
		});
		setContentView(viewPager, new ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT));
	}

	/**
	 * Back does nothing here, so the back key cannot close the guide.
	 */
	@Override
	public void onBackPressed() {
	}
}
