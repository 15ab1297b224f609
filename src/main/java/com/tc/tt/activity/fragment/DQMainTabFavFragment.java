/*
 * Shows the user's favorites in a child web view, loaded by posting to a fixed URL, with
 * pull-to-refresh and an edit/done toggle button. Every load goes through repostFav, which swipe
 * refresh, web events, tab visibility and web-view initialization all call. refreshEditBtn keeps
 * the button's color, label and the web page's edit mode in step with the button's selected state
 * and whether the page allows editing. needLoadonCreateView carries a load request from
 * setUserVisibleHint to the web view's init callback when the view was not shown yet.
 */
package com.tc.tt.activity.fragment;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tc.TCFragment;
import com.tc.TCStatusListener;
import com.tc.TCTrackAgent;
import com.tc.tt.activity.DQUserInfo;
import com.tc.tt.activity.R;
import com.tc.tt.activity.fragment.DQWebviewFragment.DQWebEventListener;
import com.tc.view.TCSwipeRefreshLayout;
import com.tc.view.TCSwipeRefreshLayout.TCSRLCCSUListener;

import java.util.HashMap;
import java.util.Map;

public class DQMainTabFavFragment extends TCFragment {
	private TextView	mtf_right_tv;
	private DQWebviewFragment webviewFragment;
	private TCSwipeRefreshLayout mtf_srw_srlayout;
	// set when the tab becomes visible before its view is ready; the load then happens once the web view is initialized
	private boolean needLoadonCreateView;
	
	private static final String FAV_URL = "http://api.shopping.example/v4.0/myfavorites";
	
	public final static int TAB_INDEX = 2;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_maintab_fav, null);
		
		mtf_right_tv = (TextView) layout.findViewById(R.id.mtf_right_tv);
		mtf_right_tv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The selected state is the edit flag that refreshEditBtn reads; taps are ignored
				// while the page does not allow editing.
				if (webviewFragment.isWebEditAvaliable()) {
					mtf_right_tv.setSelected(!mtf_right_tv.isSelected());
					refreshEditBtn();
				}
			}
		});
		
		mtf_srw_srlayout = (TCSwipeRefreshLayout) layout.findViewById(R.id.mtf_srw_srlayout);
		mtf_srw_srlayout.setColorSchemeResources(android.R.color.holo_blue_light, android.R.color.holo_green_light, android.R.color.holo_orange_light,
				android.R.color.holo_purple);
		mtf_srw_srlayout.setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh() {
				repostFav();
			}
		});
		mtf_srw_srlayout.setTCSRLCCSUListener(new TCSRLCCSUListener() {
			@Override
			public boolean canChildScrollUp() {
				// A pull starts a refresh only when the web content is scrolled to its top;
				// otherwise the gesture scrolls the page.
				return !webviewFragment.isScrollTop();
			}
		});

		// The web fragment survives view recreation, but its listeners are set again because they
		// refer to the newly inflated views.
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
				refreshEditBtn();
			}

			@Override
			public void onPageFinished(boolean isSuccess) {
				// The spinner started by repostFav stops whether the page loaded or failed.
				mtf_srw_srlayout.setRefreshing(false);

				refreshEditBtn();
			}

			@Override
			public void onNeedRepostHistory(boolean isFromSelf) {
			}

			@Override
			public void onNeedRepostFilter() {
			}

			@Override
			public void onNeedRepostFav(boolean isFromSelf) {
				// When isFromSelf is true only the button state is refreshed, with no reload.
				if (!isFromSelf) {
					repostFav();
				} else {
					refreshEditBtn();
				}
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
				// Loads here only when a visible-tab request arrived before the web view was
				// ready.
				if (needLoadonCreateView) {
					repostFav();
				}
			}
		});

		// Commits even if the host's state is already saved, accepting that this change may be
		// lost on restore.
		getChildFragmentManager().beginTransaction().replace(R.id.mtf_webview_container, webviewFragment).commitAllowingStateLoss();

		TCTrackAgent.onGoogleAgentScreen("想买页面展现数");

		return layout;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		if (isVisibleToUser) {
			// A visible fragment loads at once; otherwise the load waits for the web view's init
			// callback.
			if(isVisible()){
				repostFav();
			}else{
				needLoadonCreateView = true;
			}


		}
	}

	private void repostFav() {
		// Any load in progress is stopped first, and the pending flag is cleared so the init
		// callback does not load again.
		webviewFragment.stopLoading();
		needLoadonCreateView = false;
		mtf_srw_srlayout.setRefreshing(true);

		String strUID = DQUserInfo.getUID(getHostActivity().tcApplication);
		// Logged-out users post no data; logged-in users send their uid.
		if (strUID == null) {
			webviewFragment.postUrl(FAV_URL, null);
		} else {
			Map<String, Object> postData = new HashMap<String, Object>();
			postData.put("uid", strUID);
			webviewFragment.postUrl(FAV_URL, postData);
		}

		refreshEditBtn();
	}

	private void refreshEditBtn() {
		// While editing is unavailable, edit mode is forced off but the button's selected state is
		// kept, so edit mode comes back once the page allows editing again.
		if (webviewFragment.isWebEditAvaliable()) {
			mtf_right_tv.setTextColor(getResources().getColor(R.color.dq_red));
			if (mtf_right_tv.isSelected()) {
				webviewFragment.setWebEditMode(true);
				mtf_right_tv.setText("完成");
			} else {
				webviewFragment.setWebEditMode(false);
				mtf_right_tv.setText("编辑");
			}
		} else {
			mtf_right_tv.setTextColor(getResources().getColor(R.color.dq_red_disable));
			webviewFragment.setWebEditMode(false);
			mtf_right_tv.setText("编辑");
		}
	}
}
