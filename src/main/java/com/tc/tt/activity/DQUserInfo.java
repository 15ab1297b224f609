/*
 * Works out the current user from two sources: a WeChat user record, checked first, and a phone
 * number that loginByPhone stores in the private "DQ_SHARE_PREFERENCE" preferences. getUID and
 * getUName check both sources in the same order, so a WeChat login takes precedence over a stored
 * phone. logout clears both sources, while loginByPhone writes only the phone entry.
 */
package com.tc.tt.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.tc.TCApplication;
import com.tc.sns.TCWeiXin;

public class DQUserInfo {
	
	//手机登录
	private final static String DQ_CELLPHONE_UID = "DQ_CELLPHONE_UID";
	/**
	 * 
	 * @param tcApplication
	 * @return 返回uid，未登录时为null
	 */
	public static String getUID(TCApplication tcApplication){
		String uid = null;
		TCWeiXin.TCWeiXinUserInfo tcWeiXinUserInfo = tcApplication.getTCWeiXin().getUserInfo(tcApplication);
		// If a WeChat record exists, its unionid is returned even when a phone number is also
		// stored.
		if (tcWeiXinUserInfo != null) {
			uid = tcWeiXinUserInfo.unionid;
		}else {
			SharedPreferences preferences = tcApplication.getSharedPreferences("DQ_SHARE_PREFERENCE" , Context.MODE_PRIVATE);
			String phone = preferences.getString(DQ_CELLPHONE_UID, null);
			// A missing or empty phone leaves the result null; a stored "5551234" gives
			// "phone5551234".
			if (!TextUtils.isEmpty(phone)) {
				uid = "phone" + phone;
			}
		}
		return uid;
	}
	
	public static String getUName(TCApplication tcApplication){
		String uName = null;
		TCWeiXin.TCWeiXinUserInfo tcWeiXinUserInfo = tcApplication.getTCWeiXin().getUserInfo(tcApplication);
		if (tcWeiXinUserInfo != null) {
			uName = tcWeiXinUserInfo.nickname;
		}else {
			SharedPreferences preferences = tcApplication.getSharedPreferences("DQ_SHARE_PREFERENCE" , Context.MODE_PRIVATE);
			String phone = preferences.getString(DQ_CELLPHONE_UID, null);
			if (!TextUtils.isEmpty(phone)) {
				// The name is the bare phone number, with no "phone" prefix.
				uName = phone;
			}
		}
		return uName;
	}
	
	public static void logout(TCApplication tcApplication){
		TCWeiXin.TCWeiXinUserInfo tcWeiXinUserInfo = tcApplication.getTCWeiXin().getUserInfo(tcApplication);
		if (tcWeiXinUserInfo != null) {
			tcWeiXinUserInfo.logout(tcApplication);
		}
		// The phone entry is removed whether or not a WeChat record existed, so neither source can
		// still supply an id.
		SharedPreferences preferences = tcApplication.getSharedPreferences("DQ_SHARE_PREFERENCE" , Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = preferences.edit();
		edit.remove(DQ_CELLPHONE_UID);
		// commit writes synchronously, so a getUID call straight after this sees the user as
		// logged out.
		edit.commit();
	}
	
	public static void loginByPhone(Context context,String phone){
		SharedPreferences preferences = context.getSharedPreferences("DQ_SHARE_PREFERENCE" , Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = preferences.edit();
		// Only the phone entry is written; an existing WeChat record still wins in getUID and
		// getUName.
		edit.putString(DQ_CELLPHONE_UID, phone);
		edit.commit();
	}
}
