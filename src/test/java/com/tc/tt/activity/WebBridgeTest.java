/*
 * Feeds URLs and bridge actions into the web screen's WebViewClient and checks how the screen
 * replies: the activities it starts, the dialogs it raises, the JSON it sends back to the page,
 * its app broadcasts, reloads and back steps. Every test starts from a freshly opened page on the
 * shop host. Results are read through the WebViewActivityTest helpers, so act, sent and press all
 * rely on the last loaded URL and the latest dialog. The pay tests first set the next pay result
 * and then wait for a reply that arrives in the background.
 */
package com.tc.tt.activity;

import static com.tc.tt.activity.WebViewActivityTest.go;
import static com.tc.tt.activity.WebViewActivityTest.press;
import static com.tc.tt.activity.WebViewActivityTest.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.alipay.sdk.app.PayTask;
import com.tc.TCTestUtil;
import com.tc.tt.activity.activity.DQWebViewActivity;
import com.tc.tt.activity.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The page's URL schemes and tcapp://result.to.app actions in DQWebviewFragment; pay results. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PKTabTest.PostingWebView.class)
public class WebBridgeTest {

	private DQWebViewActivity page;
	private WebView web;

	@Before
	public void openPage() {
		page = WebViewActivityTest.open("http://b2b.travelshop.example/p");
		web = WebViewActivityTest.of(page);
		// Back history is marked as available so that actions which go back show up as goBack
		// invocations, which payState and the wxpay test count.
		shadowOf(web).setCanGoBack(true);
	}

	private void act(String... actions) throws Exception {
		assertTrue(WebViewActivityTest.act(web, actions));
	}

	/**
	 * Flattens the next started intent to "urlExtra data component". Missing parts print as
	 * "null", so "null tel:10086 null" is a data-only intent with no explicit component.
	 */
	private String next() {
		Intent next = shadowOf(page).getNextStartedActivity();
		return next.getStringExtra(DQWebViewActivity.INTENT_KEY_URL) + " " + next.getDataString() + " " + next.getComponent();
	}

	private static String ok() {
		return press(AlertDialog.BUTTON_POSITIVE);
	}

	/**
	 * Collects, in send order, the int event carried by each broadcast on the app's filter action.
	 * Other broadcasts are skipped, and a missing extra reads as 0.
	 */
	private static List<Integer> events() {
		List<Integer> events = new ArrayList<Integer>();
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if (DQApplication.BROAD_CAST_FILTER.equals(i.getAction())) {
				events.add(i.getIntExtra(DQApplication.BROAD_CAST_EVENT_KEY, 0));
			}
		}
		return events;
	}

	@Test
	public void urlSchemes() throws Exception {
		// A plain link without a truthy open_new_window flag is left unhandled for the WebView to
		// load itself. The value "1" instead opens a new screen with the URL unchanged.
		assertFalse(go(web, "http://x.example/n?open_new_window=false"));
		go(web, "http://x.example/n?open_new_window=1");
		assertTrue(next().startsWith("http://x.example/n?open_new_window=1 null"));
		// The openUrl target is URL-encoded into the path, and the new screen receives it decoded.
		go(web, "app://openUrl/" + URLEncoder.encode("http://x.example/o?a=1", "UTF-8"));
		assertTrue(next().startsWith("http://x.example/o?a=1 null"));
		go(web, "app://product/p7");
		assertTrue(next().startsWith("http://b2b.shop.example/duoqu/v4.0/productdetail?id=p7 null"));
		go(web, "app://setTopBarText/" + URLEncoder.encode("订单详情", "UTF-8"));
		assertEquals("订单详情", page.getTCActionBar().tc_action_bar_title.getText().toString());
		// Flurry links are consumed both with and without the trailing detail segment.
		assertTrue(go(web, "app://flurry/share/from/detail"));
		assertTrue(go(web, "app://flurry/share/from"));
		// Phone links ask first, and only the positive button starts the dial intent.
		go(web, "tel:10086");
		assertEquals("呼叫10086吗？", ok());
		assertEquals("null tel:10086 null", next());
		go(web, "app://callNumber/95588");
		ok();
		assertEquals("null tel:95588 null", next());
		go(web, "mqqwpa://im/chat?uin=1");
		assertTrue(ok().contains("尚未安装QQ"));
		go(web, "tcapp://message.for.app/");
		assertEquals("javascript:TCJsBridge.fetchMessages();", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void otherSitesPagesGetNoAnswer() throws Exception {
		// A page on another host has its bridge actions swallowed. Nothing is sent back, so the
		// last loaded URL is still the page, and the add-to-compare action leaves the data
		// unchanged.
		WebView other = WebViewActivityTest.of(WebViewActivityTest.open("http://x.example/p"));
		assertTrue(WebViewActivityTest.act(other, "{'action':'getloginstatus'}", "{'action':'duoquAddPK','id':'k9','name':'X'}"));
		assertEquals("http://x.example/p", shadowOf(other).getLastLoadedUrl());
		DQData data = DQData.getInstance();
		assertFalse(data.getPKList().contains(data.new DQProduct("k9", null, null)));
	}

	@Test
	public void loginStatusAndUserId() throws Exception {
		// While logged out, getloginstatus answers 'false'. A getuserid with data 'true' demands a
		// login and opens the login screen instead of answering.
		DQUserInfo.logout(page.dqApplication);
		act("{'action':'getloginstatus'}");
		assertEquals("{'action':'setloginstatus','data':'false'}", sent(web));
		act("{'action':'getuserid','data':'false'}");
		assertEquals("{'action':'setuserid'}", sent(web));
		act("{'action':'getuserid','data':'true'}");
		assertTrue(next().endsWith("DQLoginActivity}"));
		DQUserInfo.loginByPhone(page, "13800000003");
		// After login, event 17 broadcast on the app filter is what makes the screen answer the
		// pending getuserid with the logged-in id.
		page.sendBroadcast(new Intent(DQApplication.BROAD_CAST_FILTER).putExtra(DQApplication.BROAD_CAST_EVENT_KEY, 17));
		WebViewActivityTest.idle();
		assertEquals("{'action':'setuserid','data':'phone13800000003'}", sent(web));
		act("{'action':'getloginstatus'}");
		assertEquals("{'action':'setloginstatus','data':'true'}", sent(web));
	}

	@Test
	public void listsChangeTheScreenHearsAndTabActionsCloseIt() throws Exception {
		DQData data = DQData.getInstance();
		act("{'action':'duoquAddPK','id':'k1','name':'A'}");
		// Adding to compare answers with the whole comparison list, and the regex only requires k1
		// with its name somewhere in that list.
		assertTrue(sent(web).matches("\\{'action':'duoquGetPKResult','errCode':'0','comparison':\\[.*\\{'id':'k1','name':'A',.*"));
		act("{'action':'duoquRemovePK','id':'k1'}");
		assertFalse(sent(web).contains("k1"));
		// The product id is notified first, so the fav button reflects whether that id is among
		// the favorites.
		act("{'action':'duoquNotifyProductId','id':'f1','name':'F'}", "{'action':'duoquAddFavorites','id':['f1','f2']}");
		View fav = page.getTCActionBar().tc_action_bar_right_btn;
		assertTrue(fav.isSelected());
		act("{'action':'duoquRemoveFavorites','id':['f1']}");
		assertFalse(fav.isSelected());
		act("{'action':'duoquAddHistory','id':'h1','name':'H'}");
		assertEquals(data.new DQProduct("h1", null, null), data.getHistory().get(0));
		// Three actions arrive in one batch, and only duoquShouldRefresh with true reloads, once.
		act("{'action':'duoquRemoveHistory','id':['h1']}", "{'action':'duoquClearFilter'}", "{'action':'duoquShouldRefresh','data':true}");
		assertEquals(1, shadowOf(web).getReloadInvocations());
		act("{'action':'myorders'}", "{'action':'duoquToPKTab'}", "{'action':'duoquToHomeTab'}");
		// Each list change and each tab action broadcasts an event. The list pins their exact
		// values and their order.
		assertEquals(List.of(57, 57, 67, 67, 77, 77, 47, 7, 27, 37), events());
		// The tab actions finish the screen.
		assertTrue(page.isFinishing());
	}

	@Test
	public void alertsAnswerThePage() throws Exception {
		// Pressing the right button sends duoquAlertOnClick with that button's callback.
		act("{'action':'duoquAlert','content':'C','leftButton':{'title':'N'},'rightButton':{'title':'Y','callback':'y'}}");
		assertEquals("C", ok());
		assertEquals("{'action':'duoquAlertOnClick','callback':'y'}", sent(web));
		act("{'action':'duoquAlert','content':'D','rightButton':{'title':'OK','callback':'d'}}");
		assertEquals("D", ok());
		assertEquals("{'action':'duoquAlertOnClick','callback':'d'}", sent(web));
		// gaTrack carries its payload as a JSON string. After tracking, the screen answers with
		// the payload's callback name as the action.
		act("{'action':'gaTrack','data':'{\\'messages\\':[{\\'pageview\\':\\'p\\'}],\\'callback\\':\\'gaDone\\'}'}");
		assertEquals("{'action':'gaDone'}", sent(web));
		// showDoNotQuitAlert 'YES' does not finish the screen by itself; the positive button of
		// the alert it raises does.
		act("{'action':'showDoNotQuitAlert','data':'YES'}");
		assertFalse(page.isFinishing());
		ok();
		assertTrue(page.isFinishing());
	}

	/**
	 * Joins the goBack count and the last loaded URL into one string, so the value changes on
	 * either a back step or a JavaScript call.
	 */
	private String payState() {
		return shadowOf(web).getGoBackInvocations() + shadowOf(web).getLastLoadedUrl();
	}

	/**
	 * Sets the next PayTask result, sends the pay action and waits until payState changes, because
	 * the reply arrives off the main thread. Each of the three calls below changes either the
	 * count or the URL, so the wait always ends.
	 */
	private String alipay(String result) throws Exception {
		String before = payState();
		PayTask.setNextResult(result);
		act("{'action':'alipay_mobile','data':'out_trade_no=A1&total_fee=0.01'}");
		TCTestUtil.waitFor(() -> !before.equals(payState()));
		return payState();
	}

	@Test
	public void alipayUnpaidGoesBackPaidAndFailedTellThePage() throws Exception {
		// A null result goes back once and loads nothing. Status 9000 reports true to the page and
		// 4000 reports false, and the back count stays at 1.
		assertEquals("1http://b2b.travelshop.example/p", alipay(null));
		assertEquals("1javascript:ws_secure_pay_success(true)", alipay("resultStatus={9000};memo={};result={}"));
		assertEquals("1javascript:ws_secure_pay_success(false)", alipay("resultStatus={4000};memo={};result={}"));
	}

	@Test
	public void wxpayWithoutWeChatOffersTheInstallOrGoesBack() throws Exception {
		// With WeChat not installed, the positive button opens its market page and the negative
		// button goes back once.
		act("{'action':'wxpay','data':{}}");
		assertEquals("当前手机未安装微信，是否前去安装", ok());
		assertTrue(next().startsWith("null market://details?id=com.tencent.mm"));
		act("{'action':'wxpay','data':{}}");
		press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(1, shadowOf(web).getGoBackInvocations());

		List<Object> heard = new ArrayList<Object>();
		// Each PayResp error code maps to a success flag and a status word, and the entry screen
		// finishes after every reply.
		WXPayEntryActivity.setPayStatusListner((success, status) -> heard.add(success + " " + status));
		for (int code : new int[] {0, -2, -1}) { // ERR_OK, ERR_USER_CANCEL, ERR_COMM
			PayResp resp = new PayResp();
			resp.errCode = code;
			WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class).create().get();
			entry.onResp(resp);
			heard.add(entry.isFinishing());
		}
		assertEquals("[true Success, true, false Cancel, true, false Failed, true]", heard.toString());
	}
}
