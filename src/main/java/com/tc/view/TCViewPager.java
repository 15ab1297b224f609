/*
 * Applies the same touch rule as TCSwipeRefreshLayout. Before the pager considers a swipe, it asks
 * the controller; a claimed event is left to the page, and otherwise ViewPager decides.
 */
package com.tc.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager that leaves the touches its TCSelfTouchEventController claims to the page.
 */
public class TCViewPager extends ViewPager {

	private TCSelfTouchEventClass.TCSelfTouchEventController tcSelfTouchEventController;

	public TCViewPager(Context context) {
		super(context);
	}

	public TCViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTCSelfTouchEventController(TCSelfTouchEventClass.TCSelfTouchEventController controller) {
		tcSelfTouchEventController = controller;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (TCSelfTouchEventClass.isClaimed(tcSelfTouchEventController, this, ev)) {
			// Returning false keeps the pager from taking over the gesture, so drags inside the
			// page stay with the page.
			return false;
		}
		return super.onInterceptTouchEvent(ev);
	}
}
