/*
 * Shows a web page inside a pull-to-refresh layout, with the page hosted by a child
 * DQWebviewFragment. The page loads once the child fragment reports that it has finished
 * initialising, and loads again on each pull-down. reloadRecommend turns the refresh spinner on,
 * and the child's onPageFinished callback turns it off. A pull only counts as a refresh while the
 * web content is scrolled to its top. Touches in a fixed band at the top are reported to the
 * layout's self-touch controller.
 */
package com.tc.tt.activity.fragment;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.tc.TCFragment;
import com.tc.TCStatusListener;
import com.tc.TCTrackAgent;
import com.tc.tt.activity.R;
import com.tc.view.TCSelfTouchEventClass;
import com.tc.view.TCSwipeRefreshLayout;

public class DQMainTabRecommendFragment extends TCFragment {
	/**
	 * Height in dp of the top band. isHandleTouchEvent converts it with dp2px and compares it
	 * against each touch's y.
	 */
	public static final int WEB_SLIDE_HEIGHT_IN_DP = 130;

	private DQWebviewFragment webviewFragment;
	private TCSwipeRefreshLayout mtr_srw_srlayout;

	public static final int TAB_INDEX = 0;

	private static final String RECOMMEND_URL = "http://b2b.travel-deals.example/duoqu/v4.0/home";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_maintab_recommend, null);

		mtr_srw_srlayout = (TCSwipeRefreshLayout) layout.findViewById(R.id.mtr_srw_srlayout);
		mtr_srw_srlayout.setColorSchemeResources(android.R.color.holo_blue_light, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_purple);
		mtr_srw_srlayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				reloadRecommend();
			}
		});
		// Reports the child as scrollable whenever the web fragment is not at its top, so a
		// downward drag scrolls the page instead of starting a refresh.
		mtr_srw_srlayout.setTCSRLCCSUListener(new TCSwipeRefreshLayout.TCSRLCCSUListener() {

			@Override
			public boolean canChildScrollUp() {
				return !webviewFragment.isScrollTop();
			}
		});
		mtr_srw_srlayout.setTCSelfTouchEventController(new TCSelfTouchEventClass.TCSelfTouchEventController() {

			@Override
			public boolean isHandleTouchEvent(View view, MotionEvent ev) {
				return false;
			}

			@Override
			public boolean isHandleTouchEvent(MotionEvent ev) {
				// Answers true only for touches above the band. For example, a touch at y = 100 px
				// is inside the band when dp2px(130) is larger than 100.
				return ev.getY() < getHostActivity().dp2px(WEB_SLIDE_HEIGHT_IN_DP);
			}
		});

		// Reuses the existing web fragment when the view is recreated, so the same instance is
		// attached again by the replace below.
		if (webviewFragment == null)
			webviewFragment = new DQWebviewFragment();
		webviewFragment.setDQWebEventListener(new DQWebviewFragment.DQWebEventListener() {

			@Override
			public void onSetWebEditAvaliable() {
			}
			
			@Override
			public void onPageFinished(boolean isSuccess) {
				// Stops the spinner whether or not the load succeeded, because isSuccess is
				// ignored.
				mtr_srw_srlayout.setRefreshing(false);
			}

			@Override
			public void onNeedRepostHistory(boolean isFromSelf) {
			}

			@Override
			public void onNeedRepostFilter() {
			}

			@Override
			public void onNeedRepostFav(boolean isFromSelf) {
			}

			@Override
			public void setTitle(String title) {
			}

			@Override
			public void showCouponHelp(boolean isShow) {
			}

			@Override
			public void detailInfo(String id, String name) {
			}

			@Override
			public void disableBack(boolean isBackEnabled) {
			}

			@Override
			public void disableFav(boolean isFavShown) {
			}
		});
		// The first load waits for this init callback, because loadUrl is never called before the
		// child is ready.
		webviewFragment.setOnInitListener(new TCStatusListener() {

			@Override
			public void onTCStatus(boolean status, Object data) {
				reloadRecommend();
			}
		});
		getChildFragmentManager().beginTransaction().replace(R.id.mtr_webview_container, webviewFragment).commitAllowingStateLoss();

		TCTrackAgent.onGoogleAgentScreen("首页展现数");

		return layout;
	}

	/**
	 * Stops any load already in flight before showing the spinner and starting a new one, so a
	 * pull during loading restarts the request.
	 */
	private void reloadRecommend() {
		webviewFragment.stopLoading();
		mtr_srw_srlayout.setRefreshing(true);
		webviewFragment.loadUrl(RECOMMEND_URL);
	}
}
