/*
 * Builds a full-size WebView with JavaScript and DOM storage on, with a centred progress spinner
 * over it, and forwards navigation calls to that view. TCWebViewClient shows the spinner when a
 * page starts, if isShowLoadingView allows it, and hides it when the page finishes. The WebView
 * exists only once onCreateView has run, so the forwarding methods need the view created first.
 * setOnInitListener lets a caller act on the WebView as soon as it exists, whichever of the two
 * happens first.
 */
package com.tc;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * A fragment holding one WebView (user agent TCApplication.userAgent) and a loading indicator.
 */
public class TCWebViewFragment extends TCFragment {

	private WebView webView;
	private View loadingView;
	/**
	 * Read by TCWebViewClient at each page start; true by default.
	 */
	private boolean isShowLoadingView = true;
	/**
	 * Fired from onCreateView or from setOnInitListener, whichever runs second, and again for each
	 * new view the fragment creates.
	 */
	private TCStatusListener onInitListener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout layout = new FrameLayout(getActivity());
		webView = new WebView(getActivity());
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setUserAgentString(TCApplication.userAgent);
		// The default client ties the spinner to page loads; setTCWebViewClient replaces it.
		webView.setWebViewClient(new TCWebViewClient(this));
		layout.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		loadingView = new ProgressBar(getActivity());
		// Hidden until the first page starts.
		loadingView.setVisibility(View.GONE);
		layout.addView(loadingView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER));
		if (onInitListener != null) {
			onInitListener.onTCStatus(true, webView);
		}
		return layout;
	}

	/**
	 * Called with the WebView once it exists: at once when it already does.
	 */
	public void setOnInitListener(TCStatusListener onInitListener) {
		this.onInitListener = onInitListener;
		// Covers a listener set after the view exists; onCreateView covers the opposite order.
		if (webView != null && onInitListener != null) {
			onInitListener.onTCStatus(true, webView);
		}
	}

	public void showLoadingView(boolean isShow) {
		isShowLoadingView = isShow;
		// Turning the spinner off hides it now; turning it on takes effect at the next page start.
		if (!isShow && loadingView != null) {
			loadingView.setVisibility(View.GONE);
		}
	}

	public void setTCWebViewClient(TCWebViewClient tcWebViewClient) {
		webView.setWebViewClient(tcWebViewClient);
	}

	public void setWebChromeClient(WebChromeClient webChromeClient) {
		webView.setWebChromeClient(webChromeClient);
	}

	public void loadUrl(String url) {
		webView.loadUrl(url);
	}

	/**
	 * Posts the parameters (none when null) to the URL as an application/x-www-form-urlencoded form.
	 */
	public void postUrl(String url, Map<String, Object> params) {
		StringBuilder form = new StringBuilder();
		if (params == null) {
			// A null map posts an empty body.
			params = java.util.Collections.emptyMap();
		}
		try {
			for (Map.Entry<String, Object> entry : params.entrySet()) {
				if (form.length() > 0) {
					form.append('&');
				}
				// The entry a with value x y becomes a=x+y. String.valueOf turns a null value into
				// the text null, whereas TCNetUtil.encodeParams sends it empty.
				form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		// After URL encoding the form holds only ASCII, so the default charset of getBytes leaves
		// it unchanged.
		webView.postUrl(url, form.toString().getBytes());
	}

	public void reload() {
		webView.reload();
	}

	public void stopLoading() {
		webView.stopLoading();
	}

	public void goBack() {
		webView.goBack();
	}

	public boolean canGoBack() {
		return webView.canGoBack();
	}

	public void clearHistory() {
		webView.clearHistory();
	}

	public boolean isScrollTop() {
		// True only when the page is not scrolled at all.
		return webView.getScrollY() == 0;
	}

	/**
	 * The page loads in this fragment's WebView; the loading indicator follows the page while enabled.
	 */
	public static class TCWebViewClient extends WebViewClient {

		private final TCWebViewFragment tcWebViewFragment;

		public TCWebViewClient(TCWebViewFragment tcWebViewFragment) {
			this.tcWebViewFragment = tcWebViewFragment;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// false lets the WebView load every link itself instead of passing it to another app.
			return false;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			if (tcWebViewFragment.isShowLoadingView) {
				tcWebViewFragment.loadingView.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Hidden regardless of the flag, so a spinner shown before the flag was cleared still
			// goes away.
			tcWebViewFragment.loadingView.setVisibility(View.GONE);
		}
	}
}
