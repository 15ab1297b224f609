/*
 * Checks the TC action-bar helpers on a minimal fragment. Buttons become visible, a button without
 * a background shows its divider, and the empty opposite slot turns INVISIBLE with the shown
 * button's measured width, so the title stays centred.
 */
package com.tc;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TCFragmentTest {

	/** A screen on TCFragment as the apps write them: the TC action bar with a left button. */
	public static class BarFragment extends TCFragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// Inflates the bar alone and binds its views, so the fragment's tc_action_bar_* fields
			// point into it.
			View v = inflater.inflate(R.layout.tc_action_bar, container, false);
			initTCActionbarFromView(v);
			return v;
		}
	}

	@Test
	public void buttonsShowAndTheEmptySideKeepsTheSameWidth() {
		TCFragmentActivity activity = Robolectric.buildActivity(TCFragmentActivity.class).setup().get();
		BarFragment fragment = new BarFragment();
		// commitNow creates the view at once, so the bar exists before the helpers run.
		activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

		// Left image only: no listener, no background, and TC_NO_RES_ID for both function
		// arguments.
		fragment.setLeftAction(R.drawable.tc_notification_ing, null, TCFragment.TC_NO_RES_ID, TCFragment.TC_NO_RES_ID, null);
		assertEquals(View.VISIBLE, fragment.tc_action_bar_left_btn.getVisibility());
		assertEquals(View.VISIBLE, fragment.tc_action_bar_left_btn_divider.getVisibility());
		assertEquals(View.INVISIBLE, fragment.tc_action_bar_right_btn.getVisibility());
		// The right slot reserves exactly the left button's measured width.
		assertEquals(fragment.tc_action_bar_left_btn.getMeasuredWidth(), fragment.tc_action_bar_right_btn.getLayoutParams().width);

		// A right function button makes the empty left function slot take its width.
		fragment.setRightAction(R.drawable.tc_notification_success, TCFragment.TC_NO_RES_ID, null,
				R.drawable.tc_notification_failed, R.drawable.tc_notification_failed, null);
		// The right button was INVISIBLE, reserving space, and now becomes VISIBLE.
		assertEquals(View.VISIBLE, fragment.tc_action_bar_right_btn.getVisibility());
		assertEquals(View.VISIBLE, fragment.tc_action_bar_right_function_btn.getVisibility());
		assertEquals(View.INVISIBLE, fragment.tc_action_bar_left_function_btn.getVisibility());
		assertEquals(fragment.tc_action_bar_right_function_btn.getMeasuredWidth(),
				fragment.tc_action_bar_left_function_btn.getLayoutParams().width);
		// The 8 dp padding appears only because this button has a background; dp2px keeps the
		// check independent of screen density.
		assertEquals(activity.dp2px(8), fragment.tc_action_bar_right_function_btn.getPaddingLeft());
	}
}
