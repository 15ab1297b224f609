/*
 * Drives TCScrollView under Robolectric with synthetic touch events. The listener must report the
 * bottom only for a drag made at the largest scroll offset, and report one stop once the main
 * looper idles. With enableTCScroll set, the view must intercept only mostly vertical moves. Every
 * case starts from a fresh view sized by laidOut.
 */
package com.tc.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.tc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TCScrollViewTest {

	/** A 200x200 view over a 200x600 child, laid out. */
	private static TCScrollView laidOut(TCScrollView view) {
		View child = new View(view.getContext());
		child.setMinimumHeight(600);
		view.addView(child);
		view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
		// The child is 600 tall inside a 200 tall viewport, so scroll offsets run from 0 to 600 -
		// 200 = 400; the first test treats 400 as the bottom and 100 as a point above it.
		view.layout(0, 0, 200, 200);
		return view;
	}

	private static MotionEvent event(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, action, x, y, 0);
	}

	private static void drag(TCScrollView view) {
		view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 10, 150));
		view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 10, 100));
		// The finger goes from y 150 to y 100 and lifts, a 50 px upward swipe that ends in
		// ACTION_UP.
		view.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 10, 100));
	}

	@Test
	public void reportsBottomOnlyAtTheBottomAndStopOnceAtRest() {
		TCScrollView view = laidOut(new TCScrollView(RuntimeEnvironment.getApplication()));
		// One-element arrays let the anonymous listener bump the counts, since captured locals
		// must be effectively final.
		final int[] bottom = {0};
		final int[] stop = {0};
		view.setonTCScrollListener(new TCScrollView.TCScrollListener() {
			@Override
			public void onScroll2Bottom() {
				bottom[0]++;
			}

			@Override
			public void onScrollStop() {
				stop[0]++;
			}
		});
		view.scrollTo(0, 100);
		drag(view);
		assertEquals(0, bottom[0]);

		view.scrollTo(0, 400);
		drag(view);
		assertEquals(1, bottom[0]);
		// Advancing the main looper by two seconds runs any delayed tasks the view posted; after
		// that, exactly one stop must have been counted across both drags.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(1, stop[0]);
	}

	@Test
	public void withTCScrollOnlyVerticalDragsAreIntercepted() {
		TCScrollView vertical = laidOut(new TCScrollView(RuntimeEnvironment.getApplication(),
				Robolectric.buildAttributeSet().addAttribute(R.attr.enableTCScroll, "true").build()));
		vertical.onInterceptTouchEvent(event(MotionEvent.ACTION_DOWN, 10, 150));
		// From (10,150) to (20,60) is dx 10 and dy 90, a mostly vertical move, so this view takes
		// it.
		assertTrue(vertical.onInterceptTouchEvent(event(MotionEvent.ACTION_MOVE, 20, 60)));

		TCScrollView horizontal = laidOut(new TCScrollView(RuntimeEnvironment.getApplication(),
				Robolectric.buildAttributeSet().addAttribute(R.attr.enableTCScroll, "true").build()));
		horizontal.onInterceptTouchEvent(event(MotionEvent.ACTION_DOWN, 10, 150));
		// From (10,150) to (190,110) is dx 180 and dy 40, a mostly horizontal move, so the enabled
		// view leaves it to its children.
		assertFalse(horizontal.onInterceptTouchEvent(event(MotionEvent.ACTION_MOVE, 190, 110)));

		// A plain TCScrollView takes the same drag, as a ScrollView does.
		TCScrollView plain = laidOut(new TCScrollView(RuntimeEnvironment.getApplication()));
		plain.onInterceptTouchEvent(event(MotionEvent.ACTION_DOWN, 10, 150));
		assertTrue(plain.onInterceptTouchEvent(event(MotionEvent.ACTION_MOVE, 190, 110)));
	}
}
