package com.tc.tt.activity.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.alipay.sdk.app.PayTask;
import com.tc.TCStatusListener;
import com.tc.TCTrackAgent;
import com.tc.TCWebViewFragment;
import com.tc.pay.TCAlipayResult;
import com.tc.pay.TCPayStatus;
import com.tc.tt.activity.DQActivity;
import com.tc.tt.activity.DQApplication;
import com.tc.tt.activity.DQData;
import com.tc.tt.activity.DQProgressDialog;
import com.tc.tt.activity.DQUserInfo;
import com.tc.tt.activity.R;
import com.tc.tt.activity.activity.DQLoginActivity;
import com.tc.tt.activity.activity.DQWebViewActivity;
import com.tc.tt.activity.wxapi.WXPayEntryActivity;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses the base class for loadUrl, reload, goBack, getHostActivity and the TCWebViewClient it
 * wraps. All the mutable fields are per-page state, and the overridden clearHistory resets them
 * together.
 */
public class DQWebviewFragment extends TCWebViewFragment {

    /**
     * 商品详情页地址
     */
    public static final String PRODUCT_URL = "http://b2b.shop.example/duoqu/v4.0/productdetail?id=%1$s";

    /**
     * 本应用网页的主机，只有它们的网页可以用 JS 交互
     */
    private static final List<String> APP_HOSTS = Arrays.asList("b2b.travel-deals.example", "api.shopping.example",
            "b2b.shop.example", "b2b.travelshop.example", "b2b.example");

    /** 网页事件回调 */
    private DQWebEventListener webEventListener;
    /** 广播接收机 */
    private BroadcastReceiver dqBroadcastReceiver;
    /**登录后要转到的网页*/
    private String urlAfterLogin;
    /** 需要询问退出吗 */
    private boolean isOrderCheckPage;
    /** 需要判空吗 */
    private boolean needCheckIsEmpty;
    /** 需要重新获取数据 收藏 */
    private boolean onNeedRepostFavIsFromSelf;
    /** 需要重新获取数据 历史 */
    private boolean onNeedRepostHistoryIsFromSelf;
    /** 可编辑吗 */
    private boolean isWebEditAvaliable;

    /**
     * Builds the base layout, then installs the broadcast receiver, the URL-intercepting client
     * and the chrome client. Every callback here calls getHostActivity, so it assumes the fragment
     * is attached to a host activity.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = super.onCreateView(inflater, container, savedInstanceState);
        // Turns off the base class's loading view. Load progress is shown instead by the host
        // activity's progress dialog, which is opened in onPageStarted and closed in
        // onPageFinished or onReceivedError.
        showLoadingView(false);
        // Receives app-wide events sent with the BROAD_CAST_FILTER action. The event kind is an
        // int extra, and any number not matched below is ignored. Every live instance of this
        // fragment gets each broadcast, including the one that sent it.
        dqBroadcastReceiver = new BroadcastReceiver() {

            @SuppressWarnings("deprecation")
            @Override
            public void onReceive(Context context, Intent intent) {

                switch (intent.getIntExtra(DQApplication.BROAD_CAST_EVENT_KEY, 0)) {

                    // 登录成功
                    case DQApplication.BROAD_CAST_EVENT_ON_GOTO_LOGIN_FINISH:
                        // After a login finishes, a pending URL takes priority. Without one, the
                        // current page is told the user id. The getuserid action clears
                        // urlAfterLogin before it opens the login screen, so that flow always ends
                        // in the else branch and gives the waiting page its id.
                        if (DQWebviewFragment.this.urlAfterLogin != null) {
                            // Uses the same new-window rule as shouldOverrideUrlLoading. The URL
                            // must start with "http" (https included) and contain
                            // "open_new_window=" with a value other than false. For example,
                            // "...?open_new_window=1" opens a DQWebViewActivity, while
                            // "...?open_new_window=false" loads in this fragment.
                            if(urlAfterLogin.startsWith("http") && urlAfterLogin.contains("open_new_window=") && !urlAfterLogin.contains("open_new_window=false")) {
                                Intent intentToNewWindow = new Intent(getHostActivity().getApplicationContext(), DQWebViewActivity.class);
                                intentToNewWindow.putExtra("WEBVIEW_URL", urlAfterLogin);
                                startActivity(intentToNewWindow);
                            } else {
                                loadUrl(DQWebviewFragment.this.urlAfterLogin);
                            }
                            // Cleared after use so that a later login broadcast does not reopen
                            // the same page.
                            DQWebviewFragment.this.urlAfterLogin = null;
                        } else {
                            try {
                                // Builds the reply {"action":"setuserid","data":uid}. If getUID
                                // returns null, JSONObject.put removes the key, so the page gets
                                // the same message as the not-logged-in reply.
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("action", "setuserid");
                                String uid = DQUserInfo.getUID(getHostActivity().tcApplication);
                                jsonObject.put("data", uid);
                                try {
                                    // Encodes with no line breaks in the URL-safe alphabet, then
                                    // maps '-' and '_' back to '+' and '/'. The page therefore
                                    // receives standard Base64. For example, an encoder output of
                                    // "ab-_" is sent as "ab+/". Base64 characters cannot contain a
                                    // quote, so the text cannot break out of the single-quoted
                                    // JavaScript string.
                                    byte[] base64bytes = Base64.encode(jsonObject.toString().getBytes("UTF-8"), Base64.NO_WRAP | Base64.URL_SAFE);
                                    String base64 = new String(base64bytes, "UTF-8").replace('-', '+').replace('_', '/');
                                    // Running TCJsBridge.sendToWeb through a javascript: URL is
                                    // how every reply in this class reaches the page. The same
                                    // encode-and-load steps are repeated wherever the app sends a
                                    // message.
                                    loadUrl("javascript:TCJsBridge.sendToWeb('" + base64 + "');");
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    // 历史记录有变
                    case DQApplication.BROAD_CAST_EVENT_NEED_REPOST_HISTORY:
                        // The IsFromSelf flag lets the listener tell a change made by this page
                        // apart from one made elsewhere. It is reset right away, so the next
                        // broadcast from any other source reads false.
                        if (DQWebviewFragment.this.webEventListener != null) {
                            DQWebviewFragment.this.webEventListener.onNeedRepostHistory(onNeedRepostHistoryIsFromSelf);
                        }
                        onNeedRepostHistoryIsFromSelf = false;
                        break;
                    // 对比列表有变
                    case DQApplication.BROAD_CAST_EVENT_NEED_RELOAD_PK:
                        // Any change to the comparison list pushes the whole current list to the
                        // page, no matter which screen changed it.
                        reloadPK();
                        break;

                    // 筛选条件有变
                    case DQApplication.BROAD_CAST_EVENT_NEED_REPOST_FILTER:
                        if (DQWebviewFragment.this.webEventListener != null) {
                            DQWebviewFragment.this.webEventListener.onNeedRepostFilter();
                        }
                        break;

                    // 收藏有变
                    case DQApplication.BROAD_CAST_EVENT_NEED_REPOST_FAV:
                        if (DQWebviewFragment.this.webEventListener != null) {
                            DQWebviewFragment.this.webEventListener.onNeedRepostFav(onNeedRepostFavIsFromSelf);
                        }
                        onNeedRepostFavIsFromSelf = false;
                        break;
                }

            }
        };
        // 注册广播
        getHostActivity().registerReceiver(dqBroadcastReceiver, new IntentFilter(DQApplication.BROAD_CAST_FILTER));
        setTCWebViewClient(new TCWebViewClient(this) {

            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // A matching URL opens in a separate DQWebViewActivity through the "WEBVIEW_URL"
                // extra, and this WebView stays on its current page.
                if(url.startsWith("http") && url.contains("open_new_window=") && !url.contains("open_new_window=false")) {
                    // 新开Web
                    Intent intentToNewWindow = new Intent(getHostActivity().getApplicationContext(), DQWebViewActivity.class);
                    intentToNewWindow.putExtra("WEBVIEW_URL", url);
                    startActivity(intentToNewWindow);
                    return true;

                } else if (url.startsWith("tel:")) {
                    // PHONE CALL

                    final String number = url.split("tel:")[1];
                    // Asks before dialling. Cancel only closes the dialog, and confirm passes the
                    // number to the host activity's call(true, number). For example, "tel:123"
                    // offers to call "123".
                    new AlertDialog.Builder(getHostActivity())
                            .setTitle("工作时间：每天9:30-18:30")
                            .setMessage("呼叫" + number + "吗？")
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).setPositiveButton("呼叫", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            getHostActivity().call(true, number);
                        }
                    }).show();
                    // Consumed so the WebView never tries to load the tel: URL as a page.
                    return true;

                } else if (url.startsWith("app://callNumber/")) {
                    // CALL NUMBER

                    final String number = url.split("app://callNumber/")[1];
                    new AlertDialog.Builder(getHostActivity()).setMessage("您要呼叫" + number + "吗？")
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).setPositiveButton("呼叫", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            getHostActivity().call(true, number);
                        }
                    }).show();
                    // The tracking event is logged when the dialog opens, before the user chooses,
                    // so it counts offers to call rather than calls made.
                    TCTrackAgent.onFlurryEvent("POIInfoPhoneNumber");
                    return true;

                } else if (url.startsWith("app://setTopBarText/")) {
                    // SET TITLE

                    String string = "";
                    try {
                        string = url.split("app://setTopBarText/")[1];
                        string = URLDecoder.decode(string, "UTF-8");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (DQWebviewFragment.this.webEventListener != null) {
                        DQWebviewFragment.this.webEventListener.setTitle(string);
                    }
                    return true;

                } else if (url.startsWith("app://openUrl/")) {
                    // 打开网页

                    Intent intent = new Intent(getHostActivity().getApplicationContext(),
                            DQWebViewActivity.class);
                    // The target URL is percent-encoded so it can carry its own query. For
                    // example, a tail of "p%3Fa%3D1%26b%3D2" decodes to "p?a=1&b=2". If decoding
                    // fails, nothing opens, but the URL is still consumed.
                    String redirectString = url.split("app://openUrl/")[1];
                    try {
                        redirectString = URLDecoder.decode(redirectString, "UTF-8");
                        intent.putExtra("WEBVIEW_URL", redirectString);
                        startActivity(intent);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    return true;

                } else if (url.startsWith("app://flurry/")) {
                    // 统计事件

                    String str = url.split("app://flurry/")[1];
                    String[] strs = str.split("/");
                    String event = strs[0];
                    Map<String, String> map = new HashMap<String, String>();
                    // The loop body reads a key, advances i, then reads the value, and the loop's
                    // own i++ moves on to the next key. A final key with no value, as in
                    // "e/a/b/c", is dropped because i=3 fails 3+1<4.
                    for (int i = 1; i + 1 < strs.length; i++) {
                        map.put(strs[i++], strs[i]);
                    }
                    TCTrackAgent.onFlurryEvent(event, map);
                    return true;

                } else if (url.startsWith("app://product/")) {
                    // 查看Web商品

                    String productId = url.split("app://product/")[1];
                    Intent intent = new Intent(getHostActivity().getApplicationContext(),
                            DQWebViewActivity.class);
                    intent.putExtra("WEBVIEW_URL",
                            String.format(PRODUCT_URL, productId));
                    startActivity(intent);
                    return true;

                } else if (url.startsWith("tcapp://")) {
                    // JS 交互

                    if (view.getUrl() == null || !APP_HOSTS.contains(Uri.parse(view.getUrl()).getHost())) {
                        // 别的网页不能调用
                        return true;
                    }
                    URI uri = URI.create(url);
                    String host = uri.getHost();
                    if (host.equalsIgnoreCase("message.for.app")) {
                        // 网页有消息待取

                        view.loadUrl("javascript:TCJsBridge.fetchMessages();");
                        // The page signals that it has messages waiting, and the app asks the page
                        // to deliver them. They come back as a result.to.app navigation.
                        return true;
                    } else if (host.equalsIgnoreCase("result.to.app")) {
                        // JS -> APP

                        String fragment = uri.getPath().substring(1);
                        // The payload is the second '&'-separated segment of the path after its
                        // leading '/', as in "/x&<payload>". It is unwrapped in the reverse of the
                        // page's encoding: Base64, then UTF-8 text, then URL-decoding, then a JSON
                        // array of items.
                        String[] items = fragment.split("&");
                        try {
                            String dataString = new String(Base64.decode(items[1], Base64.DEFAULT), "UTF-8");
                            dataString = URLDecoder.decode(dataString, "UTF-8");
                            JSONArray array = new JSONArray(dataString);
                            // Items run in array order. A JSONException in any item stops the
                            // loop, so earlier items have already taken effect and later ones are
                            // skipped. The URL is consumed either way.
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject item = array.getJSONObject(i);
                                String action = item.getString("action");

                                // WeChat payment starts only when the WeChat check passes. All
                                // seven fields are read with getString, so a missing field throws
                                // before the payment call and aborts the rest of the batch.
                                if ("wxpay".equalsIgnoreCase(action)) {
                                    // 微信支付

                                    if (getHostActivity().tcApplication.getTCWeiXin().isWeiXinInstalledOrSupport(
                                            getHostActivity(), true)) {
                                        JSONObject arg = item.getJSONObject("data");
                                        getHostActivity()
                                                .tcApplication
                                                .getTCWeiXin()
                                                .callWeiXinPay(arg.getString("appid"),
                                                        arg.getString("noncestr"),
                                                        arg.getString("package"),
                                                        arg.getString("partnerid"),
                                                        arg.getString("prepayid"),
                                                        arg.getString("sign"),
                                                        arg.getString("timestamp"));
                                        // The status listener is set through a static setter on
                                        // WXPayEntryActivity after the pay call. The status object
                                        // is cast to TCPayStatus and turned into a page update by
                                        // refreshByPayStatus.
                                        WXPayEntryActivity.setPayStatusListner(new TCStatusListener() {

                                            @Override
                                            public void onTCStatus(boolean success, Object obj) {
                                                refreshByPayStatus((TCPayStatus) obj);
                                            }
                                        });
                                    } else {
                                        // Without WeChat, declining calls goBack on the web
                                        // history, and accepting opens the store listing for the
                                        // WeChat package. FLAG_ACTIVITY_NEW_TASK lets that listing
                                        // open in its own task.
                                        new AlertDialog.Builder(getHostActivity())
                                                .setMessage("当前手机未安装微信，是否前去安装")
                                                .setNegativeButton("不安装", new DialogInterface.OnClickListener() {

                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        goBack();
                                                    }
                                                }).setPositiveButton("安装", new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                String mAddress = "market://details?id=com.tencent.mm";
                                                Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                                                marketIntent.setData(Uri.parse(mAddress));
                                                marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                startActivity(marketIntent);
                                            }
                                        }).show();
                                    }
                                } else if ("alipay_mobile".equalsIgnoreCase(action)) {
                                    // 支付宝安全支付

                                    // 处理交易结果
                                    final Handler alipayHandler = new Handler() {
                                        @Override
                                        public void handleMessage(Message msg) {
                                            switch (msg.what) {
                                                case 1: {
                                                    // TCAlipayResult parses the raw result text returned
                                                    // by PayTask.pay into a TCPayStatus, which decides
                                                    // what the page is told.
                                                    TCAlipayResult alipayResult = new TCAlipayResult((String) msg.obj);
                                                    refreshByPayStatus(alipayResult.getResult());
                                                    break;
                                                }
                                            }
                                        }
                                    };
                                    // The order string from the page goes to PayTask unchanged.
                                    // PayTask.pay blocks until the payment UI finishes, so it runs
                                    // on a new thread. The handler was created on the thread
                                    // running shouldOverrideUrlLoading, so the result is handled
                                    // back on that thread.
                                    final String orderString = item.getString("data");
                                    // 直接开线程进行支付。
                                    new Thread() {
                                        @Override
                                        public void run() {
                                            // 构造PayTask 对象
                                            PayTask alipay = new PayTask(getHostActivity());
                                            // 调用支付接口，获取支付结果
                                            String result = alipay.pay(orderString);

                                            // The message with what=1 carries the raw result
                                            // string to the handler, the only code that matches
                                            // that code.
                                            Message msg = new Message();
                                            msg.what = 1;
                                            msg.obj = result;
                                            alipayHandler.sendMessage(msg);
                                        }
                                    }.start();

                                } else if ("myorders".equalsIgnoreCase(action)) {
                                    // 我的订单界面

                                    getHostActivity().sendBroadcast(new Intent(DQApplication.BROAD_CAST_FILTER)
                                            .putExtra(DQApplication.BROAD_CAST_EVENT_KEY, DQApplication.BROAD_CAST_EVENT_ON_GOTO_MY_ORDER));
                                } else if ("getuserid".equalsIgnoreCase(action)) {
                                    // 获取用户ID

                                    String uid = DQUserInfo.getUID(getHostActivity().tcApplication);
                                    // A data value of "false" means the page does not want a login
                                    // screen. Any other value sends a user who is not logged in to
                                    // log in. getString throws when data is missing, which ends
                                    // the batch here.
                                    String shouldLogin = item.getString("data");
                                    // A logged-in user is answered at once with the setuserid
                                    // message that carries the uid.
                                    if (uid != null) {
                                        // 已登录
                                        try {
                                            JSONObject jsonObject = new JSONObject();
                                            jsonObject.put("action", "setuserid");
                                            jsonObject.put("data", uid);
                                            try {
                                                byte[] base64bytes = Base64.encode(jsonObject.toString().getBytes("UTF-8"), Base64.NO_WRAP | Base64.URL_SAFE);
                                                String base64 = new String(base64bytes, "UTF-8").replace('-', '+').replace('_', '/');
                                                loadUrl("javascript:TCJsBridge.sendToWeb('" + base64 + "');");
                                            } catch (UnsupportedEncodingException e) {
                                                e.printStackTrace();
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        // 尚未登陆
                                        if (shouldLogin.equals("false")) {
                                            // Not logged in and no login wanted: the reply is
                                            // setuserid with no data key, which the page can read
                                            // as "no user".
                                            try {
                                                JSONObject jsonObject = new JSONObject();
                                                jsonObject.put("action", "setuserid");
                                                try {
                                                    byte[] base64bytes = Base64.encode(jsonObject.toString().getBytes("UTF-8"), Base64.NO_WRAP | Base64.URL_SAFE);
                                                    String base64 = new String(base64bytes, "UTF-8").replace('-', '+').replace('_', '/');
                                                    loadUrl("javascript:TCJsBridge.sendToWeb('" + base64 + "');");
                                                } catch (UnsupportedEncodingException e) {
                                                    e.printStackTrace();
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }

                                        } else {
                                            // 转去登录
                                            DQWebviewFragment.this.urlAfterLogin = null;
                                            // Clearing urlAfterLogin means the login-finished
                                            // broadcast takes the else branch and pushes the new
                                            // uid to this page. The slide-up transition must be
                                            // set right after startActivity to apply to that
                                            // launch.
                                            startActivity(new Intent(getHostActivity()
                                                    .getApplicationContext(),
                                                    DQLoginActivity.class));
                                            getHostActivity().overridePendingTransition(
                                                    R.anim.tc_activity_downup_open_enter,
                                                    R.anim.tc_activity_downup_open_exit);
                                        }
                                    }

                                } else if ("backToDetail".equalsIgnoreCase(action)) {
                                    // 返回上一页
                                    getHostActivity().finish();
                                } else if ("disableBack".equalsIgnoreCase(action)) {
                                    // 禁止back
                                    if (DQWebviewFragment.this.webEventListener != null) {
                                        // An item whose data is "NO" (in any case) calls
                                        // disableBack(true). Any other value, including a missing
                                        // one, calls disableBack(false), because optString gives
                                        // "" when the key is absent.
                                        String data = item.optString("data");
                                        if (data != null) {
                                            if ("NO".equalsIgnoreCase(data)) {
                                                DQWebviewFragment.this.webEventListener.disableBack(true);
                                            } else {
                                                DQWebviewFragment.this.webEventListener.disableBack(false);
                                            }
                                        } else {
                                            DQWebviewFragment.this.webEventListener.disableBack(false);
                                        }
                                    }
                                } else if ("setTopBarText".equalsIgnoreCase(action)) {
                                    // 设置标题栏
                                    if (DQWebviewFragment.this.webEventListener != null) {
                                        // Besides setting the title, certain exact titles switch
                                        // the coupon help on or off. The orders title clears
                                        // history, and the overridden clearHistory also resets
                                        // every page flag. The whole branch is skipped when no
                                        // listener is set.
                                        String title = item.getString("data");
                                        DQWebviewFragment.this.webEventListener.setTitle(title);
                                        if("使用优惠券".equals(title)){
                                            //滴趣特殊优惠券功能
                                            DQWebviewFragment.this.webEventListener.showCouponHelp(true);
                                        } else if("填写订单".equals(title)) {
                                            DQWebviewFragment.this.webEventListener.showCouponHelp(false);
                                        } else if ("我的订单".equals(title)) {
                                            clearHistory();
                                        }
                                    }
                                } else if ("duquSetTitle".equalsIgnoreCase(action)) {
                                    // 设置标题
                                    if (DQWebviewFragment.this.webEventListener != null) {
                                        // Only sets the title, with none of the title-based side
                                        // effects of setTopBarText.
                                        DQWebviewFragment.this.webEventListener.setTitle(item.getString("data"));
                                    }
                                } else if ("duoquHideShareFavorBtn".equalsIgnoreCase(action)) {
                                    if (DQWebviewFragment.this.webEventListener != null) {
                                        // The hide action passes false and the show action passes
                                        // true to disableFav.
                                        DQWebviewFragment.this.webEventListener.disableFav(false);
                                    }
                                } else if ("duoquShowShareFavorBtn".equalsIgnoreCase(action)) {
                                    if (DQWebviewFragment.this.webEventListener != null) {
                                        DQWebviewFragment.this.webEventListener.disableFav(true);
                                    }
                                } else if ("duoquShowAlert".equalsIgnoreCase(action)) {
                                    // Missing fields become empty strings. The single button has
                                    // no listener, so it only closes the dialog, and nothing is
                                    // sent back to the page.
                                    String title = item.optString("title");
                                    String cancerTitle = item.optString("cancel");
                                    String content = item.optString("content");
                                    new AlertDialog.Builder(getHostActivity())
                                            .setTitle(title)
                                            .setMessage(content)
                                            .setNegativeButton(cancerTitle, null)
                                            .show();
                                } else if ("gaTrack".equalsIgnoreCase(action)) {
                                    // GA 统计
                                    JSONObject gaData = new JSONObject(item.getString("data"));
                                    // The item's data is JSON text held inside a string, so it is
                                    // parsed a second time. A missing messages array throws and
                                    // ends the batch.
                                    JSONArray messages = gaData.getJSONArray("messages");
                                    for (int j = 0; j < messages.length(); j++) {
                                        JSONObject message = messages.getJSONObject(j);
                                        // A message with a category is sent as an event, with
                                        // action and label defaulting to "". Otherwise a pageview
                                        // becomes a screen hit. A message with neither key is
                                        // skipped.
                                        if (message.has("category")) {
                                            TCTrackAgent.onGoogleAgentEvent(message.getString("category"),
                                                    message.optString("action"),
                                                    message.optString("label"));
                                        } else if (message.has("pageview")) {
                                            TCTrackAgent.onGoogleAgentScreen(message.getString("pageview"));
                                        }
                                    }
                                    // 回调网页
                                    String callback = gaData.optString("callback");
                                    // When the page names a callback, the reply is
                                    // {"action":callback} with no data. The page can use it to
                                    // learn that all messages were logged.
                                    if (!TextUtils.isEmpty(callback)) {
                                        try {
                                            JSONObject jsonObject = new JSONObject();
                                            jsonObject.put("action", callback);
                                            try {
                                                byte[] base64bytes = Base64.encode(jsonObject.toString().getBytes("UTF-8"), Base64.NO_WRAP | Base64.URL_SAFE);
                                                String base64 = new String(base64bytes, "UTF-8").replace('-', '+').replace('_', '/');
                                                loadUrl("javascript:TCJsBridge.sendToWeb('" + base64 + "');");
                                            } catch (UnsupportedEncodingException e) {
                                                e.printStackTrace();
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                } else if ("duoquNotifyProductId".equalsIgnoreCase(action)) {
                                    // 记录历史记录
                                    if (DQWebviewFragment.this.webEventListener != null) {
                                        // Both id and name are required. The listener decides what
                                        // to record with them.
                                        DQWebviewFragment.this.webEventListener.detailInfo(item.getString("id"),
                                                item.getString("name"));
                                    }
                                } else if ("getloginstatus".equalsIgnoreCase(action)) {
                                    // JS 获取登录状态
                                    try {
                                        // Login state is sent as the string "true" or "false"
                                        // under action setloginstatus, based only on whether a uid
                                        // exists.
                                        JSONObject jsonObject = new JSONObject();
                                        jsonObject.put("action", "setloginstatus");
                                        jsonObject.put("data", DQUserInfo.getUID(getHostActivity().tcApplication) == null ? "false" : "true");
                                        try {
                                            byte[] base64bytes = Base64.encode(jsonObject.toString().getBytes("UTF-8"), Base64.NO_WRAP | Base64.URL_SAFE);
                                            String base64 = new String(base64bytes, "UTF-8").replace('-', '+').replace('_', '/');
                                            loadUrl("javascript:TCJsBridge.sendToWeb('" + base64 + "');");
                                        } catch (UnsupportedEncodingException e) {
                                            e.printStackTrace();
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                } else if ("setOrderNo".equalsIgnoreCase(action)) {
                                    // set OrderNo
                                    DQWebviewFragment.this.isOrderCheckPage = !TextUtils.isEmpty(item.optString("data"));
                                } else if ("needCheckIsEmpty".equalsIgnoreCase(action)) {
                                    // Only "YES" (in any case) turns the empty check on. Any other
                                    // value or a missing value turns it off. isNeedcheckEmpty
                                    // reads the flag later.
                                    String data = item.optString("data");
                                    if (data != null) {
                                        if ("YES".equalsIgnoreCase(data)) {
                                            DQWebviewFragment.this.needCheckIsEmpty = true;
                                        } else {
                                            DQWebviewFragment.this.needCheckIsEmpty = false;
                                        }
                                    } else {
                                        DQWebviewFragment.this.needCheckIsEmpty = false;
                                    }
                                } else if ("showDoNotQuitAlert".equalsIgnoreCase(action)) {
                                    // "YES" asks before leaving an unsent order. Choosing continue
                                    // keeps the page, and choosing return finishes the host
                                    // activity. Any other value finishes the host activity at
                                    // once.
                                    String data = item.optString("data");
                                    if (data != null) {
                                        if ("YES".equalsIgnoreCase(data)) {
                                            getHostActivity().getAlertDialogBuilder(true, null, true, Html
                                                    .fromHtml("您的订单尚未提交<br>返回将放弃填写"))
                                                    .setNegativeButton("继续填写", null)
                                                    .setPositiveButton("返回", new DialogInterface.OnClickListener() {

                                                        @Override
                                                        public void onClick(DialogInterface arg0, int arg1) {
                                                            getHostActivity().finish();
                                                        }
                                                    }).show();
                                        } else {
                                            getHostActivity().finish();
                                        }
                                    } else {
                                        getHostActivity().finish();
                                    }
                                } else if ("duoquGetPK".equalsIgnoreCase(action)) {
                                    // Replies straight to this page with the comparison list, and
                                    // sends no broadcast.
                                    reloadPK();

                                } else if ("duoquToPKTab".equalsIgnoreCase(action)) {
                                    // 发送广播,进入对比
                                    getHostActivity().sendBroadcast(new Intent(DQApplication.BROAD_CAST_FILTER)
                                            .putExtra(DQApplication.BROAD_CAST_EVENT_KEY, DQApplication.BROAD_CAST_EVENT_ON_GOTO_PK));

                                } else if ("duoquClearFilter".equalsIgnoreCase(action)) {
                                    // 清空筛选条件
                                    DQData.getInstance().getDQFilter().loadDefault();
                                    // 发送广播,重新获取筛选结果
                                    getHostActivity().sendBroadcast(new Intent(DQApplication.BROAD_CAST_FILTER)
                                            .putExtra(DQApplication.BROAD_CAST_EVENT_KEY, DQApplication.BROAD_CAST_EVENT_NEED_REPOST_FILTER));

                                } else if ("duoquAddPK".equalsIgnoreCase(action)) {
                                    // The product is built from the whole item and added to the
                                    // shared comparison list. The broadcast that follows makes
                                    // every fragment, this one included, push the updated list to
                                    // its page through reloadPK.
                                    DQData dqData = DQData.getInstance();
                                    DQData.DQProduct dqProduct = dqData.new DQProduct(item);
                                    dqData.addInPKList(dqProduct);
                                    getHostActivity().sendBroadcast(new Intent(DQApplication.BROAD_CAST_FILTER)
                                            .putExtra(DQApplication.BROAD_CAST_EVENT_KEY, DQApplication.BROAD_CAST_EVENT_NEED_RELOAD_PK));

                                } else if ("duoquRemovePK".equalsIgnoreCase(action)) {
                                    // Removal works the same way as adding: the item becomes a
                                    // product, the shared list is changed, and all pages get the
                                    // refreshed comparison list.
                                    DQData dqData = DQData.getInstance();
                                    DQData.DQProduct dqProduct = dqData.new DQProduct(item);
                                    dqData.removeInPKList(dqProduct);
                                    getHostActivity().sendBroadcast(new Intent(DQApplication.BROAD_CAST_FILTER)
                                            .putExtra(DQApplication.BROAD_CAST_EVENT_KEY, DQApplication.BROAD_CAST_EVENT_NEED_RELOAD_PK));

                                } else if ("duoquAlert".equalsIgnoreCase(action)) {
                                    // 没有的按钮不显示
                                    final JSONObject leftJsonObject = item.has("leftButton") ? item.getJSONObject("leftButton") : new JSONObject();
                                    // A missing button description becomes an empty object, so its
                                    // title and callback read as "".
                                    final JSONObject rightJsonObject = item.has("rightButton") ? item.getJSONObject("rightButton") : new JSONObject();
                                    // Each button sends duoquAlertOnClick with the callback named
                                    // by that button, so the page decides what a click does.
                                    new AlertDialog.Builder(getHostActivity())
                                            .setMessage(item.optString("content"))
                                            .setNegativeButton(leftJsonObject.optString("title"),
                                                    new DialogInterface.OnClickListener() {

                                                        @Override
                                                        public void onClick(DialogInterface arg0, int arg1) {
                                                            // The reply is
                                                            // {"action":"duoquAlertOnClick","callback":...} with
                                                            // the left button's callback, encoded like every
                                                            // other reply.
                                                            try {
                                                                JSONObject j = new JSONObject();
                                                                j.put("action", "duoquAlertOnClick");
                                                                j.put("callback", leftJsonObject.optString("callback"));
                                                                try {
                                                                    byte[] base64bytes = Base64.encode(j.toString().getBytes("UTF-8"), Base64.NO_WRAP | Base64.URL_SAFE);
                                                                    String base64 = new String(base64bytes, "UTF-8").replace('-', '+').replace('_', '/');
                                                                    loadUrl("javascript:TCJsBridge.sendToWeb('" + base64 + "');");
                                                                } catch (UnsupportedEncodingException e) {
                                                                    e.printStackTrace();
                                                                }
                                                            } catch (JSONException e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    })
                                            .setPositiveButton(rightJsonObject.optString("title"),
                                                    new DialogInterface.OnClickListener() {

                                                        @Override
                                                        public void onClick(DialogInterface arg0, int arg1) {
                                                            // The same reply as the left button, with the right
                                                            // button's callback.
                                                            try {
                                                                JSONObject j = new JSONObject();
                                                                j.put("action", "duoquAlertOnClick");
                                                                j.put("callback", rightJsonObject.optString("callback"));
                                                                try {
                                                                    byte[] base64bytes = Base64.encode(j.toString().getBytes("UTF-8"), Base64.NO_WRAP | Base64.URL_SAFE);
                                                                    String base64 = new String(base64bytes, "UTF-8").replace('-', '+').replace('_', '/');
                                                                    loadUrl("javascript:TCJsBridge.sendToWeb('" + base64 + "');");
                                                                } catch (UnsupportedEncodingException e) {
                                                                    e.printStackTrace();
                                                                }
                                                            } catch (JSONException e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    }).show();
                                } else if ("duoquPageBack".equalsIgnoreCase(action)) {
                                    // Closes the host activity, the same as backToDetail.
                                    getHostActivity().finish();
                                } else if ("duoquAddFavorites".equalsIgnoreCase(action)) {
                                    // Each id in the array becomes a product with only its id set
                                    // and is added to the shared favourites.
                                    JSONArray idJson = item.getJSONArray("id");
                                    DQData dqData = DQData.getInstance();
                                    for (int j = 0; j < idJson.length(); j++) {
                                        DQData.DQProduct dqProduct = dqData.new DQProduct(idJson.getString(j), null, null);
                                        dqData.addInFavList(dqProduct);
                                    }
                                    // The flag is set before sendBroadcast because delivery
                                    // happens later. When this fragment's own receiver runs, it
                                    // reports isFromSelf as true and then resets the flag.
                                    DQWebviewFragment.this.onNeedRepostFavIsFromSelf = true;
                                    getHostActivity().sendBroadcast(new Intent(DQApplication.BROAD_CAST_FILTER)
                                            .putExtra(DQApplication.BROAD_CAST_EVENT_KEY, DQApplication.BROAD_CAST_EVENT_NEED_REPOST_FAV));

                                } else if ("duoquRemoveFavorites".equalsIgnoreCase(action)) {
                                    // Removal takes the same id array and empties the same
                                    // flag-and-broadcast path as adding.
                                    JSONArray idJson = item.getJSONArray("id");
                                    DQData dqData = DQData.getInstance();
                                    for (int j = 0; j < idJson.length(); j++) {
                                        DQData.DQProduct dqProduct = dqData.new DQProduct(idJson.getString(j), null, null);
                                        dqData.removeInFavList(dqProduct);
                                    }
                                    DQWebviewFragment.this.onNeedRepostFavIsFromSelf = true;
                                    getHostActivity().sendBroadcast(new Intent(DQApplication.BROAD_CAST_FILTER)
                                            .putExtra(DQApplication.BROAD_CAST_EVENT_KEY, DQApplication.BROAD_CAST_EVENT_NEED_REPOST_FAV));

                                } else if ("duoquAddHistory".equalsIgnoreCase(action)) {
                                    // Adding a history entry uses the whole item as the product,
                                    // while removal below takes only an id array.
                                    DQData dqData = DQData.getInstance();
                                    DQData.DQProduct dqProduct = dqData.new DQProduct(item);
                                    dqData.addInHistory(dqProduct);
                                    DQWebviewFragment.this.onNeedRepostHistoryIsFromSelf = true;
                                    getHostActivity().sendBroadcast(new Intent(DQApplication.BROAD_CAST_FILTER)
                                            .putExtra(DQApplication.BROAD_CAST_EVENT_KEY, DQApplication.BROAD_CAST_EVENT_NEED_REPOST_HISTORY));

                                } else if ("duoquRemoveHistory".equalsIgnoreCase(action)) {
                                    // Each id is wrapped as an id-only product and removed. The
                                    // flag then marks the history broadcast as coming from this
                                    // page.
                                    JSONArray idJson = item.getJSONArray("id");
                                    DQData dqData = DQData.getInstance();
                                    for (int j = 0; j < idJson.length(); j++) {
                                        DQData.DQProduct dqProduct = dqData.new DQProduct(idJson.getString(j), null, null);
                                        dqData.removeInHistory(dqProduct);
                                    }
                                    DQWebviewFragment.this.onNeedRepostHistoryIsFromSelf = true;
                                    getHostActivity().sendBroadcast(new Intent(DQApplication.BROAD_CAST_FILTER)
                                            .putExtra(DQApplication.BROAD_CAST_EVENT_KEY, DQApplication.BROAD_CAST_EVENT_NEED_REPOST_HISTORY));

                                } else if ("duoquShouldRefresh".equalsIgnoreCase(action)) {
                                    // Reloads only when data is true. org.json also accepts the
                                    // strings "true" and "false" here, and a missing value throws
                                    // and ends the batch.
                                    if (item.getBoolean("data")) {
                                        reload();
                                    }

                                } else if ("duoquToHomeTab".equalsIgnoreCase(action)) {
                                    getHostActivity().sendBroadcast(new Intent(DQApplication.BROAD_CAST_FILTER)
                                            .putExtra(DQApplication.BROAD_CAST_EVENT_KEY, DQApplication.BROAD_CAST_EVENT_ON_GOTO_HOME));
                                } else if ("duoquEditAvailable".equalsIgnoreCase(action)) {
                                    // The flag is stored before notifying the listener, so the
                                    // listener can read the new value through isWebEditAvaliable.
                                    isWebEditAvaliable = item.getBoolean("data");
                                    if (webEventListener != null) {
                                        DQWebviewFragment.this.webEventListener.onSetWebEditAvaliable();
                                    }
                                }
                            }
                            // Every item ran without error.
                            return true;
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        return true;
                    }
                } else if(url.startsWith("mqqwpa://im/chat")) {
                    try {
                        // The lookup throws NameNotFoundException when the QQ package is absent.
                        // In that case the chat link is not launched and a notice is shown
                        // instead.
                        getHostActivity().getPackageManager().getApplicationInfo("com.tencent.mobileqq", 0);
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                        // 本机尚未安装QQ
                        new AlertDialog.Builder(getHostActivity())
                                .setMessage("抱歉，您尚未安装QQ，无法发起对话")
                                .setPositiveButton("好，知道了", null)
                                .show();
                    }
                    return true;
                }
                // Every other URL is handled by the base client.
                return super.shouldOverrideUrlLoading(view, url);

            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Every page start shows the host's progress dialog. It is cancelable so the user
                // can close it if a page hangs. The cast requires the host to be a DQActivity.
                super.onPageStarted(view, url, favicon);
                final DQProgressDialog dqProgressDialog = ((DQActivity) getHostActivity()).getDQProgressDialog();
                dqProgressDialog.setCancelable(true);
                dqProgressDialog.show();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // On a load error the progress dialog is closed and the listener is told the load
                // failed.
                super.onReceivedError(view, errorCode, description, failingUrl);
                ((DQActivity) getHostActivity()).getDQProgressDialog().dismiss();

                if (DQWebviewFragment.this.webEventListener != null) {
                    DQWebviewFragment.this.webEventListener.onPageFinished(false);
                }
            }
            
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The host may already be gone when a load finishes, so the dialog is closed only
                // while one exists. The listener is still told the load succeeded.
                if (getHostActivity() != null) {
                    ((DQActivity) getHostActivity()).getDQProgressDialog().dismiss();
                }
                if (DQWebviewFragment.this.webEventListener != null) {
                    DQWebviewFragment.this.webEventListener.onPageFinished(true);
                }
            }

        });

        // Leaves JavaScript alerts to the default WebChromeClient behaviour.
        setWebChromeClient(new WebChromeClient() {
            // 重写此方法可以更改Alert
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }
        });
        return layout;
    }

    @Override
    public void onDestroyView() {
        // Releases the receiver registered in onCreateView. Setting it to null keeps a second call
        // from unregistering it twice.
        if(dqBroadcastReceiver != null) {
            getHostActivity().unregisterReceiver(dqBroadcastReceiver);
            dqBroadcastReceiver = null;
        }
        super.onDestroyView();
    }

    /**
     * 清理掉页面状态
     */
    @Override
    public void clearHistory() {
        // Resets every page flag along with the web history, so the next page starts with no
        // pending login URL, order prompt, empty check or edit mode.
        super.clearHistory();
        this.urlAfterLogin = null;
        this.isOrderCheckPage = false;
        this.needCheckIsEmpty = false;
        this.onNeedRepostFavIsFromSelf = false;
        this.onNeedRepostHistoryIsFromSelf = false;
        this.isWebEditAvaliable = false;
    }

    /**
     * 订单确认页时询问是否退出
     */
    public boolean isOrderCheckPage() {
        // Has a side effect: when the page marked itself as an order page, this shows a
        // confirm-exit dialog. OK sends the go-to-my-orders broadcast and cancel does nothing. The
        // return value tells the caller whether a dialog was shown.
        if (this.isOrderCheckPage) {
            getHostActivity().getAlertDialogBuilder(true, null, true, Html
                    .fromHtml("马上就要预订成功了<br>确定要退出吗？"))
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            DQWebviewFragment.this.getHostActivity().sendBroadcast(new Intent(DQApplication.BROAD_CAST_FILTER)
                                    .putExtra(DQApplication.BROAD_CAST_EVENT_KEY, DQApplication.BROAD_CAST_EVENT_ON_GOTO_MY_ORDER));
                        }
                    }).show();
        }
        return this.isOrderCheckPage;
    }

    /**
     * When the page asked for it, this calls the page's checkIsEmpty function and returns true.
     * The page then decides what happens next.
     */
    public boolean isNeedcheckEmpty() {
        if (this.needCheckIsEmpty) {
            loadUrl("javascript:checkIsEmpty()");
        }
        return this.needCheckIsEmpty;
    }

    /**
     * 通知网页切换编辑模式
     */
    public void setWebEditMode(boolean isEditMode) {
        // Sends {"action":"duoquChangeToEditMode","data":"true"} or the same with "false" to the
        // page. The page's duoquEditAvailable action set the flag read by isWebEditAvaliable.
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("action", "duoquChangeToEditMode");
            jsonObject.put("data", isEditMode ? "true" : "false");
            try {
                byte[] base64bytes = Base64.encode(jsonObject.toString().getBytes("UTF-8"), Base64.NO_WRAP | Base64.URL_SAFE);
                String base64 = new String(base64bytes, "UTF-8").replace('-', '+').replace('_', '/');
                loadUrl("javascript:TCJsBridge.sendToWeb('" + base64 + "');");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds the last value sent by the page's duoquEditAvailable action. It is false after
     * clearHistory.
     */
    public boolean isWebEditAvaliable() {
        return isWebEditAvaliable;
    }

    /**
     * 把对比列表发给网页
     */
    private void reloadPK() {
        // Sends {"action":"duoquGetPKResult","errCode":"0","comparison":[...]} built from the
        // shared comparison list. It is used both for direct requests and for comparison-list
        // broadcasts.
        DQData dqData = DQData.getInstance();
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("action","duoquGetPKResult");
            jsonObject.put("errCode","0");
            jsonObject.put("comparison", dqData.productList2JSONArray(dqData.getPKList()));
            try {
                byte[] base64bytes = Base64.encode(jsonObject.toString().getBytes("UTF-8"), Base64.NO_WRAP | Base64.URL_SAFE);
                String base64 = new String(base64bytes, "UTF-8").replace('-', '+').replace('_', '/');
                loadUrl("javascript:TCJsBridge.sendToWeb('" + base64 + "');");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 支付宝、微信支付状态刷新Web
     */
    private void refreshByPayStatus(TCPayStatus payStatus) {
        // Success and failure call the page's ws_secure_pay_success with true or false. Cancel
        // goes back in web history. Any other status does nothing. Both the WeChat listener and
        // the Alipay handler report here.
        if (payStatus == TCPayStatus.Success) {
            loadUrl("javascript:ws_secure_pay_success(true)");
        } else if (payStatus == TCPayStatus.Failed) {
            loadUrl("javascript:ws_secure_pay_success(false)");
        } else if (payStatus == TCPayStatus.Cancel) {
            goBack();
        }
    }

    /**
     * These are the callbacks the host implements to react to page events. Every call in this
     * class is guarded by a null check, so a host may leave the listener unset.
     */
    public interface DQWebEventListener {
        /** 历史信息记录事件 */
        void detailInfo(String id, String name);

        /** set Title */
        void setTitle(String title);

        /** Back事件 */
        void disableBack(boolean isBackEnabled);

        /** 设置收藏按钮事件 */
        void disableFav(boolean isFavShown);

        /** 需要重新刷新收藏列表 */
        void onNeedRepostFav(boolean isFromSelf);

        /** 需要重新获取筛选结果 */
        void onNeedRepostFilter();

        /** 需要重新刷新浏览器历史列表 */
        void onNeedRepostHistory(boolean isFromSelf);

        /** 可以进行编辑了 */
        void onSetWebEditAvaliable();

        /** 页面加载结束 */
        void onPageFinished(boolean isSuccess);

        /**
         * 是否需要显示使用优惠券帮助按钮
         * 滴趣的特别功能，Web端可以调用该功能
         */
        void showCouponHelp(boolean isShow);
    }

    /**
     * May be called at any time, even with null. Events that arrive while no listener is set are
     * dropped.
     */
    public void setDQWebEventListener(DQWebEventListener webListener) {
        this.webEventListener = webListener;
    }

}
