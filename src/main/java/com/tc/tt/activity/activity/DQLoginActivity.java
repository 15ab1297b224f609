/*
 * Runs phone-number login with a code fetched from the server. A valid number enables the request
 * button, and tapping it posts the number with a nonce and signature on a background thread,
 * storing the returned code in vcode. On success the button and phone field are locked, and
 * timerHandler counts down before unlocking them again. The login button compares the typed code
 * with vcode, records the login and broadcasts a login-finish event. The WeChat button starts
 * WeChat auth instead. The listeners and the handler work together only through the shared fields
 * vcode, secondCount and countBtnWidth.
 */
package com.tc.tt.activity.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tc.TCApplication;
import com.tc.TCTrackAgent;
import com.tc.TCUtil;
import com.tc.net.TCNetUtil;
import com.tc.tt.activity.DQActivity;
import com.tc.tt.activity.DQApplication;
import com.tc.tt.activity.DQUserInfo;
import com.tc.tt.activity.R;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DQLoginActivity extends DQActivity{

	private EditText login_phone_et;
	private TextView login_request_code;
	private EditText login_code_et;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		getTCActionBar().tc_action_bar.setBackgroundColor(Color.WHITE);
		getTCActionBar().tc_action_bar_title.setTextColor(getResources().getColor(R.color.dq_red));
		
		login_phone_et = (EditText) findViewById(R.id.login_phone_et);
		// The watcher reads login_request_code, which is assigned only further down, so it depends
		// on no text change firing before that assignment.
		login_phone_et.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {
				// Any edit drops the stored code, so a code fetched for an earlier number can no
				// longer pass the comparison in the login button.
				vcode = null;
				if(TCUtil.isPhoneNumberAvailable(login_phone_et.getEditableText().toString())){
					login_request_code.setEnabled(true);
					login_request_code.setTextColor(getResources().getColor(R.color.dq_red));
				}else{
					login_request_code.setEnabled(false);
					login_request_code.setTextColor(getResources().getColor(R.color.dq_red_disable));
				}
			}
		});
		
		login_request_code = (TextView) findViewById(R.id.login_request_code);
		login_request_code.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getDQProgressDialog().show();
				vcode = null;
				secondCount = 60;
				new AsyncTask<String, Void, Boolean>(){

					@Override
					protected Boolean doInBackground(String... params) {
						// TreeMap keeps keys sorted, so getSign sees appid, noncestr, phone in
						// that order; sign is put in only after it is computed, so it is not part
						// of its own input.
						Map<String, Object> parameters = new TreeMap<String, Object>();
	    				parameters.put("appid", "YOUR_APP_ID");
						parameters.put("noncestr", DQApplication.getNoncestr());
						parameters.put("phone", params[0]);
						parameters.put("sign", DQApplication.getSign(parameters));
						String response = TCNetUtil.httpPost2String("https://b2b.shop.example/apis/duoqu/v2/getverifycode", parameters, false);
						boolean isSuccess = false;
						if(response!=null){
							try {
								JSONObject jsonObject = new JSONObject(response);
								// getString throws JSONException when the response has no "vcode",
								// which leaves isSuccess false; vcode is written here on the
								// worker thread and read later on the UI thread.
								vcode = jsonObject.getString("vcode");
								isSuccess = true;
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						// False covers both a null response and unparsable JSON, and onPostExecute
						// shows the failure toast for either.
						return isSuccess;
					}

					@Override
					protected void onPostExecute(Boolean result) {
						getDQProgressDialog().dismiss();
						if(result){
							login_request_code.setEnabled(false);
							login_request_code.setTextColor(getResources().getColor(R.color.dq_red_disable));
							login_phone_et.setEnabled(false);
							secondCount = 60;
							// The first message runs at once and drops the count from 60 to 59,
							// showing "59 秒"; one message follows per second, and the 60th brings
							// it to 0 and unlocks the controls.
							timerHandler.sendEmptyMessage(0);
						}else{
							Toast.makeText(tcApplication, "获取验证码失败，请重试", Toast.LENGTH_SHORT).show();
						}
					}
					
				}.executeOnExecutor(TCApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR, login_phone_et.getEditableText().toString());
				TCTrackAgent.onGoogleAgentEvent("登录","手机登录");
			}
		});
		// The button is measured while it still shows its original label, so the countdown can
		// keep that width while its text changes.
		TCUtil.measureView(login_request_code);
		countBtnWidth = login_request_code.getMeasuredWidth();
		
		login_code_et = (EditText) findViewById(R.id.login_code_et);
		
		findViewById(R.id.login_login).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// With vcode null the equals check is always false, so login fails until a code is
				// fetched and the number is left unchanged.
				if(login_code_et.getEditableText().toString().equals(vcode)){
					DQUserInfo.loginByPhone(tcApplication, login_phone_et.getEditableText().toString());
					sendBroadcast(new Intent(DQApplication.BROAD_CAST_FILTER).putExtra(DQApplication.BROAD_CAST_EVENT_KEY, DQApplication.BROAD_CAST_EVENT_ON_GOTO_LOGIN_FINISH));
				}else{
					// A valid number means the code was wrong; otherwise the number itself is
					// reported as invalid.
					if(TCUtil.isPhoneNumberAvailable(login_phone_et.getEditableText().toString())){
						Toast.makeText(tcApplication, "验证码不正确，请重试", Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(tcApplication, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		findViewById(R.id.login_weixin).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(tcApplication.getTCWeiXin().isWeiXinInstalledOrSupport(tcApplication, true)){
					tcApplication.getTCWeiXin().callWeiXinAuth(tcApplication);
				}
				TCTrackAgent.onGoogleAgentEvent("登录","微信登录");
			}
		});
		findViewById(R.id.login_weixin).setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					((ImageView)v).setAlpha(0.5f);
				}else if(event.getAction()==MotionEvent.ACTION_UP){
					((ImageView)v).setAlpha(1f);
				}
				// Returning false leaves the event unconsumed, so the click listener still
				// receives the tap after the alpha change.
				return false;
			}
		});
	}

	@Override
	protected void onInitActionBar() {
		getTCActionBar().setTitle("登录");
		getTCActionBar().setLeftAction(R.drawable.dq_action_bar_back, -7, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	@Override
	public void finish() {
		super.finish();
		// The closing animation runs on every finish, including the one from onLoginFinished.
		overridePendingTransition(R.anim.tc_activity_downup_close_enter, R.anim.tc_activity_downup_close_exit);
	}

	private int secondCount;
	private int countBtnWidth;
	private String vcode;
	// Counts the resend button down once a second until it can be used again
	private Handler timerHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			secondCount--;
			// While time remains, the label is rewritten, the measured width re-applied and the
			// next tick posted one second later.
			if(secondCount>0){
				login_request_code.setText(secondCount + " 秒");
				login_request_code.setWidth(countBtnWidth);
				sendEmptyMessageDelayed(0, 1000);
			}else{
				// Clears any tick still queued so the reset state is not overwritten by a stray
				// countdown step.
				removeMessages(0);
				login_phone_et.setEnabled(true);
				login_request_code.setEnabled(true);
				login_request_code.setTextColor(getResources().getColor(R.color.dq_red));
				login_request_code.setText("获取验证码");
			}
		}
		
	};

	@Override
	protected void onLoginFinished() {
		// RESULT_OK is reported to a caller that started this screen for a result before it
		// closes.
		setResult(RESULT_OK);
		finish();
	}
	
}
