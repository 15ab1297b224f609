/*
 * Drives DQBindActivity through a full bind against StubServer. The activity's WebView loads an
 * authorisation page, and submitLoginForm posts that page's form the way the page would, returning
 * the redirect. The redirect is handed to the WebView client, which ends the activity. The
 * TCSinaWeibo held by TCApplication is then used to post a status with a picture and to read the
 * logged-on user. waitFor polls until both asynchronous callbacks have reported.
 */
package com.tc.sns;

import static com.tc.TCTestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.tc.R;
import com.tc.TCStatusListener;
import com.tc.TCApplication;
import com.tc.stub.CoreRoutes;
import com.tc.stub.StubServer;
import com.tc.tt.activity.activity.DQBindActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/** The Sina bind and share: the program's DQBindActivity on TCBindActivity, TCSinaWeibo and the stub's Weibo. */
@RunWith(RobolectricTestRunner.class)
public class TCBindActivityTest {

	private StubServer stub;

	@Before
	public void setUp() throws Exception {
		// Started before any activity is built, so the page the bind screen loads during setup has
		// a server to answer it.
		stub = StubServer.start();
	}

	@After
	public void tearDown() throws Exception {
		// Closed after each test, so the next test starts its own server and request records.
		stub.close();
	}

	private DQBindActivity start() {
		// setup() runs the activity through create, start and resume, so the WebView has already
		// been told to load the authorisation page when this returns.
		return Robolectric.buildActivity(DQBindActivity.class,
				new Intent().putExtra(TCBindActivity.BIND_TYPE, TCBindActivity.BIND_TYPE_SINA)).setup().get();
	}

	/** What the authorisation page does when its form is sent: returns where the server redirects. */
	public static String submitLoginForm(String pageUrl, String action) throws Exception {
		android.net.Uri page = android.net.Uri.parse(pageUrl);
		// The form is posted to the page URL without its query, and the form values are read from
		// that query. A pageUrl with no '?' makes indexOf return -1, and substring then throws.
		HttpURLConnection connection = (HttpURLConnection) new URL(pageUrl.substring(0, pageUrl.indexOf('?'))).openConnection();
		// Redirects are not followed, so the 302 itself and its Location are returned rather than
		// whatever that location serves.
		connection.setInstanceFollowRedirects(false);
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = connection.getOutputStream();
		// client_id and redirect_uri are echoed back from the page, the user is fixed as alice
		// with password pw, and action is chosen by the caller: "login" approves and "cancel"
		// refuses in these tests.
		out.write(("client_id=" + URLEncoder.encode(page.getQueryParameter("client_id"), "UTF-8")
				+ "&redirect_uri=" + URLEncoder.encode(page.getQueryParameter("redirect_uri"), "UTF-8")
				+ "&userId=alice&passwd=pw&action=" + action).getBytes("UTF-8"));
		out.close();
		// Any status other than 302 fails the test here, before a null Location could reach the
		// caller.
		assertEquals(302, connection.getResponseCode());
		return connection.getHeaderField("Location");
	}

	@Test
	public void authorisedRedirectBindsAndTheTokenPostsAndReadsTheUser() throws Exception {
		DQBindActivity activity = start();
		WebView webView = (WebView) activity.findViewById(R.id.tc_bind_webview);
		ShadowWebView shadow = shadowOf(webView);
		// The last loaded URL is the authorisation page the activity opened during setup.
		String redirect = submitLoginForm(shadow.getLastLoadedUrl(), "login");
		// True means the client consumed the redirect instead of letting the WebView load it.
		assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(webView, redirect));

		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// This is the same instance the bind stored its token in, reached through the application.
		TCSinaWeibo sina = ((TCApplication) RuntimeEnvironment.getApplication()).getTCSinaWeibo();
		assertTrue(sina.isAuthorised());

		// A three-byte file in the activity's cache dir is enough to give sendWeibo a picture path
		// to upload.
		File pic = new File(activity.getCacheDir(), "pic.png");
		Files.write(pic.toPath(), new byte[] {1, 2, 3});
		// The one-element arrays let the anonymous listeners hand results back to the test thread;
		// null means the callback has not fired yet.
		final Object[] sent = new Object[1];
		sina.sendWeibo("hello weibo", false, 0, 0, pic.getPath(), new TCStatusListener() {
			@Override
			public void onTCStatus(boolean status, Object object) {
				sent[0] = status;
			}
		});
		final Object[] user = new Object[1];
		sina.getLogonUser(activity, new TCStatusListener() {
			@Override
			public void onTCStatus(boolean status, Object object) {
				user[0] = object;
			}
		});
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return sent[0] != null && user[0] != null;
			}
		});
		assertEquals(true, sent[0]);
		assertEquals("alice", user[0]);
		// Exactly one request reached the picture-upload route, so sending with a path went
		// through upload.
		assertEquals(1, stub.requestsTo("/2/statuses/upload.json").size());
		CoreRoutes weibo = stub.routeSet(CoreRoutes.class);
		// The stub keys posted statuses by token, and the bind issued the only token, so its first
		// status must be the posted text.
		assertEquals("hello weibo", weibo.weiboStatuses.get(weibo.weiboTokens.values().iterator().next()).get(0));
	}

	@Test
	public void anUnknownTokenCannotPostAndARefusedBindLogsOut() throws Exception {
		TCSinaWeibo sina = ((TCApplication) RuntimeEnvironment.getApplication()).getTCSinaWeibo();
		// The stub never issued this token, so the post below must report false.
		sina.saveToken("2.00forged", "1000000");
		final Object[] sent = new Object[1];
		sina.sendWeibo("hello", false, 0, 0, null, new TCStatusListener() {
			@Override
			public void onTCStatus(boolean status, Object object) {
				sent[0] = status;
			}
		});
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return sent[0] != null;
			}
		});
		assertEquals(false, sent[0]);

		DQBindActivity activity = start();
		WebView webView = (WebView) activity.findViewById(R.id.tc_bind_webview);
		String redirect = submitLoginForm(shadowOf(webView).getLastLoadedUrl(), "cancel");
		// A cancelled authorisation gives RESULT_CANCELED and leaves no authorisation, even though
		// a token was saved earlier in this test.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		assertFalse(sina.isAuthorised());
	}
}
