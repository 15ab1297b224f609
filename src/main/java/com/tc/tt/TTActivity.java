/*
 * Common base for TT screens. onCreate hands TTData the application context, so a subclass can
 * call TTData.getInstance after super.onCreate. The action-bar helpers find the TC bar's buttons
 * by id in whatever layout the subclass has set, so they only work after setContentView. setButton
 * fills one slot and balance reserves the opposite slot's width. The static push helpers need no
 * instance and share the pushStarted flag with the rest of the app.
 */
package com.tc.tt;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.baidu.android.pushservice.PushManager;
import com.tc.TCFragmentActivity;
import com.tc.TCUtil;
import com.tc.tt.activity.R;

/**
 * Base of the TT screens: the TC action-bar buttons found in the screen's own layout, and the Baidu
 * push switch shared by the settings and the push receiver.
 */
public class TTActivity extends TCFragmentActivity {

	/** Pass this in place of a resource id to mean "no image" or "no background". */
	protected static final int TC_NO_RES_ID = -7;

	private static final String BAIDU_PUSH_KEY = "YOUR_BAIDU_PUSH_API_KEY";

	/** Set by the push receiver once a bind result is stored; cleared by stopBaiduPush. */
	public static boolean pushStarted;

	public static void startBaiduPush(Context context) {
		PushManager.startWork(context, 0, BAIDU_PUSH_KEY);
	}

	public static void stopBaiduPush(Context context) {
		PushManager.stopWork(context);
		// Cleared right after stopping, so the flag reads false at once, without waiting for any
		// receiver callback.
		pushStarted = false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs for every TT screen, so TTData has its context before any subclass reads the data.
		TTData.init(getApplicationContext());
	}

	/**
	 * Shows the left button as a back arrow that closes the screen.
	 */
	protected void setLeftJustBack() {
		ImageView left = (ImageView) findViewById(R.id.tc_action_bar_left_btn);
		left.setImageResource(R.drawable.tt_action_bar_back);
		left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The back arrow only closes this screen; it has no other action.
				finish();
			}
		});
		left.setVisibility(View.VISIBLE);
		findViewById(R.id.tc_action_bar_left_btn_divider).setVisibility(View.VISIBLE);
		// The right slot takes the left button's width so the title stays centred.
		balance(left, (ImageView) findViewById(R.id.tc_action_bar_right_btn));
	}

	protected void setRightAction(int rightImgResId, int rightBgResId, View.OnClickListener rightOnClickListener, int rightFuncImgResId, int rightFuncBgResId, View.OnClickListener rightFuncOnClickListener) {
		ImageView right = (ImageView) findViewById(R.id.tc_action_bar_right_btn);
		// The right button always takes the first three arguments. Passing TC_NO_RES_ID as
		// rightBgResId shows its divider instead of a background.
		setButton(right, R.id.tc_action_bar_right_btn_divider, rightImgResId, rightBgResId, rightOnClickListener);
		// Runs after setButton has made the right button visible, so the width comes from the
		// configured image. The left slot is changed only if it is not already visible.
		balance(right, (ImageView) findViewById(R.id.tc_action_bar_left_btn));
		// The function button is optional; left out, its slot is not touched.
		if (TC_NO_RES_ID != rightFuncImgResId) {
			setButton((ImageView) findViewById(R.id.tc_action_bar_right_function_btn), R.id.tc_action_bar_right_function_btn_divider, rightFuncImgResId, rightFuncBgResId, rightFuncOnClickListener);
		}
	}

	private void setButton(ImageView btn, int dividerId, int imgResId, int bgResId, View.OnClickListener listener) {
		btn.setImageResource(imgResId);
		btn.setOnClickListener(listener);
		// A button without a background shows its divider in place of one.
		if (TC_NO_RES_ID == bgResId) {
			findViewById(dividerId).setVisibility(View.VISIBLE);
		} else {
			btn.setBackgroundResource(bgResId);
			// Only buttons with a background get this 8 dp padding, converted to pixels for the
			// screen; divider-only buttons keep their layout padding.
			int padding = dp2px(8);
			btn.setPadding(padding, padding, padding, padding);
		}
		btn.setVisibility(View.VISIBLE);
	}

	/**
	 * A slot that is not shown yet reserves the shown button's width (INVISIBLE, not GONE).
	 */
	private void balance(ImageView shown, ImageView other) {
		// A visible slot already has its own content and width, so it is left alone.
		if (other.getVisibility() != View.VISIBLE) {
			// The shown button is measured explicitly, so getMeasuredWidth has a value even before
			// a layout pass.
			TCUtil.measureView(shown);
			other.getLayoutParams().width = shown.getMeasuredWidth();
			other.setVisibility(View.INVISIBLE);
		}
	}
}
