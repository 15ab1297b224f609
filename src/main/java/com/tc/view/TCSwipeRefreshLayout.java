/*
 * Two optional hooks change how the layout decides on a pull-to-refresh. With a TCSRLCCSUListener
 * set, its answer replaces the default check of the child's scroll position. With a controller
 * set, a claimed event is never intercepted. Without either, it behaves as a plain
 * SwipeRefreshLayout.
 */
package com.tc.view;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * SwipeRefreshLayout whose "can the child scroll up" answer comes from a listener (a web page
 * knows its own scroll position), and which leaves claimed touches to its child.
 */
public class TCSwipeRefreshLayout extends SwipeRefreshLayout {

	private TCSRLCCSUListener tcSRLCCSUListener;
	private TCSelfTouchEventClass.TCSelfTouchEventController tcSelfTouchEventController;

	public TCSwipeRefreshLayout(Context context) {
		super(context);
	}

	public TCSwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTCSRLCCSUListener(TCSRLCCSUListener listener) {
		tcSRLCCSUListener = listener;
	}

	public void setTCSelfTouchEventController(TCSelfTouchEventClass.TCSelfTouchEventController controller) {
		tcSelfTouchEventController = controller;
	}

	@Override
	public boolean canChildScrollUp() {
		if (tcSRLCCSUListener != null) {
			// true means the child can still scroll up, so a downward drag scrolls the child
			// instead of starting a refresh.
			return tcSRLCCSUListener.canChildScrollUp();
		}
		return super.canChildScrollUp();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (TCSelfTouchEventClass.isClaimed(tcSelfTouchEventController, this, ev)) {
			// Not intercepting lets the event reach the child untouched.
			return false;
		}
		return super.onInterceptTouchEvent(ev);
	}

	public interface TCSRLCCSUListener {
		public boolean canChildScrollUp();
	}
}
