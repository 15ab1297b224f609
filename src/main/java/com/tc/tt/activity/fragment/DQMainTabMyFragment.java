/*
 * Shows the personal tab: rows for orders, coupons, history, account, cache and about, each
 * highlighted on touch and routed through this fragment's onClick. When the view is created, the
 * size of two cache directories is summed in the background. onResume redraws the account label
 * and coupon badges, then asks for fresh coupon info and redraws again when it answers. The order
 * and coupon rows first send logged-out users to login for a result, and onActivityResult opens
 * the wanted page after a successful login.
 */
package com.tc.tt.activity.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.tc.TCFragment;
import com.tc.TCStatusListener;
import com.tc.TCTrackAgent;
import com.tc.TCUtil;
import com.tc.tt.activity.DQActivity;
import com.tc.tt.activity.DQApplication;
import com.tc.tt.activity.DQData;
import com.tc.tt.activity.DQUserInfo;
import com.tc.tt.activity.R;
import com.tc.tt.activity.activity.DQLoginActivity;
import com.tc.tt.activity.activity.DQMainActivity;
import com.tc.tt.activity.activity.DQWebViewActivity;

import java.io.File;

public class DQMainTabMyFragment extends TCFragment implements OnTouchListener, OnClickListener {
	private DQApplication	dqApplication;
	private TextView my_coupon_tv;
	private View my_coupon_tip;
	private TextView my_account_tv;
	private TextView my_cache_tv;

	public final static int TAB_INDEX = 3;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_maintab_my, null);

		// The application object is kept as the context for intents and user lookups, so they do
		// not depend on the activity.
		dqApplication = (DQApplication) getActivity().getApplication();

		layout.findViewById(R.id.my_order).setOnTouchListener(this);
		layout.findViewById(R.id.my_order).setOnClickListener(this);
		layout.findViewById(R.id.my_coupon).setOnTouchListener(this);
		layout.findViewById(R.id.my_coupon).setOnClickListener(this);
		layout.findViewById(R.id.my_history).setOnTouchListener(this);
		layout.findViewById(R.id.my_history).setOnClickListener(this);
		layout.findViewById(R.id.my_account).setOnTouchListener(this);
		layout.findViewById(R.id.my_account).setOnClickListener(this);
		layout.findViewById(R.id.my_cache).setOnTouchListener(this);
		layout.findViewById(R.id.my_cache).setOnClickListener(this);
		layout.findViewById(R.id.my_aboutus).setOnTouchListener(this);
		layout.findViewById(R.id.my_aboutus).setOnClickListener(this);

		my_coupon_tv = (TextView) layout.findViewById(R.id.my_coupon_tv);
		my_coupon_tip = layout.findViewById(R.id.my_coupon_tip);
		my_account_tv = (TextView) layout.findViewById(R.id.my_account_tv);
		my_cache_tv = (TextView) layout.findViewById(R.id.my_cache_tv);

		// Directory sizes are summed off the main thread, and only the formatted text is set on
		// the main thread.
		new AsyncTask<Void, Void, Long>() {
			@Override
			protected Long doInBackground(Void... params) {
				return TCUtil.getDirSize(new File(DQApplication.appCacheRoot)) + TCUtil.getDirSize(new File(DQApplication.webCachePath));
			}

			@Override
			protected void onPostExecute(Long cacheSize) {
				my_cache_tv.setText(TCUtil.getFileSize(cacheSize));
			}
		}.executeOnExecutor(DQApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR);

		TCTrackAgent.onGoogleAgentScreen("我的页面展现数");

		return layout;
	}

	@Override
	public void onResume() {
		super.onResume();

		String strUName = DQUserInfo.getUName(dqApplication);
		// A null name means no user is logged in, so the row shows the login label.
		my_account_tv.setText(strUName != null ? strUName : "登录");

		// The badges are drawn from cached data at once, then again when the fetch reports back,
		// whatever its isOk value.
		refreshCouponUI();
		
		DQData.getInstance().getCouponInfo(new TCStatusListener() {
			@Override
			public void onTCStatus(boolean isOk, Object userdata) {
				refreshCouponUI();
			}
		});
	}
	
	private void refreshCouponUI(){
		DQData dqData = DQData.getInstance();
		// The same new-coupon flag drives this row's tip and the host's tab tip; the cast assumes
		// the host is DQMainActivity. A count of 3 shows "3", and a count of zero shows empty
		// text.
		my_coupon_tip.setVisibility(dqData.hasNewCoupon() ? View.VISIBLE: View.GONE);
		((DQMainActivity)getHostActivity()).main_tab_my_tip.setVisibility(dqData.hasNewCoupon() ? View.VISIBLE: View.GONE);
		my_coupon_tv.setText(dqData.getCouponCount() > 0 ? String.valueOf(dqData.getCouponCount()) : "");
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Any action other than down, including a move, clears the highlight. Returning false lets
		// the click still fire.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			v.setBackgroundColor(getResources().getColor(R.color.dq_grey_light));
		} else {
			v.setBackgroundColor(Color.TRANSPARENT);
		}

		return false;
	}

	/**
	 * These request codes tell onActivityResult which page to open after login.
	 */
	private final static int CALL_LOGIN_FOR_ORDER = 7;
	private final static int CALL_LOGIN_FOR_COUPON = 17;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled login opens nothing.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == CALL_LOGIN_FOR_ORDER) {
				startActivity(new Intent(dqApplication, DQWebViewActivity.class).putExtra(DQWebViewActivity.INTENT_KEY_DQWEB_TYPE, DQWebViewActivity.INTENT_KEY_DQWEB_TYPE_ORDER));
			} else if (requestCode == CALL_LOGIN_FOR_COUPON) {
				startActivity(new Intent(dqApplication, DQWebViewActivity.class).putExtra(DQWebViewActivity.INTENT_KEY_DQWEB_TYPE, DQWebViewActivity.INTENT_KEY_DQWEB_TYPE_COUPON));
			}
		}
	}

	@Override
	public void onClick(View v) {
		// The uid is read once per click; null means logged out.
		String strUID = DQUserInfo.getUID(dqApplication);

		switch(v.getId()) {
			case R.id.my_order:
				if (strUID == null) {
					startActivityForResult(new Intent(dqApplication, DQLoginActivity.class), CALL_LOGIN_FOR_ORDER);
					// The login screen opens with a bottom-up animation.
					getActivity().overridePendingTransition(R.anim.tc_activity_downup_open_enter, R.anim.tc_activity_downup_open_exit);
				} else {
					startActivity(new Intent(dqApplication, DQWebViewActivity.class).putExtra(DQWebViewActivity.INTENT_KEY_DQWEB_TYPE, DQWebViewActivity.INTENT_KEY_DQWEB_TYPE_ORDER));
				}

				// The event is logged on both the login path and the direct path.
				TCTrackAgent.onGoogleAgentEvent("我的（4.0）", "我的订单点击数");
				break;
			case R.id.my_coupon:
				if (strUID == null) {
					startActivityForResult(new Intent(dqApplication, DQLoginActivity.class), CALL_LOGIN_FOR_COUPON);
					getActivity().overridePendingTransition(R.anim.tc_activity_downup_open_enter, R.anim.tc_activity_downup_open_exit);
				} else {
					startActivity(new Intent(dqApplication, DQWebViewActivity.class).putExtra(DQWebViewActivity.INTENT_KEY_DQWEB_TYPE, DQWebViewActivity.INTENT_KEY_DQWEB_TYPE_COUPON));
				}

				TCTrackAgent.onGoogleAgentEvent("我的（4.0）", "优惠券点击数");
				break;
			// History and about open without any login check.
			case R.id.my_history:
				startActivity(new Intent(dqApplication, DQWebViewActivity.class).putExtra(DQWebViewActivity.INTENT_KEY_DQWEB_TYPE, DQWebViewActivity.INTENT_KEY_DQWEB_TYPE_HISTORY));

				TCTrackAgent.onGoogleAgentEvent("我的（4.0）", "最近浏览点击数");
				break;
			case R.id.my_account:
				if (strUID == null) {
					// Logging in from the account row expects no result; onResume redraws the name
					// on return.
					startActivity(new Intent(dqApplication, DQLoginActivity.class));
					getActivity().overridePendingTransition(R.anim.tc_activity_downup_open_enter, R.anim.tc_activity_downup_open_exit);
				} else {
					new AlertDialog.Builder(getActivity()).setMessage("确认退出当前账号吗？").setNegativeButton(android.R.string.cancel, null)
							.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									DQUserInfo.logout(dqApplication);

									// Calling onResume directly redraws the name and badges in the
									// logged-out state and also starts a new coupon fetch.
									DQData.getInstance().reloadDefaultCoupon();
									
									onResume();
								}
							}).show();
				}
				break;
			case R.id.my_cache:
				new AlertDialog.Builder(getActivity()).setMessage("确认清除缓存吗？").setNegativeButton(android.R.string.cancel, null)
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The directories are deleted on the shared executor behind a
								// progress dialog.
								new AsyncTask<Void, Void, Void>() {
									@Override
									protected void onPreExecute() {
										((DQActivity) getActivity()).getDQProgressDialog().show();
									}

									@Override
									protected Void doInBackground(Void... params) {
										TCUtil.deleteDir(DQApplication.appCacheRoot);
										TCUtil.deleteDir(DQApplication.webCachePath);
										return null;
									}

									@Override
									protected void onPostExecute(Void result) {
										// the screen may have gone while the files were deleted
										if (getActivity() != null) {
											((DQActivity) getActivity()).getDQProgressDialog().dismiss();
										}

										Toast.makeText(dqApplication, "已清空缓存！", Toast.LENGTH_SHORT).show();
										// The label is set to zero without measuring the
										// directories again.
										my_cache_tv.setText("0B");
									}
								}.executeOnExecutor(DQApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR);
							}
						}).show();
				break;
			case R.id.my_aboutus:
				startActivity(new Intent(dqApplication, DQWebViewActivity.class).putExtra(DQWebViewActivity.INTENT_KEY_DQWEB_TYPE, DQWebViewActivity.INTENT_KEY_DQWEB_TYPE_ABOUTUS));
				break;
		}
	}
}
