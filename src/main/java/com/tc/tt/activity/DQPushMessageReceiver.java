/*
 * Receives broadcasts from the Baidu push service. When push is enabled in DQApplication, MESSAGE
 * broadcasts carry a JSON payload that becomes a notification opening the cover screen, either
 * plainly or with a web address and title attached. RECEIVE broadcasts report results of
 * push-service calls. A successful bind stores the user and channel ids in DQApplication, which
 * stops DQActivity from re-registering on resume. The application and the large icon are cached in
 * fields on first use.
 */
package com.tc.tt.activity;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.tc.tt.activity.activity.DQCoverActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DQPushMessageReceiver extends BroadcastReceiver {

	public static final String TAG = DQPushMessageReceiver.class.getSimpleName();
	public static final String KEY_PUSH_TITLE = "KEY_PUSH_TITLE";
	public static final boolean IS_TEST = false;

	private DQApplication dqApplication;
	private Bitmap bigIcon;

	@Override
	public void onReceive(Context context, Intent intent) {

		// Cached per receiver instance; getApplicationContext is cast to DQApplication.
		if (dqApplication == null) {
			dqApplication = (DQApplication) context.getApplicationContext();
		}
		if (bigIcon == null) {
			bigIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.dq_icon);
		}
		if (intent.getAction().equals("com.baidu.android.pushservice.action.MESSAGE")) {
			String message = intent.getExtras().getString("message_string");
			// 只有推送接收打开的时候才会显示
			if (dqApplication.isPushEnable()) {
				try {
					JSONObject messageJson = new JSONObject(message);
					// Payloads with a test key are dropped without showing a notification.
					if (messageJson.has("test")) {
						return;
					}
					// The title is optional (empty string if missing), but description,
					// custom_content and tcurl are required; if one is missing, JSONException is
					// thrown and the message is only logged.
					String title = messageJson.optString("title");
					String content = messageJson.getString("description");
					JSONObject custom_content = messageJson.getJSONObject("custom_content");
					String gotoUrl = custom_content.getString("tcurl");
					NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setContentTitle(title)
							.setContentText(content).setSmallIcon(R.drawable.dq_icon)
							.setStyle(new NotificationCompat.BigTextStyle().setBigContentTitle(title).bigText(content))
							.setLargeIcon(bigIcon).setAutoCancel(true).setDefaults(Notification.DEFAULT_ALL);
					// Seconds since the epoch serve as both notification id and request code, so
					// messages from different seconds stay separate with their own PendingIntent,
					// while two messages within the same second replace each other.
					int notificationID = (int) (System.currentTimeMillis() / 1000);
					if (gotoUrl.startsWith("start://")) {
						Intent intentDQMain = new Intent(Intent.ACTION_MAIN);
						intentDQMain.addCategory(Intent.CATEGORY_LAUNCHER);
						intentDQMain.setClass(context, DQCoverActivity.class);
						PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationID, intentDQMain,
								PendingIntent.FLAG_UPDATE_CURRENT);
						builder.setContentIntent(pendingIntent);
						dqApplication.showNotification(notificationID, builder.build());
					} else if (gotoUrl.startsWith("http://")) {
						// The URL goes in as the intent data and the title as the KEY_PUSH_TITLE
						// extra.
						Intent intentDQMain = new Intent(context, DQCoverActivity.class);
						intentDQMain.setData(Uri.parse(gotoUrl));
						intentDQMain.putExtra(KEY_PUSH_TITLE, title);
						PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationID, intentDQMain,
								PendingIntent.FLAG_UPDATE_CURRENT);
						builder.setContentIntent(pendingIntent);
						dqApplication.showNotification(notificationID, builder.build());
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else if (intent.getAction().equals("com.baidu.android.pushservice.action.RECEIVE")) {
			String method = intent.getStringExtra("method");
			// Read as an int extra; the code treats 0, which is also the default when the extra is
			// absent, as success.
			int errorCode = intent.getIntExtra("error_msg", 0);
			String content = "";
			// Content defaults to an empty string, which makes the JSON parsing below throw and
			// only be logged.
			if (intent.getByteArrayExtra("content") != null) {
				content = new String(intent.getByteArrayExtra("content"));
			}
			if (errorCode == 0) {
				// A bind response supplies the ids that isBPushStartWork checks.
				if ("method_bind".equals(method)) {
					try {
						JSONObject contentJson = new JSONObject(content);
						JSONObject response = contentJson.getJSONObject("response_params");
						String channel_id = response.getString("channel_id");
						String user_id = response.getString("user_id");
						DQApplication.saveBPushUIDandCID(user_id, channel_id);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else if ("method_listtags".equals(method)) {
					try {
						JSONObject contentJson = new JSONObject(content);
						JSONObject response = contentJson.getJSONObject("response_params");
						JSONArray groups = response.getJSONArray("groups");
						ArrayList<String> tagList = new ArrayList<String>();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}

	}

}
