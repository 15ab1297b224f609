/*
 * Tests the guide area screen against the stub server, which is started and closed around every
 * test. The screen draws its list by loading "javascript:render(...)" into its WebView with a JSON
 * string, so rendered reads the last such load back as a JSONObject. The hot tab orders scenics
 * and draws recommendations once; the price tab flips direction on each tap; a category choice
 * filters the list and keeps the price direction; with no area id nothing is loaded.
 */
package com.tc.tt.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.tc.TCTestUtil;
import com.tc.stub.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TTGuideAreaActivityTest {

	private StubServer stub;
	private TTGuideAreaActivity activity;
	private WebView web;

	@Before
	public void setUp() throws Exception {
		stub = StubServer.start();
	}

	@After
	public void tearDown() throws Exception {
		stub.close();
	}

	private void open(Intent intent) {
		activity = Robolectric.buildActivity(TTGuideAreaActivity.class, intent).setup().get();
		web = (WebView) activity.findViewById(R.id.tt_guide_area_webview);
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Plays the page finishing a load; returns the JSON text render() was handed last. */
	private JSONObject rendered(boolean load) throws Exception {
		if (load) {
			// Calling onPageFinished through the WebViewClient triggers the render call the screen
			// makes when its page finishes loading.
			shadowOf(web).getWebViewClient().onPageFinished(web, "file:///android_asset/recmd/area/index.html");
		}
		String url = shadowOf(web).getLastLoadedUrl();
		assertTrue(url, url.startsWith("javascript:render("));
		// The 18 characters of "javascript:render(" and the closing ")" are cut off; what is left
		// is a quoted JS string, which nextValue reads as a Java String before it is parsed as an
		// object.
		return new JSONObject((String) new JSONTokener(url.substring(18, url.length() - 1)).nextValue());
	}

	/**
	 * Joins the scenic names of the last render with commas, in render order.
	 */
	private String names(boolean load) throws Exception {
		JSONArray scenics = rendered(load).getJSONArray("scenics");
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < scenics.length(); i++) {
			sb.append(i == 0 ? "" : ",").append(scenics.getJSONObject(i).getString("name"));
		}
		return sb.toString();
	}

	/**
	 * Intent for area 1 with its display name; the stub serves that area's data.
	 */
	private Intent area() {
		return new Intent(RuntimeEnvironment.getApplication(), TTGuideAreaActivity.class)
				.putExtra(TTGuideAreaActivity.INTENT_AREA_ID, 1).putExtra(TTGuideAreaActivity.INTENT_AREA_NAME, "黄山市");
	}

	@Test
	public void hotTabRendersAreaByFavouritesAndRecommendationsOnce() throws Exception {
		open(area());
		assertEquals("黄山市", text(R.id.tt_guide_area_title));
		assertEquals("共4个景点", text(R.id.tt_guide_area_count));
		assertEquals("宏村,黄山,九华山,祗园寺", names(true));

		// The recommendations come in a separate, later render, so the test waits for a load whose
		// URL contains them.
		TCTestUtil.waitFor(() -> shadowOf(web).getLastLoadedUrl().contains("recommendations"));
		assertEquals("黄山三日游", rendered(false).getJSONArray("recommendations").getJSONObject(0).getString("title"));
		// a later load on the hot tab draws the list only: recommendations are not drawn again
		assertEquals("宏村,黄山,九华山,祗园寺", names(true));
		// The recommendation endpoint is asked only once, even though the page loaded twice.
		assertEquals(1, stub.requestsTo("/areaRecommendation/areaId/1").size());

		activity.findViewById(R.id.tt_guide_area_btn2).performClick();
		Intent nearby = shadowOf(activity).getNextStartedActivity();
		assertEquals(TTNearbyActivity.class.getName(), nearby.getComponent().getClassName());
		// The nearby button passes the area id, 1, on as KEY_AREA_ID.
		assertEquals(1, nearby.getIntExtra("KEY_AREA_ID", 0));
		activity.findViewById(R.id.tc_action_bar_right_btn).performClick();
		assertEquals(TTMenuSearchActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void priceTabFlipsAndCategoryFilters() throws Exception {
		open(area());
		View price = activity.findViewById(R.id.tt_guide_area_btn1);
		// The first tap sorts by price one way, and the second reverses the order.
		price.performClick();
		assertEquals("祗园寺,宏村,九华山,黄山", names(true));
		price.performClick();
		assertEquals("黄山,九华山,宏村,祗园寺", names(true));

		activity.findViewById(R.id.tt_guide_area_btn3).performClick();
		ViewGroup panel = (ViewGroup) activity.findViewById(R.id.tt_area_type_filter_view);
		assertEquals(View.VISIBLE, panel.getVisibility());
		// 全部, 山水, 古镇, 寺庙 with dividers between them
		assertEquals(7, panel.getChildCount());
		// Index 2 is the second option, 山水, because a divider sits at index 1; choosing it hides
		// the panel and sets the label.
		panel.getChildAt(2).performClick();
		assertEquals(View.GONE, panel.getVisibility());
		assertEquals("山水", text(R.id.tt_guide_area_btn3_text));
		// the price tab is applied again in the direction it had: descending
		assertEquals("黄山,九华山", names(true));
	}

	@Test
	public void noAreaIdLeavesOnlyTheLayout() {
		open(new Intent(RuntimeEnvironment.getApplication(), TTGuideAreaActivity.class));
		// With no area id the count stays empty, no page is loaded and no WebViewClient is set.
		assertEquals("", text(R.id.tt_guide_area_count));
		assertNull(shadowOf(web).getLastLoadedUrl());
		assertNull(shadowOf(web).getWebViewClient());
	}
}
