/*
 * Opens the web screen in its URL and type modes and checks page loads, action-bar buttons, fav,
 * share and back handling. It also supplies the static helpers the other web tests use. open
 * builds the activity and drains the main looper, of finds the WebView, go passes a URL to
 * shouldOverrideUrlLoading, act wraps actions in the bridge URL, sent decodes the reply and press
 * clicks the latest alert. These helpers read only the latest shadow state, so sent must be
 * checked right after the act that triggers it.
 */
package com.tc.tt.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.tc.tt.activity.activity.DQWebViewActivity;

import java.net.URLEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The web screen's modes, fav and share, back rules; helpers that play its page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PKTabTest.PostingWebView.class)
public class WebViewActivityTest {

	static DQWebViewActivity open(Intent intent) {
		// Set before setup(), so the mounted state already holds from onCreate on.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		DQWebViewActivity activity = Robolectric.buildActivity(DQWebViewActivity.class, intent).setup().get();
		// Work posted during setup runs before the caller reads the loaded URL.
		idle();
		return activity;
	}

	static DQWebViewActivity open(String url) {
		return open(new Intent().putExtra(DQWebViewActivity.INTENT_KEY_URL, url));
	}

	private static DQWebViewActivity open(int type) {
		return open(new Intent().putExtra(DQWebViewActivity.INTENT_KEY_DQWEB_TYPE, type));
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static WebView of(DQWebViewActivity activity) {
		View view = activity.findViewById(R.id.tc_simple_container);
		// Follows first children down from the container. Every level on the way must be a
		// ViewGroup with the WebView somewhere along this first-child chain.
		while (!(view instanceof WebView)) {
			view = ((ViewGroup) view).getChildAt(0);
		}
		return (WebView) view;
	}

	static String loaded(DQWebViewActivity activity) {
		return shadowOf(of(activity)).getLastLoadedUrl();
	}

	static boolean go(WebView web, String url) {
		boolean handled = shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
		// Idling after the call makes the dialogs, broadcasts and loads posted by the handler
		// visible to the caller.
		idle();
		return handled;
	}

	/** As the page's bridge: tcapp://result.to.app/…&base64(URL-encoded JSON array); ' stands for ". */
	static boolean act(WebView web, String... actions) throws Exception {
		// Order of steps: swap the quotes, wrap in brackets, URL-encode, then Base64 without line
		// breaks after "r&". For example, {'action':'x'} becomes [{"action":"x"}] before encoding.
		String json = URLEncoder.encode(("[" + String.join(",", actions) + "]").replace('\'', '"'), "UTF-8");
		return go(web, "tcapp://result.to.app/r&" + Base64.encodeToString(json.getBytes("UTF-8"), Base64.NO_WRAP));
	}

	/** The JSON the app last sent with TCJsBridge.sendToWeb, " written as '. */
	static String sent(WebView web) throws Exception {
		// Strips the javascript:TCJsBridge.sendToWeb('…'); wrapper, then reverses the encoding:
		// Base64, then UTF-8, with double quotes shown as single ones.
		String js = shadowOf(web).getLastLoadedUrl().replaceFirst("^javascript:TCJsBridge.sendToWeb\\('(.*)'\\);$", "$1");
		return new String(Base64.decode(js, Base64.DEFAULT), "UTF-8").replace('"', '\'');
	}

	/** Presses the latest dialog's button; returns its message. */
	static String press(int button) {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(button).performClick();
		idle();
		// String.valueOf turns a missing message into "null".
		return String.valueOf(shadowOf(dialog).getMessage());
	}

	@Test
	public void eachModeLoadsItsPage() {
		assertEquals("http://x.example/p", loaded(open("http://x.example/p")));
		assertEquals("http://b2b.travelshop.example/duoqu/v4.0/aboutus/", loaded(open(DQWebViewActivity.INTENT_KEY_DQWEB_TYPE_ABOUTUS)));
		DQUserInfo.loginByPhone(RuntimeEnvironment.getApplication(), "13800000001");
		DQWebViewActivity orders = open(DQWebViewActivity.INTENT_KEY_DQWEB_TYPE_ORDER);
		// When logged in, the orders URL carries appid, sign and the user's wxid, and the right
		// button reloads the WebView.
		assertTrue(loaded(orders).matches("http://b2b.travelshop.example/duoqu/orders/my\\?appid=.*&sign=.*&wxid=phone13800000001"));
		orders.getTCActionBar().tc_action_bar_right_btn.performClick();
		assertEquals(1, shadowOf(of(orders)).getReloadInvocations());

		DQWebViewActivity coupons = open(DQWebViewActivity.INTENT_KEY_DQWEB_TYPE_COUPON);
		assertEquals("http://b2b.travelshop.example/duoqu/voucher/getMyVoucher?uid=phone13800000001", loaded(coupons));
		// On the coupon screen the right button opens a help page instead. Its title is then
		// checked on a screen opened from that intent.
		coupons.getTCActionBar().tc_action_bar_right_btn.performClick();
		Intent help = shadowOf(coupons).getNextStartedActivity();
		assertTrue(help.getStringExtra(DQWebViewActivity.INTENT_KEY_URL).endsWith("/duoqu/voucher/getmyvoucherinstruciton"));
		assertEquals("帮助", open(help).getTCActionBar().tc_action_bar_title.getText().toString());
	}

	@Test
	public void historyEditsOnlyWhenThePageAllows() throws Exception {
		DQWebViewActivity history = open(DQWebViewActivity.INTENT_KEY_DQWEB_TYPE_HISTORY);
		TextView edit = history.getTCActionBar().tc_action_bar_right_text;
		// Edit ignores taps until the page sends duoquEditAvailable true. After that, each tap
		// toggles the label and tells the page the new mode.
		edit.performClick();
		assertEquals("编辑", edit.getText());
		act(of(history), "{'action':'duoquEditAvailable','data':true}");
		edit.performClick();
		assertEquals("完成", edit.getText());
		assertEquals("{'action':'duoquChangeToEditMode','data':'true'}", sent(of(history)));
		edit.performClick();
		assertEquals("编辑", edit.getText());
	}

	/**
	 * A product detail page whose id has been notified, so fav and share act on p9.
	 */
	private static DQWebViewActivity productPage() throws Exception {
		DQWebViewActivity page = open("http://b2b.shop.example/duoqu/v4.0/productdetail?id=p9");
		act(of(page), "{'action':'duoquNotifyProductId','id':'p9','name':'海岛游'}");
		return page;
	}

	@Test
	public void favNeedsLoginFirst() throws Exception {
		DQWebViewActivity page = productPage();
		// When logged out, fav starts login for a result. The fav is added only when RESULT_OK
		// comes back after the login.
		DQUserInfo.logout(page.dqApplication);
		page.getTCActionBar().tc_action_bar_right_btn.performClick();
		Intent login = shadowOf(page).getNextStartedActivityForResult().intent;
		assertTrue(login.getComponent().getClassName().endsWith("DQLoginActivity"));
		DQUserInfo.loginByPhone(page, "13800000002");
		shadowOf(page).receiveResult(login, Activity.RESULT_OK, null);
		DQData data = DQData.getInstance();
		assertTrue(data.getFavList().contains(data.new DQProduct("p9", null, null)));
	}

	private static String share(DQWebViewActivity page, int choice) {
		// The toast is reset first, so an earlier toast cannot be taken for this choice's toast.
		ShadowToast.reset();
		page.getTCActionBar().tc_action_bar_right_second_btn.performClick();
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(choice);
		idle();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void shareChoices() throws Exception {
		DQWebViewActivity page = productPage();
		assertEquals("请先安装微信", share(page, 0));
		assertEquals("请先安装微信", share(page, 1));
		assertEquals("QQ not installed", share(page, 4));
		// After logging out of that share target, choice 2 starts the bind screen for it instead
		// of sharing.
		page.dqApplication.getTCSinaWeibo().logOut(page);
		share(page, 2);
		Intent bind = shadowOf(page).getNextStartedActivityForResult().intent;
		assertTrue(bind.getComponent().getClassName().endsWith("DQBindActivity"));
		assertEquals("SINA", bind.getStringExtra("BIND_TYPE"));
	}

	@Test
	public void backRules() throws Exception {
		DQWebViewActivity page = open("http://b2b.travelshop.example/confirm");
		WebView web = of(page);
		// disableBack 'YES' hides the left button, and the back key is consumed.
		act(web, "{'action':'disableBack','data':'YES'}");
		assertEquals(View.GONE, page.getTCActionBar().tc_action_bar_left_btn.getVisibility());
		assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		// With needCheckIsEmpty on, back asks the page through checkIsEmpty() instead of leaving.
		// Once an order number is set, back raises a confirm dialog, and only its positive button
		// finishes the screen.
		act(web, "{'action':'disableBack','data':'NO'}", "{'action':'needCheckIsEmpty','data':'YES'}");
		page.onBackPressed();
		assertEquals("javascript:checkIsEmpty()", loaded(page));
		act(web, "{'action':'setOrderNo','data':'A1'}");
		page.onBackPressed();
		assertFalse(page.isFinishing());
		assertTrue(press(AlertDialog.BUTTON_POSITIVE).contains("确定要退出吗？"));
		assertTrue(page.isFinishing());
	}
}
