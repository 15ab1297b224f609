/*
 * Sets up process-wide state when the app starts and gives shared services to the rest of the app.
 * At startup it fills public static fields with screen size, version, device id, storage roots and
 * a user-agent string, and it estimates the offset between the server clock and the device clock.
 * That offset is recomputed whenever the system time or time zone changes. Subclasses supply the
 * social sharing clients and the analytics id through abstract factories, which the getters call
 * lazily and then cache. It also stores the OAuth token and posts short ticker-only notifications.
 */
package com.tc;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Xml;

import com.tc.net.TCCache;
import com.tc.net.TCNetUtil;
import com.tc.net.httpclient.TCHttpCache;
import com.tc.sns.TCQQ;
import com.tc.sns.TCSinaWeibo;
import com.tc.sns.TCTencentWeibo;
import com.tc.sns.TCWeiXin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class TCApplication extends Application {
	
	/**
	 * Screen size in pixels, read once in initAppInfo; it is not refreshed on rotation.
	 */
	public static int screenWidth;
	public static int screenHeight;
	
	public static String appName;
	public static String appCode;
	public static int appVersionCode;
	public static String appVersionName;
	
	public static String androidId;
	
	/**
	 * Both roots end with "/" so callers can append a file name directly.
	 */
	public static String appFileRoot;
	public static String appCacheRoot;
	public static String userAgent;
	
	/**
	 * Shared pool that runs at most five tasks at once; further tasks queue until a thread is
	 * free.
	 */
	public static final Executor TC_ASYNCTASK_THREAD_POOL_EXECUTOR = Executors.newFixedThreadPool(5);
	
	private String flurryId;
	private TCWeiXin tcWeiXin;
	private TCTencentWeibo tcTencentWeibo;
	private TCSinaWeibo tcSinaWeibo;
	private TCQQ tcQQ;
	
	private TCCache tcCache;
	
	private NotificationManager notificationManager;
	
	private BroadcastReceiver broadcastReceiver;
	
	public static final String TC_OAUTH_TOKEN = "TC_OAUTH_TOKEN";
	private static final String TC_TIME_SERVER = "https://service.timesvc.example/restsvcs/gettime";
	
	@Override
	public void onCreate() {
		super.onCreate();		
		
		// Fetched before anything else, because each notification helper posts through this field.
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		
		// Must run before the HTTP cache root is set below, since it is what assigns appCacheRoot.
		initAppInfo();
		
		IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_TIME_CHANGED);
        intentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        // The offset is relative to the device clock, so it is stale once the user changes the
        // time or zone.
        broadcastReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				setTD();
			}
		};
		
        registerReceiver(broadcastReceiver, intentFilter);
        
        // Computes the first offset at startup; until the background fetch finishes, getServerTime
        // uses the previous value of TD.
        setTD();
        
        // The HTTP cache keeps its files in the app's cache directory.
        TCHttpCache.sharedCache().setCacheRoot(appCacheRoot);
	}
	
	private void initAppInfo() {
		
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		screenWidth = displayMetrics.widthPixels;
		screenHeight = displayMetrics.heightPixels;
		PackageManager packageManager = getPackageManager();
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
			appVersionCode = packageInfo.versionCode;
			appVersionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		ApplicationInfo applicationInfo = getApplicationInfo();
		appCode = applicationInfo.loadDescription(packageManager).toString();
		appName = applicationInfo.loadLabel(packageManager).toString();
		
		androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		
		// Without external storage the app's internal folders stand in.
		File filesDir = getExternalFilesDir(null);
		File cacheDir = getExternalCacheDir();
		appFileRoot = (filesDir != null ? filesDir : getFilesDir()).getAbsolutePath() + "/";
		appCacheRoot = (cacheDir != null ? cacheDir : getCacheDir()).getAbsolutePath() + "/";
		// For example, name "Demo", version "1.2" and release "9" give "Demo/1.2 (Linux; Android
		// 9)".
		userAgent = appName + "/" + appVersionName + " (Linux; Android " + android.os.Build.VERSION.RELEASE + ")";
	}
	
	// Offset in seconds between the server clock and the device clock
	private static int TD;
	
	public TCWeiXin getTCWeiXin() {
		if(tcWeiXin == null) {
			tcWeiXin = createTCWeiXin();
		}
		return tcWeiXin;
	}
	
	public TCSinaWeibo getTCSinaWeibo() {
		
		if(tcSinaWeibo == null) {
			tcSinaWeibo = createTCSinaWeibo();
		}
		
		return tcSinaWeibo;
	}
	
	public TCQQ getTCQQ() {
		if(tcQQ == null) {
			tcQQ = createTCQQ();
		}
		return tcQQ;
	}
	
	public TCTencentWeibo getTCTencentWeibo() {
		if(tcTencentWeibo == null) {
			tcTencentWeibo = createTCTencentWeibo();
		}
		return tcTencentWeibo;
	}
	
	public TCCache getTCCache() {
		if(tcCache == null) {
			// Created and started on first use only; later calls return the same running instance.
			tcCache = new TCCache(this);
			tcCache.start();
		}
		return tcCache;
	}
	
	public String getFlurryId() {
		// An empty or null result is not cached as final, so createFlurry runs again on the next
		// call.
		if(TextUtils.isEmpty(flurryId)) {
			flurryId = createFlurry();
		}
		return flurryId;
	}
	
	protected abstract String createFlurry();
	protected abstract TCWeiXin createTCWeiXin();
	protected abstract TCSinaWeibo createTCSinaWeibo();
	protected abstract TCTencentWeibo createTCTencentWeibo();
	protected abstract TCQQ createTCQQ();
	
	public abstract boolean isEditorVersion();
	
	public boolean isStorageAvailable() {
		// True only for MEDIA_MOUNTED, which means read-write; storage mounted read-only reports
		// false.
		return android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState());
	}
	
	/**
	 * Adds the offset to device seconds: if the server said 1030 when the device read 1000, TD is
	 * 30, and a later device time of 2000 yields 2030.
	 */
	public static int getServerTime() {
		return (int) (System.currentTimeMillis() / 1000 + TD);
	}
	
	private void setTD() {
		
		// Runs on the AsyncTask default executor, so the network call stays off the main thread.
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				
				InputStream is = TCNetUtil.httpGet2InputStream(TC_TIME_SERVER, null);
				
				// Reset first so that a failed request, a missing time tag or empty text leaves
				// device time unchanged.
				TD = 0;
				
				if(is != null) {
					
					XmlPullParser xmlPullParser = android.util.Xml.newPullParser();
					try {
						xmlPullParser.setInput(is , "UTF-8");
						
						// Steps through pull events until the first time start tag; nextText reads
						// its text content.
						while(xmlPullParser.getEventType() != XmlPullParser.END_DOCUMENT) {
							
							if(xmlPullParser.getEventType() == XmlPullParser.START_TAG && "time".equals(xmlPullParser.getName())) {
								
								String timeS = xmlPullParser.nextText();
								
								if(!TextUtils.isEmpty(timeS)) {
									int time = Integer.parseInt(timeS);
									TD = (int) (time - System.currentTimeMillis() / 1000);
								}
								
								// Only the first time element counts; the loop stops there.
								break;
							}
							
							xmlPullParser.next();
						}
						
					} catch (XmlPullParserException e) {
						e.printStackTrace();
	                } catch (IOException e) {
	                	e.printStackTrace();
					} finally {
						try {
							// Closed in finally, so the stream is released whether parsing
							// succeeds or throws.
							is.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				
				return null;
			}
			
		}.execute();
	}
	
	public void setTCToken(String oauth_token) {
		
		// The same string names both the preferences file and the key inside it; commit writes
		// synchronously.
		SharedPreferences.Editor editor = getSharedPreferences(TC_OAUTH_TOKEN, MODE_PRIVATE).edit();
		editor.putString(TC_OAUTH_TOKEN, oauth_token);
		editor.commit();
	}
	
	public String getTCToken() {
		// Returns null until setTCToken has stored a value.
		return getSharedPreferences(TC_OAUTH_TOKEN, MODE_PRIVATE).getString(TC_OAUTH_TOKEN, null);
	}
	
	public void showANotification(int iconId, String tickerText) {
		
		Notification notification = new Notification.Builder(getApplicationContext()).setSmallIcon(iconId)
				.setTicker(tickerText).setContentTitle(tickerText)
				.setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0, new Intent(), 0)).build();
		// Assigning replaces any flags that build() set, rather than adding to them.
		notification.flags = Notification.FLAG_NO_CLEAR;
		// The current second serves as the id, so it is unique enough for a notification that is
		// cancelled right away.
		int unique = (int)(System.currentTimeMillis() / 1000);
		// Posted and cancelled right away so only the ticker text is shown
		notificationManager.notify(unique, notification);
		notificationManager.cancel(unique);
	}
	
	public void showNotification(int id, Notification notification) {
		notificationManager.notify(id, notification);
	}
	
	public void showANotification(int iconId, int tickerTextId) {
		showANotification(iconId, getString(tickerTextId));
	}
	
	public void showSendingNotification() {
		showANotification(R.drawable.tc_notification_ing, R.string.tc_notification_send_ing);
	}
	
	public void showSendSuccessNotification() {
		showANotification(R.drawable.tc_notification_success, R.string.tc_notification_send_success);
	}
	
	public void showSendFailedNotification(boolean isWithDraftTip) {
		// The failed icon is shared by both cases; the flag only picks which message is shown.
		showANotification(R.drawable.tc_notification_failed, isWithDraftTip ? R.string.tc_notification_send_failed_and_save : R.string.tc_notification_send_failed);
	}
	
	public void showUnzippingNotification() {
		showANotification(R.drawable.tc_notification_ing, R.string.tc_notification_unzip_ing);
	}
	
	public void showUnzipSuccessNotification() {
		showANotification(R.drawable.tc_notification_success, R.string.tc_notification_unzip_success);
	}
	
	public void showUnzipFailedNotification() {
		showANotification(R.drawable.tc_notification_failed, R.string.tc_notification_unzip_failed);
	}
	
	public void showRepostingNotification() {
		showANotification(R.drawable.tc_notification_ing, R.string.tc_notification_repost_ing);
	}
	
	public void showRepostSuccessNotification() {
		showANotification(R.drawable.tc_notification_success, R.string.tc_notification_repost_success);
	}
	
	public void showRepostFailedNotification() {
		showANotification(R.drawable.tc_notification_failed, R.string.tc_notification_repost_failed);
	}
}
