/*
 * Exercises the main screen: tab switching and the login gate, the exit dialog, a deep link from
 * the launch intent, and the recommend tab's WebView and pull-to-refresh layout. Storage is
 * mounted before each test. The idle helper advances the main looper's fake clock so that delayed
 * work such as page switches and the deep-link start can run. findWebView and dragIntercepted
 * reach the page and send synthetic gestures without depending on the layout's nesting.
 */
package com.tc.tt.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.tc.tt.activity.activity.DQLoginActivity;
import com.tc.tt.activity.activity.DQMainActivity;
import com.tc.tt.activity.activity.DQWebViewActivity;
import com.tc.view.TCSwipeRefreshLayout;
import com.tc.view.TCViewPager;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The main screen's tabs, exit, launch data, and the recommend tab. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	@Before
	public void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void favTabNeedsLoginAndBackAsksToExit() {
		DQMainActivity main = Robolectric.buildActivity(DQMainActivity.class).setup().get();
		TCViewPager pager = (TCViewPager) main.findViewById(R.id.main_fragment_container);
		assertEquals(4, pager.getAdapter().getCount());
		// Tab 1 needs no login: one second of looper time lets the pager settle on page 1.
		main.main_tab_btns[1].performClick();
		idle(1000);
		assertEquals(1, pager.getCurrentItem());
		assertTrue(main.main_tab_btns[1].isSelected());

		// Tab 2 needs a login, so it starts DQLoginActivity and leaves tab 1 selected.
		main.main_tab_btns[2].performClick();
		assertEquals(DQLoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.main_tab_btns[1].isSelected());
		assertFalse(main.main_tab_btns[2].isSelected());

		main.onBackPressed();
		AlertDialog exit = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Zero-length idle runs the tasks already due, including the finish posted by the dialog
		// button.
		idle(0);
		assertTrue(main.isFinishing());
	}

	@Test
	public void orderLinkOpensTheOrderPage() {
		// The order number in the deep link's path reappears as the orderno query parameter of the
		// web page's URL.
		Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("tc.tt://order/detail/20261215001"));
		DQMainActivity main = Robolectric.buildActivity(DQMainActivity.class, launch).setup().get();
		idle(500);
		Intent order = shadowOf(main).getNextStartedActivity();
		assertEquals(DQWebViewActivity.class.getName(), order.getComponent().getClassName());
		String url = order.getStringExtra("WEBVIEW_URL");
		assertTrue(url, url.startsWith("http://b2b.shop.example/duoqu/orders/detail?") && url.contains("orderno=20261215001"));
	}

	@Test
	public void recommendTabLoadsHomeAndKeepsTopTouchesForThePage() {
		DQMainActivity main = Robolectric.buildActivity(DQMainActivity.class).setup().get();
		idle(100);
		WebView page = findWebView(main.findViewById(R.id.mtr_webview_container));
		assertEquals("http://b2b.travel-deals.example/duoqu/v4.0/home", shadowOf(page).getLastLoadedUrl());

		TCSwipeRefreshLayout refresh = (TCSwipeRefreshLayout) main.findViewById(R.id.mtr_srw_srlayout);
		// The layout shows refreshing while the page loads; the client's onPageFinished callback
		// ends it.
		assertTrue(refresh.isRefreshing());
		shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
		assertFalse(refresh.isRefreshing());
		// A drag starting 100 dp down is left to the page, one at 200 dp is taken for refresh, and
		// once the page has scrolled even the lower drag is left to it.
		float top = main.dp2px(100);
		float below = main.dp2px(200);
		assertFalse(dragIntercepted(refresh, top));
		assertTrue(dragIntercepted(refresh, below));
		page.setScrollY(50);
		assertFalse(dragIntercepted(refresh, below));

		// once the tab's view is gone, its page goes with it and hears no more broadcasts
		((TCViewPager) main.findViewById(R.id.main_fragment_container)).setCurrentItem(3, false);
		idle(1000);
		main.sendBroadcast(new Intent(DQApplication.BROAD_CAST_FILTER).putExtra(DQApplication.BROAD_CAST_EVENT_KEY, DQApplication.BROAD_CAST_EVENT_NEED_RELOAD_PK));
		idle(0);
		assertEquals("http://b2b.travel-deals.example/duoqu/v4.0/home", shadowOf(page).getLastLoadedUrl());
	}

	/**
	 * Depth-first, in child order: returns the first WebView found under view, itself included, or
	 * null. Views that are not groups skip the loop.
	 */
	static WebView findWebView(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			WebView found = findWebView(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** A downward drag from y: does the pull-to-refresh layout take it over? */
	private static boolean dragIntercepted(TCSwipeRefreshLayout layout, float y) {
		// Sends a down at y, a move 300 px lower 50 ms later, then an up, and returns the answer
		// to the move, which decides the takeover. The up ends the gesture so the next call starts
		// a new one.
		long t = SystemClock.uptimeMillis();
		layout.onInterceptTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
		boolean taken = layout.onInterceptTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, y + 300, 0));
		layout.onInterceptTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 10, y + 300, 0));
		return taken;
	}
}
