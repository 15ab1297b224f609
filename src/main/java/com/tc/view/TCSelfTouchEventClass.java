/*
 * Holds the controller contract and the one check that both touch-aware containers call from
 * onInterceptTouchEvent.
 */
package com.tc.view;

import android.view.MotionEvent;
import android.view.View;

/**
 * Lets a page keep touches for itself: a container does not intercept a touch its controller claims.
 */
public class TCSelfTouchEventClass {

	public interface TCSelfTouchEventController {
		public boolean isHandleTouchEvent(MotionEvent ev);
		public boolean isHandleTouchEvent(View view, MotionEvent ev);
	}

	/**
	 * True when the controller claims the touch, so the container leaves it to its child.
	 */
	static boolean isClaimed(TCSelfTouchEventController controller, View view, MotionEvent ev) {
		// A claim by either overload is enough. The second is asked only when the first says no,
		// and a null controller claims nothing.
		return controller != null && (controller.isHandleTouchEvent(ev) || controller.isHandleTouchEvent(view, ev));
	}
}
