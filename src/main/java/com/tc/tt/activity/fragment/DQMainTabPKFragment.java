/*
 * Shows the PK list tab: a child filter bar above a child web view, with pull-to-refresh. Every
 * load goes through reloadPK, which posts the current filter, as a string, to a fixed URL. A
 * filter change, a swipe refresh, a web event asking to repost the filter, and the web view's
 * initialization each trigger reloadPK.
 */
package com.tc.tt.activity.fragment;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tc.TCFragment;
import com.tc.TCStatusListener;
import com.tc.TCTrackAgent;
import com.tc.tt.activity.DQData;
import com.tc.tt.activity.R;
import com.tc.tt.activity.fragment.DQWebviewFragment.DQWebEventListener;
import com.tc.view.TCSwipeRefreshLayout;
import com.tc.view.TCSwipeRefreshLayout.TCSRLCCSUListener;

import java.util.HashMap;
import java.util.Map;

public class DQMainTabPKFragment extends TCFragment {
	private TCSwipeRefreshLayout mtp_srw_srlayout;
	private DQSelectBarFragment selectBarFragment;
	private DQWebviewFragment webviewFragment;
	
	private static final String PK_URL = "http://api.shopping.example/v4.0/pklist";
	
	public final static int TAB_INDEX = 1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_maintab_pk, null);

		// Both child fragments survive view recreation, but their listeners are set again because
		// they refer to the new views.
		if (selectBarFragment == null)
			selectBarFragment = new DQSelectBarFragment();
		selectBarFragment.setFilterListener(new TCStatusListener() {
			@Override
			public void onTCStatus(boolean isOk, Object userdata) {
				reloadPK();
			}
		});
		getChildFragmentManager().beginTransaction().replace(R.id.mtp_selectbar_container, selectBarFragment).commit();
		
		mtp_srw_srlayout = (TCSwipeRefreshLayout) layout.findViewById(R.id.mtp_srw_srlayout);
		mtp_srw_srlayout.setColorSchemeResources(android.R.color.holo_blue_light, android.R.color.holo_green_light, android.R.color.holo_orange_light,
				android.R.color.holo_purple);
		mtp_srw_srlayout.setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh() {
				reloadPK();
			}
		});
		mtp_srw_srlayout.setTCSRLCCSUListener(new TCSRLCCSUListener() {
			@Override
			public boolean canChildScrollUp() {
				// A pull starts a refresh only when the web content is at its top.
				return !webviewFragment.isScrollTop();
			}
		});

		if (webviewFragment == null)
			webviewFragment = new DQWebviewFragment();
		webviewFragment.setDQWebEventListener(new DQWebEventListener() {
			@Override
			public void showCouponHelp(boolean isShow) {
			}
			
			@Override
			public void setTitle(String title) {
			}
			
			@Override
			public void onSetWebEditAvaliable() {
			}
			
			@Override
			public void onPageFinished(boolean isSuccess) {
				// The spinner started by reloadPK stops on success or failure.
				mtp_srw_srlayout.setRefreshing(false);
			}
			
			@Override
			public void onNeedRepostHistory(boolean isFromSelf) {
			}
			
			@Override
			public void onNeedRepostFilter() {
				// The filter bar is reloaded before the list, so the two are refreshed together.
				selectBarFragment.reload(); 
				reloadPK();
			}
			
			@Override
			public void onNeedRepostFav(boolean isFromSelf) {
			}
			
			@Override
			public void detailInfo(String id, String name) {
			}
			
			@Override
			public void disableFav(boolean isFavShown) {
			}
			
			@Override
			public void disableBack(boolean isBackEnabled) {
			}
		});
		webviewFragment.setOnInitListener(new TCStatusListener() {
			@Override
			public void onTCStatus(boolean isOk, Object userdata) {
				// This tab loads on every web-view init, without the visibility check the
				// favorites tab uses.
				reloadPK();
			}
		});
		getChildFragmentManager().beginTransaction().replace(R.id.mtp_webview_container, webviewFragment).commitAllowingStateLoss();
		
		TCTrackAgent.onGoogleAgentScreen("pk榜页面展现数");
		
		return layout;
	}
	
	private void reloadPK(){
		// Any load in progress is stopped before the new post, and the spinner shows until
		// onPageFinished.
		webviewFragment.stopLoading();
		mtp_srw_srlayout.setRefreshing(true);
		
		Map<String, Object> postData = new HashMap<String, Object>();
		// The body holds only the filter's string form, and no user id is sent.
		postData.put("filter", DQData.getInstance().getDQFilter().toString());
		webviewFragment.postUrl(PK_URL, postData);
	}
}
