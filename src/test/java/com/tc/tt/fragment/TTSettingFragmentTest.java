/*
 * Hosts the settings fragment in a bare TCFragmentActivity, with a stub server started and closed
 * around each test. show() adds a fresh fragment and runs the transaction at once, so its views
 * can be looked up right away. The tests check the unbound state first. They then bind through the
 * bind screen's web login and toggle private notices, following the request, the saved preference
 * and the push start through the stub's routes.
 */
package com.tc.tt.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import com.tc.TCApplication;
import com.tc.TCFragmentActivity;
import com.tc.TCTestUtil;
import com.tc.db.activity.DBBindActivity;
import com.tc.sns.TCBindActivityTest;
import com.tc.stub.StubServer;
import com.tc.stub.TtRoutes;
import com.tc.tt.TTActivity;
import com.tc.tt.activity.R;
import com.tc.tt.activity.TTAboutUsActivity;
import com.tc.view.TCToggleButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The settings fragment in a TCFragmentActivity. */
@RunWith(RobolectricTestRunner.class)
public class TTSettingFragmentTest {

	private StubServer stub;
	private TCFragmentActivity host;

	@Before
	public void setUp() throws Exception {
		stub = StubServer.start();
	}

	@After
	public void tearDown() throws Exception {
		stub.close();
	}

	private void show() {
		host = Robolectric.buildActivity(TCFragmentActivity.class).setup().get();
		host.getFragmentManager().beginTransaction().add(android.R.id.content, new TTSettingFragment()).commit();
		// commit() only schedules the transaction. Running it here attaches the fragment's views
		// before findViewById is called.
		host.getFragmentManager().executePendingTransactions();
	}

	@Test
	public void unboundOpensBindScreenAndAbout() {
		show();
		// The notice toggle stays disabled while no account is bound.
		assertFalse(host.findViewById(R.id.tt_fragment_setting_notice_comment).isEnabled());
		host.findViewById(R.id.tt_fragment_setting_bind_sina_bar).performClick();
		Intent bind = shadowOf(host).getNextStartedActivity();
		assertEquals(DBBindActivity.class.getName(), bind.getComponent().getClassName());
		assertEquals("SINA", bind.getStringExtra("BIND_TYPE"));
		host.findViewById(R.id.tc_action_bar_right_btn).performClick();
		assertEquals(TTAboutUsActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void toggleAfterABindSendsTheBoundTokenAndStartsPushOrRevertsOnFailure() throws Exception {
		TCApplication app = (TCApplication) RuntimeEnvironment.getApplication();
		// The preference is forced off and pushStarted is cleared, so the later true values can
		// only come from this toggle.
		app.getSharedPreferences("SETTING_INFO", Context.MODE_PRIVATE).edit().putBoolean("SETTING_INFO_NOTICE_RECEIVABLE", false).commit();
		TTActivity.pushStarted = false;
		DBBindActivity bind = Robolectric.buildActivity(DBBindActivity.class, new Intent().putExtra("BIND_TYPE", "SINA")).setup().get();
		WebView web = (WebView) bind.findViewById(R.id.tc_bind_webview);
		// Submits the stub login form and hands its redirect to the client. The access_token is
		// read from the fragment after '#' is turned into '?', so Uri can parse it as a query.
		String redirect = TCBindActivityTest.submitLoginForm(shadowOf(web).getLastLoadedUrl(), "login");
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect);
		String token = Uri.parse(redirect.replace('#', '?')).getQueryParameter("access_token");
		show();
		final TCToggleButton toggle = (TCToggleButton) host.findViewById(R.id.tt_fragment_setting_notice_comment);

		toggle.performClick();
		// the screen is left before the reply: the push still follows the switch
		host.getFragmentManager().beginTransaction().remove(host.getFragmentManager().findFragmentById(android.R.id.content)).commitNow();
		final TtRoutes tt = stub.routeSet(TtRoutes.class);
		// Waiting on pushStarted covers the background reply. The token sent is the one from the
		// bind redirect.
		TCTestUtil.waitFor(() -> TTActivity.pushStarted);
		assertTrue(toggle.isChecked());
		assertEquals(Boolean.TRUE, tt.privateNotices.get(token));
		assertTrue(app.getSharedPreferences("SETTING_INFO", Context.MODE_PRIVATE).getBoolean("SETTING_INFO_NOTICE_RECEIVABLE", false));

		// no app token: the server refuses and the switch goes back
		app.setTCToken(null);
		show();
		final TCToggleButton again = (TCToggleButton) host.findViewById(R.id.tt_fragment_setting_notice_comment);
		again.performClick();
		// The toggle starts on from the saved preference, so the click turns it off at once. The
		// refused reply then turns it back on.
		assertFalse(again.isChecked());
		TCTestUtil.waitFor(() -> again.isChecked());
		// Each toggle produced one request, including the refused one.
		assertEquals(2, stub.requestsTo("/apns/receivePrivate").size());
	}
}
