/*
 * Drives DQMainActivity's favourites tab, with PKTabTest.PostingWebView shadowing WebView to
 * record the URL and form each page was posted. posted() rebuilds these as url?form.
 * pageSaysEditable sends the tcapp result URL the page would send, and editModeSent decodes the
 * JavaScript URL the app loaded last. While logged out, swiping to the tab posts an empty form,
 * opens DQLoginActivity and leaves the pager on tab 1. While logged in, the uid is posted, and the
 * edit toggle's text and colour follow what the page reports.
 */
package com.tc.tt.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.tc.tt.activity.activity.DQLoginActivity;
import com.tc.tt.activity.activity.DQMainActivity;

import java.net.URLEncoder;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;

/** The fav tab posts the user's id and its edit toggle follows the page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PKTabTest.PostingWebView.class)
public class FavTabTest {

	private static String posted(WebView page) {
		// Shadow.extract returns the PostingWebView installed through @Config, which holds the
		// posted url and form.
		PKTabTest.PostingWebView web = Shadow.extract(page);
		return web.url + "?" + web.form;
	}

	/** What the page does to tell the app whether it can be edited. */
	private static void pageSaysEditable(WebView page, boolean editable) throws Exception {
		String json = "[{\"action\":\"duoquEditAvailable\",\"data\":" + editable + "}]";
		// The JSON is URL-encoded and then Base64-encoded with NO_WRAP, so no line breaks end up
		// inside the URL.
		String data = Base64.encodeToString(URLEncoder.encode(json, "UTF-8").getBytes("UTF-8"), Base64.NO_WRAP);
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "tcapp://result.to.app/1&" + data);
	}

	/** The edit mode the app last sent to the page. */
	private static String editModeSent(WebView page) throws Exception {
		String js = shadowOf(page).getLastLoadedUrl();
		// The app's JavaScript call carries Base64 text between its first and last single quotes;
		// this decodes that text back to JSON.
		String json = new String(Base64.decode(js.substring(js.indexOf('\'') + 1, js.lastIndexOf('\'')), Base64.DEFAULT), "UTF-8");
		// Pulls out the data string of duoquChangeToEditMode, so a call containing
		// "duoquChangeToEditMode","data":"true" gives true. If the pattern is absent, the whole
		// JSON comes back unchanged.
		return json.replaceAll(".*\"duoquChangeToEditMode\",\"data\":\"(\\w+)\".*", "$1");
	}

	private static WebView favPage(DQMainActivity main) {
		// Lets a second of main-looper time pass, so the tab can create its page and post it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		// The page is the first child of the first child of the container.
		return (WebView) ((ViewGroup) ((ViewGroup) main.findViewById(R.id.mtf_webview_container)).getChildAt(0)).getChildAt(0);
	}

	/** A swipe onto the tab while logged out posts no uid, then login opens and the PK tab stays. */
	@Test
	public void loggedOutSwipePostsNoUidAndOpensLogin() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		DQUserInfo.logout((DQApplication) RuntimeEnvironment.getApplication());
		DQMainActivity main = Robolectric.buildActivity(DQMainActivity.class).setup().get();
		ViewPager pager = (ViewPager) main.findViewById(R.id.main_fragment_container);
		// Tab 1 is selected first and allowed to settle, so the swipe to tab 2 has a tab to return
		// to.
		pager.setCurrentItem(1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		pager.setCurrentItem(2);
		assertEquals("http://api.shopping.example/v4.0/myfavorites?", posted(favPage(main)));
		// Opening login sends the pager back to tab 1.
		assertEquals(1, pager.getCurrentItem());
		assertEquals(DQLoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void postsUidAndEditToggleFollowsThePage() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		DQUserInfo.loginByPhone(RuntimeEnvironment.getApplication(), "13800138000");
		DQMainActivity main = Robolectric.buildActivity(DQMainActivity.class).setup().get();
		main.main_tab_btns[2].performClick();
		WebView page = favPage(main);
		assertEquals("http://api.shopping.example/v4.0/myfavorites?uid=phone13800138000", posted(page));

		TextView edit = (TextView) main.findViewById(R.id.mtf_right_tv);
		// The page has not reported yet, so the click changes nothing: the text stays and the
		// colour is the disabled one.
		edit.performClick();
		assertEquals("编辑", edit.getText().toString());
		assertEquals(main.getResources().getColor(R.color.dq_red_disable), edit.getCurrentTextColor());

		pageSaysEditable(page, true);
		assertEquals(main.getResources().getColor(R.color.dq_red), edit.getCurrentTextColor());
		edit.performClick();
		assertEquals("完成", edit.getText().toString());
		// Clicking while editable enters edit mode and sends true to the page.
		assertEquals("true", editModeSent(page));

		// The page reporting that it is not editable drops edit mode: the text reverts and false
		// is sent to the page.
		pageSaysEditable(page, false);
		assertEquals("编辑", edit.getText().toString());
		assertEquals("false", editModeSent(page));
		pageSaysEditable(page, true);
		// A new true report brings back the edit-mode text without any click.
		assertEquals("完成", edit.getText().toString());
	}
}
