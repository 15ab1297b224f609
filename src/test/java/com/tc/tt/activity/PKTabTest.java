/*
 * Checks that the PK tab's select bar and filter screen change the shared DQData filter and post
 * the list URL again with the new filter. The PostingWebView shadow records every post so each
 * change can be shown to cause exactly one more. Setup clears DQData, so each test starts from the
 * same filter, which accounts for the single post seen before any change. pick opens a dropdown
 * and clicks a row, idling after each step so posted UI work runs.
 */
package com.tc.tt.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.tc.tt.activity.activity.DQFilterActivity;
import com.tc.tt.activity.activity.DQMainActivity;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** The PK tab's select bar rewrites DQFilter and posts it to PK_URL again. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PKTabTest.PostingWebView.class)
public class PKTabTest {

	/**
	 * Robolectric's WebView keeps no posts and takes a javascript: load for the page: this one records
	 * the last post, and its URL is the page's, as a WebView's is.
	 */
	@Implements(WebView.class)
	public static class PostingWebView extends ShadowWebView {
		/**
		 * The last post's target URL, its body read as UTF-8, and the number of posts so far.
		 */
		String url;
		String form;
		int posts;
		/**
		 * The page's own URL: set by posts and by loads that are not javascript:, so running
		 * script does not change what getUrl reports.
		 */
		private String page;

		@Implementation
		protected void postUrl(String url, byte[] postData) {
			this.url = url;
			this.form = new String(postData, StandardCharsets.UTF_8);
			posts++;
			page = url;
		}

		@Implementation
		protected void loadUrl(String url, Map<String, String> headers) {
			super.loadUrl(url, headers);
			if (!url.startsWith("javascript:")) {
				page = url;
			}
		}

		@Implementation
		protected String getUrl() {
			return page;
		}
	}

	private DQMainActivity main;
	private PostingWebView web;

	@Before
	public void start() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Releases the DQData singleton so filter changes from an earlier test do not carry over.
		DQData.getInstance().release();
		main = Robolectric.buildActivity(DQMainActivity.class).setup().get();
		main.main_tab_btns[1].performClick();
		idle();
		View view = main.findViewById(R.id.mtp_webview_container);
		// Follows first children down from the container to the WebView the tab placed in it.
		while (!(view instanceof WebView)) {
			view = ((ViewGroup) view).getChildAt(0);
		}
		// Shadow.extract returns the PostingWebView shadow behind the view, giving access to its
		// recorded posts.
		web = Shadow.extract(view);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
	}

	private void pick(int area, int list, int row) {
		main.findViewById(area).performClick();
		idle();
		((ListView) main.findViewById(list)).performItemClick(null, row, 0);
		idle();
	}

	/** A new post to PK_URL carrying the current filter; the tab shows the label. */
	private void assertReposted(int before, int label, String text) throws Exception {
		// Exactly one post per change: for instance, after the first change the count goes from 1
		// to 2.
		assertEquals(before + 1, web.posts);
		assertEquals("http://api.shopping.example/v4.0/pklist", web.url);
		// The body is "filter=" followed by the filter's toString, URL-encoded as UTF-8.
		assertEquals("filter=" + URLEncoder.encode(DQData.getInstance().getDQFilter().toString(), "UTF-8"), web.form);
		assertEquals(text, ((TextView) main.findViewById(label)).getText().toString());
	}

	@Test
	public void selectBarRewritesTheFilterAndRepostsTheList() throws Exception {
		// Held once: the later assertions read this same object, so the tab changes the filter in
		// place rather than replacing it.
		DQData.DQFilter filter = DQData.getInstance().getDQFilter();
		assertEquals(1, web.posts);

		pick(R.id.selectbar_start_area, R.id.selectbar_list1, 1);
		assertEquals("BJS", filter.getmStartPalaces().get(0).key);
		assertReposted(1, R.id.selectbar_start_tv, "北京");

		// Destination uses two lists: a group row in list0, then an entry in list1.
		pick(R.id.selectbar_destination_area, R.id.selectbar_list0, 2);
		((ListView) main.findViewById(R.id.selectbar_list1)).performItemClick(null, 1, 0);
		idle();
		assertEquals("LJG", filter.getmDestinationPalaces().get(0).key);
		assertReposted(2, R.id.selectbar_destination_tv, "丽江");

		// Row 0 of a group's list1 selects the whole group, here seven places, and the label shows
		// the group name.
		pick(R.id.selectbar_destination_area, R.id.selectbar_list1, 0);
		assertEquals(7, filter.getmDestinationPalaces().size());
		assertReposted(3, R.id.selectbar_destination_tv, "云南");

		// Group row 0 followed by entry row 0 clears all destinations.
		pick(R.id.selectbar_destination_area, R.id.selectbar_list0, 0);
		((ListView) main.findViewById(R.id.selectbar_list1)).performItemClick(null, 0, 0);
		idle();
		assertEquals(0, filter.getmDestinationPalaces().size());
		assertReposted(4, R.id.selectbar_destination_tv, "全部");

		pick(R.id.selectbar_sort_area, R.id.selectbar_list1, 2);
		assertEquals("pricedesc", filter.getmSortType().key);
		assertReposted(5, R.id.selectbar_sort_tv, "价格最高");
	}

	@Test
	public void filterScreenResultColoursItsTab() throws Exception {
		main.findViewById(R.id.selectbar_select_area).performClick();
		ShadowActivity.IntentForResult call = shadowOf(main).getNextStartedActivityForResult();
		DQFilterActivity filterScreen = Robolectric.buildActivity(DQFilterActivity.class, call.intent).setup().get();
		ViewGroup hotels = (ViewGroup) filterScreen.findViewById(R.id.filter_hotel_table);
		((ViewGroup) hotels.getChildAt(0)).getChildAt(3).performClick();
		filterScreen.findViewById(R.id.filter_ok).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(filterScreen).getResultCode());

		// The result carries no data, so main must take the change from the shared DQData filter,
		// then post once and color the tab label red.
		shadowOf(main).receiveResult(call.intent, Activity.RESULT_OK, null);
		idle();
		assertEquals("4", DQData.getInstance().getDQFilter().getmHotelStars().get(0).key);
		assertReposted(1, R.id.selectbar_select_tv, "筛选");
		assertEquals(main.getResources().getColor(R.color.dq_red), ((TextView) main.findViewById(R.id.selectbar_select_tv)).getCurrentTextColor());
	}
}
