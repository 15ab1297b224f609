/*
 * Screen that binds a Sina Weibo account. onCreate loads the authorisation page in a WebView,
 * whose client catches the redirect. onAuthorised then reads the token from the redirect, stores
 * it in TCSinaWeibo and TCApplication, and leaves the rest to the subclass through onBindSuccess.
 * Any other bind type, or a failed authorisation, finishes the screen with RESULT_CANCELED.
 */
package com.tc.sns;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.tc.R;
import com.tc.TCActivity;

/**
 * Binds an account to the app, started with BIND_TYPE = BIND_TYPE_SINA: the Sina Weibo
 * authorisation page is shown, and its redirect to TCSinaWeibo.REDIRECT_URL ends the bind.
 */
public abstract class TCBindActivity extends TCActivity {

	/** Intent extra naming what to bind, and its value for Sina Weibo. */
	public static final String BIND_TYPE = "BIND_TYPE";
	public static final String BIND_TYPE_SINA = "SINA";

	protected abstract int getAppLogoResId();

	/** The account is bound and its token stored. */
	protected abstract void onBindSuccess();

	protected abstract void onWeixinBindClicked();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tc_bind_activity);

		((ImageView) findViewById(R.id.tc_bind_app_logo)).setImageResource(getAppLogoResId());
		findViewById(R.id.tc_bind_weixin_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onWeixinBindClicked();
			}
		});

		// This check comes after the logo and the WeChat button are set up, so a missing or
		// different BIND_TYPE finishes the screen at once with RESULT_CANCELED.
		if (!BIND_TYPE_SINA.equals(getIntent().getStringExtra(BIND_TYPE))) {
			doNormalFailed();
			return;
		}
		WebView webView = (WebView) findViewById(R.id.tc_bind_webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith(TCSinaWeibo.REDIRECT_URL)) {
					onAuthorised(url);
					// Returning true stops the WebView from loading the redirect page itself.
					return true;
				}
				return false;
			}
		});
		webView.loadUrl(tcApplication.getTCSinaWeibo().getAuthorizeUrl());
	}

	@Override
	protected void onInitActionBar() {
		getTCActionBar().setTitle(getString(R.string.tc_bind_sina_title));
	}

	/**
	 * The redirect carries access_token and uid (in its fragment) or error (in its query).
	 */
	private void onAuthorised(String url) {
		// Moves the fragment into the query so getQueryParameter can read it, e.g.
		// REDIRECT_URL#access_token=abc&uid=1 becomes REDIRECT_URL?access_token=abc&uid=1. When a
		// query is already there, the '#' becomes '&' instead.
		Uri uri = Uri.parse(url.replace('#', url.contains("?") ? '&' : '?'));
		String token = uri.getQueryParameter("access_token");
		if (uri.getQueryParameter("error") != null || token == null || token.isEmpty()) {
			doNormalFailed();
		} else {
			tcApplication.getTCSinaWeibo().saveToken(token, uri.getQueryParameter("uid"));
			tcApplication.setTCToken(token);
			onBindSuccess();
		}
	}

	protected void doNormalSuccess() {
		setResult(RESULT_OK);
		finish();
	}

	protected void doNormalFailed() {
		setResult(RESULT_CANCELED);
		finish();
	}
}
