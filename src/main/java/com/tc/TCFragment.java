/*
 * Base fragment that drives a shared action-bar layout. initTCActionbarFromView must run first to
 * bind the bar's views into fields. setLeftAction and setRightAction then fill in the buttons, and
 * they do nothing if that binding found no bar. When only one side has a button, the opposite slot
 * is given the same width and made INVISIBLE, so both sides take equal space. Resource-id
 * parameters accept TC_NO_RES_ID to mean none.
 */
package com.tc;

import android.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class TCFragment extends Fragment {
	
	/**
	 * Sentinel passed in place of a resource id to mean "no image" or "no background".
	 */
	protected static final int TC_NO_RES_ID = -7;
	
	protected ImageView tc_action_bar_left_btn;
	protected View tc_action_bar_left_btn_divider;
	protected ImageView tc_action_bar_left_function_btn;
	protected View tc_action_bar_left_function_btn_divider;
	protected ImageView tc_action_bar_right_btn;
	protected View tc_action_bar_right_btn_divider;
	protected ImageView tc_action_bar_right_function_btn;
	protected View tc_action_bar_right_function_btn_divider;
	
	protected TextView tc_action_bar_title;
	
	protected View tc_action_bar_left_msg_tip;
	protected View tc_action_bar_right_msg_tip;
	
	protected TCApplication getTCApplication() {
		// Requires the fragment to be attached and the app class to extend TCApplication;
		// otherwise getActivity is null or the cast throws.
		return (TCApplication) (getActivity().getApplication());
	}
	
	protected TCFragmentActivity getHostActivty() {
		// Two casts to different host types; call only the one that matches the actual host, or a
		// ClassCastException follows.
		return (TCFragmentActivity) getActivity();
	}
	
	protected TCActivity getHostActivity() {
		return (TCActivity) getActivity();
	}
	
	protected void initTCActionbarFromView(View v) {
		// If the layout has no action bar, these stay null, and the set*Action methods return
		// without doing anything.
		tc_action_bar_left_btn = (ImageView) v.findViewById(R.id.tc_action_bar_left_btn);
		tc_action_bar_left_btn_divider = v.findViewById(R.id.tc_action_bar_left_btn_divider);
		tc_action_bar_left_function_btn = (ImageView) v.findViewById(R.id.tc_action_bar_left_function_btn);
		tc_action_bar_left_function_btn_divider = v.findViewById(R.id.tc_action_bar_left_function_btn_divider);
		tc_action_bar_right_btn = (ImageView) v.findViewById(R.id.tc_action_bar_right_btn);
		tc_action_bar_right_btn_divider = v.findViewById(R.id.tc_action_bar_right_btn_divider);
		tc_action_bar_right_function_btn = (ImageView) v.findViewById(R.id.tc_action_bar_right_function_btn);
		tc_action_bar_right_function_btn_divider = v.findViewById(R.id.tc_action_bar_right_function_btn_divider);
		tc_action_bar_title = (TextView) v.findViewById(R.id.tc_action_bar_title);
		tc_action_bar_left_msg_tip = v.findViewById(R.id.tc_action_bar_left_msg_tip);
		tc_action_bar_right_msg_tip = v.findViewById(R.id.tc_action_bar_right_msg_tip);
	}
	
	protected void setActionBarBtnBackground(ImageView btn, int backgroundResId) {
		
		if(TC_NO_RES_ID == backgroundResId) {
			// Passing null removes any background.
			btn.setBackgroundDrawable(null);
		} else {
			btn.setBackgroundResource(backgroundResId);
		}
		
		// Padding is set again after the background because a background drawable's own padding
		// can replace the view's padding. This call needs a TCFragmentActivity host.
		int padding = getHostActivty().dp2px(8);
		btn.setPadding(padding, padding, padding, padding);
	}
	
	protected void setLeftAction(int leftImgResId, View.OnClickListener leftOnClickListener, int leftFuncImgResId, int leftFuncBgResId, View.OnClickListener leftFuncOnClickListener) {
		
		if(tc_action_bar_left_btn != null) {
			
			// The left main button is always shown and takes no background argument, unlike the
			// right one.
			tc_action_bar_left_btn.setImageResource(leftImgResId);
			tc_action_bar_left_btn.setOnClickListener(leftOnClickListener);
			tc_action_bar_left_btn.setVisibility(View.VISIBLE);
			
			// Without a function button, the divider next to the main button separates it from the
			// title.
			if(TC_NO_RES_ID == leftFuncImgResId) {
				tc_action_bar_left_btn_divider.setVisibility(View.VISIBLE);
			} else {
				
				tc_action_bar_left_function_btn.setImageResource(leftFuncImgResId);
				tc_action_bar_left_function_btn.setOnClickListener(leftFuncOnClickListener);
				
				if( TC_NO_RES_ID == leftFuncBgResId) {
					tc_action_bar_left_btn_divider.setVisibility(View.VISIBLE);
				} else {
					setActionBarBtnBackground(tc_action_bar_left_function_btn, leftFuncBgResId);
				}
				
				tc_action_bar_left_function_btn.setVisibility(View.VISIBLE);
				tc_action_bar_left_function_btn_divider.setVisibility(View.VISIBLE);
				
				// If the right function slot is unused, it is sized like the left function button
				// and kept INVISIBLE, so it still occupies space.
				if(tc_action_bar_right_function_btn.getVisibility() != View.VISIBLE) {
					
					// Measured first, because a view that has not been laid out yet reports a
					// measured width of zero.
					TCUtil.measureView(tc_action_bar_left_function_btn);
					tc_action_bar_right_function_btn.getLayoutParams().width = tc_action_bar_left_function_btn.getMeasuredWidth();
					tc_action_bar_right_function_btn.setVisibility(View.INVISIBLE);
				}
			}
			
			// For example, calling only setLeftAction leaves the right slot as an invisible
			// placeholder as wide as the left button.
			if(tc_action_bar_right_btn.getVisibility() != View.VISIBLE) {
				
				TCUtil.measureView(tc_action_bar_left_btn);
				tc_action_bar_right_btn.getLayoutParams().width = tc_action_bar_left_btn.getMeasuredWidth();
				tc_action_bar_right_btn.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	protected void setRightAction(int rightImgResId, int rightBgResId, View.OnClickListener rightOnClickListener, int rightFuncImgResId, int rightFuncBgResId, View.OnClickListener rightFuncOnClickListener) {
		
		if(tc_action_bar_right_btn != null) {
			
			tc_action_bar_right_btn.setImageResource(rightImgResId);
			tc_action_bar_right_btn.setOnClickListener(rightOnClickListener);
			
			if(TC_NO_RES_ID == rightBgResId) {
				tc_action_bar_right_btn_divider.setVisibility(View.VISIBLE);
			} else {
				setActionBarBtnBackground(tc_action_bar_right_btn, rightBgResId);
			}
			
			// Shown before the check below; if setLeftAction already ran, the left button is
			// VISIBLE and keeps its own width.
			tc_action_bar_right_btn.setVisibility(View.VISIBLE);
			
			if(tc_action_bar_left_btn.getVisibility() != View.VISIBLE) {
				
				TCUtil.measureView(tc_action_bar_right_btn);
				
				tc_action_bar_left_btn.getLayoutParams().width = tc_action_bar_right_btn.getMeasuredWidth();
				tc_action_bar_left_btn.setVisibility(View.INVISIBLE);
			}
			
			// The function button is optional here; with TC_NO_RES_ID it keeps its existing state.
			if(TC_NO_RES_ID != rightFuncImgResId) {
				tc_action_bar_right_function_btn.setImageResource(rightFuncImgResId);
				tc_action_bar_right_function_btn.setOnClickListener(rightFuncOnClickListener);
				
				if(TC_NO_RES_ID == rightFuncBgResId) {
					tc_action_bar_right_function_btn_divider.setVisibility(View.VISIBLE);
				} else {
					setActionBarBtnBackground(tc_action_bar_right_function_btn, rightFuncBgResId);
				}
				
				tc_action_bar_right_function_btn.setVisibility(View.VISIBLE);
				
				if(tc_action_bar_left_function_btn.getVisibility() != View.VISIBLE) {
					
					TCUtil.measureView(tc_action_bar_right_function_btn);
					
					tc_action_bar_left_function_btn.getLayoutParams().width = tc_action_bar_right_function_btn.getMeasuredWidth();
					tc_action_bar_left_function_btn.setVisibility(View.INVISIBLE);
				}
			}
		}
	}
	
	protected void setSimpleListviewlayoutBackgroundResource(View v, int resId) {
		// The given view must contain tc_simple_listview_layout; otherwise findViewById returns
		// null and this line throws.
		View simpleListViewLayout = v.findViewById(R.id.tc_simple_listview_layout);
		simpleListViewLayout.setBackgroundResource(resId);
	}
	
	protected void setSimpleListviewlayoutBackgroundColor(View v, int bgColor) {
		View simpleListViewLayout = v.findViewById(R.id.tc_simple_listview_layout);
		simpleListViewLayout.setBackgroundColor(bgColor);
	}
}
