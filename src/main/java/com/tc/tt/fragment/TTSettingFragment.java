/*
 * Builds the settings screen: an action bar whose left button hands off to the host activity and
 * whose right button opens the about screen, a bar that binds or unbinds the sinaWeibo account,
 * and a toggle for comment notifications. The bind state drives the bar's views through
 * resetBindStatus, which runs once at creation, after an unbind and again when the bind activity
 * returns RESULT_OK for request 10001. The toggle can be clicked only while the account is
 * authorised. Each click flips it at once, sends the new value to the server, then keeps or rolls
 * back the flip, saves the result and starts or stops push to match.
 */
package com.tc.tt.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tc.TCApplication;
import com.tc.TCStatusListener;
import com.tc.db.activity.DBBindActivity;
import com.tc.net.httpclient.TCHttpResponseHandler;
import com.tc.tt.TTActivity;
import com.tc.tt.TTMainBaseFragment;
import com.tc.tt.activity.R;
import com.tc.tt.activity.TTAboutUsActivity;
import com.tc.tt.api.TTApiClient;
import com.tc.view.TCToggleButton;
import com.tc.sns.TCSinaWeibo;

import org.json.JSONObject;

public class TTSettingFragment extends TTMainBaseFragment {
	
	private TCToggleButton toggleComment; 
	private ImageView disclosureView;
	private TextView bindUserTextVew;
	private TCSinaWeibo sinaWeibo;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View settingView = inflater.inflate(R.layout.tt_fragment_setting, null);
		initTCActionbarFromView(settingView);
		tc_action_bar_title.setText("设置");
		
		/* Setup Left Button Action.*/
		setLeftAction(com.tc.R.drawable.tc_action_bar_three, new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Activity ownerActivity = TTSettingFragment.this.getActivity();
				// The left button does nothing unless the host activity implements
				// TTMainFragment.TTMainMidActionBarListener.
				if (ownerActivity instanceof TTMainFragment.TTMainMidActionBarListener)
					((TTMainFragment.TTMainMidActionBarListener)ownerActivity).actionBarLeftButtonClicked();
			}
		}, TC_NO_RES_ID, TC_NO_RES_ID, null);
		
		/* Setup Right Button Action.*/
		setRightAction(R.drawable.tt_setting_action_bar_about, TC_NO_RES_ID, new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(getHostActivty(), TTAboutUsActivity.class));
			}
		}, TC_NO_RES_ID, TC_NO_RES_ID, null);
		
		TCApplication app = (TCApplication)getActivity().getApplication();
		sinaWeibo = app.getTCSinaWeibo();
		
		toggleComment = (TCToggleButton)settingView.findViewById(R.id.tt_fragment_setting_notice_comment);
		disclosureView = (ImageView)settingView.findViewById(R.id.tt_fragment_setting_bind_disclosure);
		bindUserTextVew = (TextView)settingView.findViewById(R.id.tt_fragment_setting_bind_username);
		
		View bindbarView = settingView.findViewById(R.id.tt_fragment_setting_bind_sina_bar);
		bindbarView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (sinaWeibo.isAuthorised()) {
					sinaWeibo.logOut(getActivity().getApplicationContext());
					// Unbinding also clears the application token, so later getTCToken() calls
					// return null until a new bind stores one.
					getHostActivty().tcApplication.setTCToken(null);
					resetBindStatus();
				} else {
					// The request code 10001 must match the check in onActivityResult, or the bar
					// is not refreshed after a successful bind.
					TTSettingFragment.this.startActivityForResult(new Intent(getActivity(), DBBindActivity.class).putExtra("BIND_TYPE", "SINA"), 10001);
				}				
			}
		});
		
		resetBindStatus();
		
		final SharedPreferences pref = getActivity().getApplication().getSharedPreferences("SETTING_INFO", Activity.MODE_PRIVATE);
		// With no saved value, the default follows the auth state: an authorised user starts with
		// the toggle on and an unbound user with it off.
		boolean noticeable = pref.getBoolean("SETTING_INFO_NOTICE_RECEIVABLE", sinaWeibo.isAuthorised());
		toggleComment.setToggle(noticeable);
			
		if (sinaWeibo.isAuthorised()) {
			toggleComment.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The value before the flip is kept so that either response callback can roll
					// the toggle back to it.
					final Boolean oldChecked = TTSettingFragment.this.toggleComment.isChecked();
					TTSettingFragment.this.toggleComment.setToggle(!TTSettingFragment.this.toggleComment.isChecked());
					
					final TCApplication tcApp = (TCApplication) getActivity().getApplication();
					TTApiClient.receivePrivateAPNs(tcApp.getTCToken(), TTSettingFragment.this.toggleComment.isChecked(), new TCHttpResponseHandler<JSONObject>() {
						@Override
						public void onSuccess(int statusCode, JSONObject content) {
							
							String status = content.optString("status");
							// Any status other than "OK" (case ignored) undoes the flip; the steps
							// below then save and apply whatever the toggle shows after that.
							if (!"OK".equalsIgnoreCase(status)) {
								TTSettingFragment.this.toggleComment.setToggle(oldChecked);
							}
							
							// Saving after the possible rollback keeps the stored preference equal
							// to the toggle's final state.
							SharedPreferences.Editor prefEdit = pref.edit(); 
							prefEdit.putBoolean("SETTING_INFO_NOTICE_RECEIVABLE", TTSettingFragment.this.toggleComment.isChecked());
							prefEdit.commit();
							
							// Push follows the final toggle state, so a rejected "off" request
							// restarts push.
							if (TTSettingFragment.this.toggleComment.isChecked()) {
								TTActivity.startBaiduPush(tcApp.getApplicationContext());
							} else {
								TTActivity.stopBaiduPush(tcApp.getApplicationContext());
							}
						}

						@Override
						public void onFailure(Throwable error, String content) {
							// On a failed request the old value is restored and written back.
							TTSettingFragment.this.toggleComment.setToggle(oldChecked);
							SharedPreferences.Editor prefEdit = pref.edit(); 
							prefEdit.putBoolean("SETTING_INFO_NOTICE_RECEIVABLE", TTSettingFragment.this.toggleComment.isChecked());
							prefEdit.commit();
						}	
					});
					
				}
			});
		} else {
			// Unbound users see the stored or default value but cannot change it; this branch is
			// chosen once per onCreateView, so binding later does not enable the toggle until the
			// view is rebuilt.
			toggleComment.setEnabled(false);
		}		
		
		return settingView;
	}
	
	private void resetBindStatus () {
		if (sinaWeibo.isAuthorised()) {
			disclosureView.setVisibility(View.GONE);
			bindUserTextVew.setVisibility(View.VISIBLE);
			// The user name arrives through an asynchronous callback; its status flag is ignored
			// and the object is cast to String.
			sinaWeibo.getLogonUser(getActivity().getApplicationContext(), new TCStatusListener() {
				
				@Override
				public void onTCStatus(boolean status, Object object) {
					String userName = (String)object;
					bindUserTextVew.setText(userName);
				}
			});
			
		} else {
			disclosureView.setVisibility(View.VISIBLE);
			bindUserTextVew.setVisibility(View.GONE);	
			bindUserTextVew.setText("");
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Other request codes go to the base fragment unchanged.
		if (requestCode == 10001) {
			if (resultCode == Activity.RESULT_OK ) {
				System.out.println("Bind OK ");
				resetBindStatus();
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
}
