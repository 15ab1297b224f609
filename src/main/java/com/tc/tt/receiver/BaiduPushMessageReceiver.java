/*
 * Handles broadcasts from the push service, and only a RECEIVE broadcast whose method is
 * "method_bind" and whose error code is 0 triggers any work. For that case it parses
 * response_params from the JSON content, stores the appid and a device token made from channel_id
 * and user_id, marks push as started and registers the token with the server. MESSAGE and
 * notification CLICK broadcasts are logged and otherwise ignored.
 */
package com.tc.tt.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.tc.net.httpclient.TCHttpResponseHandler;
import com.tc.tt.TTActivity;
import com.tc.tt.api.TTApiClient;

import org.json.JSONException;
import org.json.JSONObject;

public class BaiduPushMessageReceiver extends BroadcastReceiver {
	
	final static public String TAG = BaiduPushMessageReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, ">>> Receive intent: \r\n" + intent);
		/**
		 * Baidu Push messages.
		 */
		if (intent.getAction().equals("com.baidu.android.pushservice.action.MESSAGE")) {					
			// Push messages are not handled.
		} else if (intent.getAction().equals("com.baidu.android.pushservice.action.RECEIVE")) {
			/*
			 * 处理绑定等方法的返回数据
			 * 错误码：0表示某项操作成功，非0表示失败
			 */
			
			final String method = intent.getStringExtra("method");		// 方法
			// A missing "error_msg" extra reads as 0, which counts as success.
			final int errorCode = intent.getIntExtra("error_msg", 0);// 错误码
			// The content bytes are decoded with the platform default charset.
			String content = new String(intent.getByteArrayExtra("content"));// 返回内容
			
		    if (errorCode == 0 && "method_bind".equals(method)) {
		        try {
		            // If any expected key is missing, the JSONException is only printed and
		            // nothing is saved or registered.
		            JSONObject jsonContent = new JSONObject(content);
		            JSONObject params = jsonContent.getJSONObject("response_params");
		            String appid = params.getString("appid");
		            String channelid = params.getString("channel_id");
		            String userid = params.getString("user_id");
		            
		            saveUserData (context, appid, channelid, userid);
		            
		        } catch (JSONException e) {
		            e.printStackTrace();
		        }
		    }
			
		} else if (intent.getAction().equals("com.baidu.android.pushservice.action.notification.CLICK")) {
			// 用户点击"通知"触发的动作, not handled.
		}

	}
	
	private void saveUserData (Context context, String appid, String channelid, String userid) {
		
		// For example, channel_id "c1" and user_id "u9" give the token "c1-u9".
		String deviceToken = channelid + "-" + userid;
		
		Log.d (TAG, "deviceToken = " + deviceToken);
		
		// 存到本地
		SharedPreferences sp = context.getSharedPreferences("TC_OAUTH_TOKEN", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("appid", appid);
		editor.putString("device_token", deviceToken);
		editor.commit();

		// The flag is set after the local save and before registration, so it reflects a
		// successful bind rather than server acceptance.
		TTActivity.pushStarted = true;
		
		// The OAuth token is read from the same preferences file under the key TC_OAUTH_TOKEN and
		// is null if none was stored.
		String oAuthToken = sp.getString("TC_OAUTH_TOKEN", null);

        TTApiClient.registerDeviceToken (oAuthToken, deviceToken, new TCHttpResponseHandler<JSONObject>() {

			@Override
			public void onFailure(Throwable error, String content) {
				// A failed registration is only logged; the token stays saved locally and
				// pushStarted stays true.
				Log.d (TAG, "registerDeviceToken failed: " + error.getLocalizedMessage());
			}
        	
        });
	}
}
