/*
 * Hosts a four-tab home screen where tab buttons and a swipeable pager share the indices 0 to 3.
 * Fragments are created on first request and cached in an array. setTabSelected keeps the buttons
 * and pager in step and tracks clicks. It gates the favourites tab (index 2) behind login, opening
 * DQLoginActivity for a result and selecting the tab on return. Launch and new intents carrying a
 * URI open either a signed order-detail page or an http link in DQWebViewActivity. A coupon tip on
 * the "my" tab is refreshed at start and after login.
 */
package com.tc.tt.activity.activity;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

import com.tc.TCFragment;
import com.tc.TCStatusListener;
import com.tc.TCTrackAgent;
import com.tc.tt.activity.DQActivity;
import com.tc.tt.activity.DQApplication;
import com.tc.tt.activity.DQData;
import com.tc.tt.activity.DQUserInfo;
import com.tc.tt.activity.R;
import com.tc.tt.activity.fragment.DQMainTabFavFragment;
import com.tc.tt.activity.fragment.DQMainTabMyFragment;
import com.tc.tt.activity.fragment.DQMainTabPKFragment;
import com.tc.tt.activity.fragment.DQMainTabRecommendFragment;
import com.tc.view.TCSelfTouchEventClass;
import com.tc.view.TCViewPager;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class DQMainActivity extends DQActivity implements View.OnClickListener{
	
	/**
	 * Request code matched in onActivityResult to tell a return from the login opened for the
	 * favourites tab.
	 */
	private static final int CALL_LOGIN_FOR_FAV_TAB = 7;
	public View main_tab_my_tip;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// The button order here fixes the index meaning used by getItem, onClick, setTabSelected
		// and its tracking switch.
		main_tab_btns = new View[4];
		main_tab_btns[0] = findViewById(R.id.main_tab_recommend);
		main_tab_btns[0].setOnClickListener(this);
		main_tab_btns[1] = findViewById(R.id.main_tab_pk);
		main_tab_btns[1].setOnClickListener(this);
		main_tab_btns[2] = findViewById(R.id.main_tab_fav);
		main_tab_btns[2].setOnClickListener(this);
		main_tab_btns[3] = findViewById(R.id.main_tab_my);
		main_tab_btns[3].setOnClickListener(this);
		
		main_tab_fagments = new TCFragment[main_tab_btns.length];
		main_fragment_container = (TCViewPager) findViewById(R.id.main_fragment_container);
		FragmentPagerAdapter adapter = new FragmentPagerAdapter(getFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				// Each position is built once and then served from the array, so a tab always gets
				// the same fragment instance.
				TCFragment tcFragment = main_tab_fagments[position];
				if(tcFragment==null){
					switch (position) {
					case 0:
						tcFragment = new DQMainTabRecommendFragment();
						break;
					case 1:
						tcFragment = new DQMainTabPKFragment();
						break;
					case 2:
						tcFragment = new DQMainTabFavFragment();
						break;
					case 3:
						tcFragment = new DQMainTabMyFragment();
						break;
					}
					main_tab_fagments[position] = tcFragment;
				}
				return tcFragment;
			}
			@Override
			public int getCount() {
				return main_tab_fagments.length;
			}
		};
		
		main_fragment_container.setAdapter(adapter);
		main_fragment_container.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				// Passing true stops setTabSelected from moving the pager again and skips the
				// click tracking, since the swipe already moved it.
				setTabSelected(position, true);
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {}
		});
		main_fragment_container.setTCSelfTouchEventController(new TCSelfTouchEventClass.TCSelfTouchEventController() {
			
			@Override
			public boolean isHandleTouchEvent(View view, MotionEvent event) {
				return false;
			}
			
			@Override
			public boolean isHandleTouchEvent(MotionEvent event) {
				// True only on the first page and only for touches in the top 130 dp; every other
				// touch returns false.
				return main_fragment_container.getCurrentItem()==0 && event.getY()<dp2px(130);
			}
		});

		preIndex = 0;
		// Called with false, so the initial selection also sets the pager to page 0 and records
		// the first-tab event.
		setTabSelected(preIndex, false);
		
		// The launch intent is handled half a second after onCreate, while onNewIntent handles
		// later intents at once.
		new Handler(){

			@Override
			public void handleMessage(Message msg) {
				handleIntentData(getIntent());
			}
		}.sendEmptyMessageDelayed(0, 500);
		
		dqApplication.setMainActivity(this);
		
		main_tab_my_tip = findViewById(R.id.main_tab_my_tip);
		DQData.getInstance().getCouponInfo(new TCStatusListener() {
			
			@Override
			public void onTCStatus(boolean status, Object object) {
				// Visibility follows hasNewCoupon rather than the status argument, so the tip
				// reflects DQData whatever the fetch outcome.
				main_tab_my_tip.setVisibility(DQData.getInstance().hasNewCoupon()?View.VISIBLE:View.GONE);
			}
		});
	}

	@Override
	protected void onNewIntent(Intent intent) {
		handleIntentData(intent);
	}
	
	@Override
	public void onBackPressed() {
		new AlertDialog.Builder(this)
			.setMessage("退出程序？")
			.setNegativeButton(android.R.string.cancel, null)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					exit();
				}
			}).show();
	}

	
	private TCFragment[] main_tab_fagments;
	public View[] main_tab_btns;
	private TCViewPager main_fragment_container;
	private int preIndex;
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_tab_recommend:
			setTabSelected(0, false);
			break;
		case R.id.main_tab_pk:
			setTabSelected(1, false);
			break;
		case R.id.main_tab_fav:
			setTabSelected(2, false);
			break;
		case R.id.main_tab_my:
			setTabSelected(3, false);
			break;
		}
	}

	@Override
	protected void onLoginFinished() {
		// After login, favourites and the coupon tip are refreshed because both depend on the
		// user.
		DQData.getInstance().updateFav();
		DQData.getInstance().getCouponInfo(new TCStatusListener() {
			
			@Override
			public void onTCStatus(boolean status, Object object) {
				main_tab_my_tip.setVisibility(DQData.getInstance().hasNewCoupon()?View.VISIBLE:View.GONE);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode==CALL_LOGIN_FOR_FAV_TAB){
			// The stored UID is checked instead of resultCode, so leaving login without logging in
			// keeps the earlier tab selected.
			if(DQUserInfo.getUID(dqApplication)!=null){
				setTabSelected(2, false);
			}
		}
	}

	// The fav tab needs a logged-in user; otherwise the previous tab stays selected and login is opened
	private void setTabSelected(int index, boolean isFromViewPager){
		// Example: on tab 1 without login, a swipe to 2 arrives here with preIndex set to 1, and
		// re-selecting 1 with false moves the pager back before login opens. Because that nested
		// call resets the buttons, the loop that finds the selected button must run first.
		if(index==2 && DQUserInfo.getUID(dqApplication)==null){
			for(int i = 0 ; i < main_tab_btns.length ; i++){
				if(main_tab_btns[i].isSelected()){
					preIndex = i;
				}
			}
			setTabSelected(preIndex, false);
			startActivityForResult(new Intent(dqApplication,DQLoginActivity.class), CALL_LOGIN_FOR_FAV_TAB);
			overridePendingTransition(R.anim.tc_activity_downup_open_enter, R.anim.tc_activity_downup_open_exit);
		}else{
			for(View iterable_element : main_tab_btns){
				iterable_element.setSelected(false);
			}
			main_tab_btns[index].setSelected(true);
			if(!isFromViewPager){
				main_fragment_container.setCurrentItem(index, true);
			}
		}
		// Tracking uses the requested index, so a click on the gated favourites tab is still
		// counted even though tab 2 was not shown.
		if(!isFromViewPager){
			switch (index) {
			case 0:
				TCTrackAgent.onGoogleAgentEvent("首页（4.0）", "首页TAB点击数");
				break;
			case 1:
				TCTrackAgent.onGoogleAgentEvent("pk榜（4.0）", "pk榜TAB点击数");
				break;
			case 2:
				TCTrackAgent.onGoogleAgentEvent("想买（4.0）", "想买TAB点击数");
				break;
			case 3:
				TCTrackAgent.onGoogleAgentEvent("我的（4.0）", "我的TAB点击数");
				break;
			}
		}
	}
	
	private void handleIntentData(Intent intent){
		Uri uri = intent.getData();
		if(uri!=null){
			// For the app's own scheme, the last path segment is taken as the order number; for
			// example a path ending in /123 opens the detail page for "123".
			if("tc.tt".equals(uri.getScheme())){
				String orderNo = uri.getLastPathSegment();
				String webViewUrl = getOrderDetailUrl(orderNo);
				startActivity(new Intent(dqApplication,DQWebViewActivity.class)
					.putExtra("WEBVIEW_URL", webViewUrl));
			}else if(uri.getScheme().startsWith("http")){
				startActivity(new Intent(dqApplication,DQWebViewActivity.class)
					.putExtra("WEBVIEW_URL", uri.toString())
					.putExtra("INTENT_KEY_IS_FROM_PUSH", true)
					.putExtra("KEY_PUSH_TITLE", intent.getStringExtra("KEY_PUSH_TITLE")));
			}
		}
	}
	
	private static final String MY_ORDER_DETAIL_URL = "http://b2b.shop.example/duoqu/orders/detail";
	
	private String getOrderDetailUrl(String orderNo){
		String webViewUrl = MY_ORDER_DETAIL_URL;
		// TreeMap orders the query as appid, noncestr, orderno, sign, and sign is computed from
		// the first three before being added.
		Map<String, Object> parameters = new TreeMap<String, Object>();
		parameters.put("appid", "YOUR_APP_ID");
		parameters.put("orderno", orderNo);
		parameters.put("noncestr", DQApplication.getNoncestr());
		parameters.put("sign", DQApplication.getSign(parameters));
		webViewUrl += "?";
		Iterator<Map.Entry<String, Object>> iterator = parameters.entrySet().iterator();
		Map.Entry<String, Object> mapEntry;
		while (iterator.hasNext()) {
			mapEntry = iterator.next();
			webViewUrl += mapEntry.getKey();
			webViewUrl += "=";
			// Values are appended in their toString form.
			webViewUrl += mapEntry.getValue();
			webViewUrl += "&";
		}
		// The map always holds four entries, so there is always a trailing "&" for this to remove.
		webViewUrl = webViewUrl.substring(0, webViewUrl.length() - 1);
		return webViewUrl;
	}
	
}
