/*
 * Hosts a web-view fragment and drives the action bar around it, for a page chosen at start: an
 * explicit URL, an order detail built from the intent's data URI, or one of four built-in types
 * (orders, coupons, browse history, about). onCreate picks the URL, adds the fragment and
 * registers two listeners. The init listener loads the first page once the fragment is ready. The
 * web event listener lets the page retitle the bar, toggle back and favourite buttons, and report
 * product details that turn on favouriting and sharing. The shared field url always holds the last
 * page requested, and share messages reuse it.
 */
package com.tc.tt.activity.activity;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.Toast;

import com.tc.TCActivity;
import com.tc.TCStatusListener;
import com.tc.TCTrackAgent;
import com.tc.TCUtil;
import com.tc.tt.activity.DQActivity;
import com.tc.tt.activity.DQApplication;
import com.tc.tt.activity.DQData;
import com.tc.tt.activity.DQUserInfo;
import com.tc.tt.activity.R;
import com.tc.tt.activity.fragment.DQWebviewFragment;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class DQWebViewActivity extends DQActivity {
	
	private DQWebviewFragment webviewFragment;
	/**
	 * Values for the INTENT_KEY_DQWEB_TYPE extra; they are read only when no URL comes from the
	 * intent extra or data URI. 0, the default when the extra is absent, matches none of them.
	 */
	public static final int	INTENT_KEY_DQWEB_TYPE_ORDER = 7;
	public static final int	INTENT_KEY_DQWEB_TYPE_COUPON = 17;
	public static final int	INTENT_KEY_DQWEB_TYPE_HISTORY = 27;
	public static final int	INTENT_KEY_DQWEB_TYPE_ABOUTUS = 37;
	
	public static final String INTENT_KEY_DQWEB_TYPE = "INTENT_KEY_DQWEB_TYPE";
	public static final String INTENT_KEY_URL = "WEBVIEW_URL";
	public static final String INTENT_KEY_IS_FROM_PUSH = "INTENT_KEY_IS_FROM_PUSH";
	
	/**
	 * Request codes for onActivityResult: the Sina bind screen and the login screen opened when
	 * favouriting while logged out.
	 */
	private static final int CALL_BIND_SINA = 47;
	private static final int CALL_LOGIN_TO_FAV = 57;
	
	private static final String MY_ORDER_DETAIL_URL = "http://b2b.travelshop.example/duoqu/orders/detail";
	
	/**
	 * Product id and name from the page's detailInfo callback; doFav and the share texts use them,
	 * so both stay null until a detail page reports itself.
	 */
	private String detailId;
	private String detailName;
	
	/**
	 * Set from the page through disableBack; while true, onKeyDown swallows the hardware back key.
	 */
	private boolean isDisableBack;
	
	/**
	 * Last URL requested from the fragment; it is overwritten by each reload method and by the
	 * about-us case.
	 */
	private String url;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.tc_simple_container_layout);
	    
	    getTCActionBar().tc_action_bar.setBackgroundColor(Color.WHITE);
	    getTCActionBar().tc_action_bar_title.setTextColor(getResources().getColor(R.color.dq_red));
	    getTCActionBar().tc_action_bar_right_text.setTextColor(getResources().getColor(R.color.dq_red));
	    
	    //根据orderNo 来生成url，用于推送的订单详情
	    Uri data = getIntent().getData();
	    // A data URI means a push for an order detail: its last path segment is taken as the order
	    // number and signed into a URL by getOrderDetailUrl.
	    if (data != null) {
	    	String orderNo = data.getLastPathSegment();
	    	url = getOrderDetailUrl(orderNo);
	    } else {
	    	url = getIntent().getStringExtra(INTENT_KEY_URL);
	    }

	    webviewFragment = new DQWebviewFragment();
	    getFragmentManager().beginTransaction().
	    	replace(R.id.tc_simple_container,webviewFragment).commitAllowingStateLoss();
	    // Page loading is deferred to this callback so the fragment is ready before loadUrl or
	    // postUrl; a non-empty url wins over the type extra, and an unknown type loads nothing.
	    webviewFragment.setOnInitListener(new TCStatusListener(){
	    	@Override
			public void onTCStatus(boolean status, Object object) {
	    		if (!TextUtils.isEmpty(url)) {
	    			webviewFragment.loadUrl(url);
	    		}else{
	    			int type = getIntent().getIntExtra(INTENT_KEY_DQWEB_TYPE, 0);
		    		switch (type) {
					case INTENT_KEY_DQWEB_TYPE_ORDER:
						getTCActionBar().setTitle("我的订单");
						// The refresh icon spins forever (1000 ms per turn, restarting);
						// onPageFinished stops it by clearing the button's animation once the
						// reload ends.
						getTCActionBar().setRightAction(R.drawable.dq_action_bar_refresh, -7, new View.OnClickListener() {
					        @Override
					        public void onClick(View arg0) {
					        	RotateAnimation ra = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
					        			RotateAnimation.RELATIVE_TO_SELF, 0.5f);
					        	ra.setDuration(1000);
					        	ra.setRepeatMode(RotateAnimation.RESTART);
					        	ra.setRepeatCount(RotateAnimation.INFINITE);
					        	getTCActionBar().tc_action_bar_right_btn.startAnimation(ra);
					        	webviewFragment.reload();
					        }
					    });
						reloadOrder();
						TCTrackAgent.onGoogleAgentEvent("我的（4.0）", "我的订单打开数");
						break;
					case INTENT_KEY_DQWEB_TYPE_COUPON:
						getTCActionBar().setTitle("优惠券");
						getTCActionBar().setRightAction(R.drawable.dq_action_bar_information, -7, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								startActivity(new Intent(dqApplication,DQWebViewActivity.class).
					    				putExtra("KEY_TC_TITLE", "帮助").
					    				putExtra(INTENT_KEY_URL, "http://b2b.travelshop.example//duoqu/voucher/getmyvoucherinstruciton"));
							}
						});
						reloadCoupon();
						TCTrackAgent.onGoogleAgentScreen("优惠券列表展现数");
						break;
					case INTENT_KEY_DQWEB_TYPE_HISTORY:
						getTCActionBar().setTitle("最近浏览");
						getTCActionBar().setRightAction("编辑", -7, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Toggling only works while the page allows editing; the selected
								// state flips, and refreshEditBtn turns it into the edit mode and
								// the button label.
								if (webviewFragment.isWebEditAvaliable()) {
									v.setSelected(!v.isSelected());
									refreshEditBtn();
								}
							}
						});
						repostHistory();
						TCTrackAgent.onGoogleAgentScreen("最近浏览列表页面");
						break;
					case INTENT_KEY_DQWEB_TYPE_ABOUTUS:
						getTCActionBar().setTitle("关于我们");
						url = "http://b2b.travelshop.example/duoqu/v4.0/aboutus/";
						webviewFragment.loadUrl(url);
						break;
		    		}
	    		}
	    	}
	    });
	    webviewFragment.setDQWebEventListener(new DQWebviewFragment.DQWebEventListener() {
			
			@Override
			public void setTitle(String title) {
				getTCActionBar().setTitle(title);
				if ((getIntent().getIntExtra(INTENT_KEY_DQWEB_TYPE, 0) == INTENT_KEY_DQWEB_TYPE_ORDER)) {
					getTCActionBar().tc_action_bar_right_btn.setVisibility("我的订单".equals(title) ? View.VISIBLE : View.GONE);
				}
			}
			
			@Override
			public void onPageFinished(boolean success) {
				// Only order pages react, since only there a refresh is started by the spinning
				// button.
				if ((getIntent().getIntExtra(INTENT_KEY_DQWEB_TYPE, 0) == INTENT_KEY_DQWEB_TYPE_ORDER)) {
					getTCActionBar().tc_action_bar_right_btn.setAnimation(null);
					Toast.makeText(dqApplication, success ? "刷新成功" : "刷新失败", Toast.LENGTH_SHORT).show();
				}
			}
			
			@Override
			public void disableBack(boolean isBackEnabled) {
				// The parameter means back is enabled, so the stored flag is its negation; the
				// bar's back button is hidden as well.
				DQWebViewActivity.this.isDisableBack = !isBackEnabled;
				getTCActionBar().tc_action_bar_left_btn.setVisibility(isBackEnabled?View.VISIBLE:View.GONE);
			}
			
			@Override
			public void disableFav(boolean isFavShown) {
				if (isFavShown) {
					getTCActionBar().tc_action_bar_right_second_btn.setVisibility(View.VISIBLE);
					getTCActionBar().tc_action_bar_right_btn.setVisibility(View.VISIBLE);
				}else{
					getTCActionBar().tc_action_bar_right_second_btn.setVisibility(View.GONE);
					getTCActionBar().tc_action_bar_right_btn.setVisibility(View.GONE);
				}
			}
			
			@Override
			public void detailInfo(String id, String name) {
				detailId = id;
				detailName = name;
				//show fav btn
				getTCActionBar().setRightAction(
				        R.drawable.dq_titlebar_fav_bg, 
				        -7, 
				        new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// A logged-out user is sent to login first; onActivityResult calls doFav
						// after login if a UID exists then.
						if (DQUserInfo.getUID(dqApplication) != null) {
							doFav();
						}else{
							startActivityForResult(
			    					new Intent(dqApplication,DQLoginActivity.class),
			    					CALL_LOGIN_TO_FAV);
							overridePendingTransition(R.anim.tc_activity_downup_open_enter, R.anim.tc_activity_downup_open_exit);
						}
					}
				});
				//判断收藏
				DQData dqData = DQData.getInstance();
				getTCActionBar().tc_action_bar_right_btn.
					setSelected(dqData.getFavList().
					contains(dqData.new DQProduct(detailId, detailName, null)));
				
				getTCActionBar().setRightSecondAction(
						R.drawable.dq_title_bar_share,
						-7,new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							getTCShareDialog(new TCActivity.TCShareListener() {
								
								@Override
								public void onWeixinTimeline() {
									// The timeline share sends an empty description and false as
									// its last flag, while the friend share below sends a
									// formatted text and true. The tracking event fires even when
									// the support check fails.
									if (dqApplication.getTCWeiXin().
											isTimeLineSupport(dqApplication, true)) {
											dqApplication.getTCWeiXin().shareWebpage2WeiXin(
						        					detailName,
						        					"",
						        					TCUtil.bitmap2Bytes(BitmapFactory.
						        						decodeResource(getResources(), R.drawable.dq_icon)),
						        					url, 
						        					false);
										}
										TCTrackAgent.onGoogleAgentEvent(detailName, "分享", "朋友圈");
								}
								
								@Override
								public void onWeixin() {
									if (dqApplication.getTCWeiXin().
											isWeiXinInstalledOrSupport(getApplicationContext(), true)) {
										dqApplication.getTCWeiXin().shareWebpage2WeiXin(
					        					detailName,
					        					String.format("我在#%1$s#发现了[%2$s]", DQApplication.appName,detailName),
					        					TCUtil.bitmap2Bytes(BitmapFactory.
					        						decodeResource(getResources(), R.drawable.dq_icon)),
					        					url, 
					        					true);
									}
									TCTrackAgent.onGoogleAgentEvent(detailName, "分享", "微信好友");
								}
								
								@Override
								public void onTencentWeibo() {
								}
								
								@Override
								public void onSinaWeibo() {
									// If not yet authorised, the bind screen opens with the same
									// request code, and the share goes on only when it returns
									// RESULT_OK.
									if (dqApplication.getTCSinaWeibo().isAuthorised()) {
										doWeiboShare(CALL_BIND_SINA);
					        		}else{
					        			startActivityForResult(
					    	        			new Intent(dqApplication,DQBindActivity.class).
					    	        			putExtra("BIND_TYPE", "SINA"),
					    	        			CALL_BIND_SINA);
					        			overridePendingTransition(R.anim.tc_activity_downup_open_enter, R.anim.tc_activity_downup_open_exit);
					        		}
									TCTrackAgent.onGoogleAgentEvent(detailName, "分享", "微博");
								}
								
								@Override
								public void onSMS() {
								}
								
								@Override
								public void onQQ() {
									tcApplication.getTCQQ().share2Friend(
											DQWebViewActivity.this,
											String.format("我在#%1$s#发现了[%2$s]推荐给你", DQApplication.appName, detailName),
											String.format("我在#%1$s#发现了[%2$s]推荐给你", DQApplication.appName, detailName), 
											url, 
											dqApplication.getShareIcon(),
											new IUiListener() {
												
												@Override
												public void onError(UiError arg0) {
													Toast.makeText(tcApplication, arg0.errorMessage, Toast.LENGTH_SHORT).show();
												}
												@Override
												public void onComplete(Object arg0) {
												}
												@Override
												public void onCancel() {
												}
											});
									TCTrackAgent.onGoogleAgentEvent(detailName, "分享", "qq");
								}
								
								@Override
								public void onMail() {
								}
							}).show();
						}
				  });
			}

			@Override
			public void onNeedRepostFav(boolean isFromSelf) {
				// Re-syncs the favourite button with the shared list, e.g. after doFav's broadcast
				// or a change made elsewhere; it is skipped until detailInfo has supplied an id.
				if (detailId != null) {
					DQData dqData = DQData.getInstance();
					getTCActionBar().tc_action_bar_right_btn.setSelected(
							dqData.getFavList().contains(dqData.new DQProduct(detailId, detailName, null)));
				}
			}
			
			@Override
			public void onNeedRepostFilter() {
			}

			@Override
			public void onNeedRepostHistory(boolean isFromSelf) {
				// Only the history type reacts: a change from elsewhere re-posts the whole list,
				// while one from this page only refreshes the edit button state.
				if (getIntent().getIntExtra(INTENT_KEY_DQWEB_TYPE, 0) == INTENT_KEY_DQWEB_TYPE_HISTORY) {
					if (!isFromSelf) {
						repostHistory();
					}else{
						refreshEditBtn();
					}
				}
			}

			@Override
			public void showCouponHelp(boolean isShow) {
				// Same help action as the coupon type sets up in onCreate; false hides the right
				// button instead of removing its action.
				if(isShow){
					getTCActionBar().setRightAction(R.drawable.dq_action_bar_information, -7, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							startActivity(new Intent(dqApplication,DQWebViewActivity.class).
				    				putExtra("KEY_TC_TITLE", "帮助").
				    				putExtra(INTENT_KEY_URL, "http://b2b.travelshop.example//duoqu/voucher/getmyvoucherinstruciton"));
						}
					});
				}else{
					getTCActionBar().tc_action_bar_right_btn.setVisibility(View.GONE);
				}
				
			}

			@Override
			public void onSetWebEditAvaliable() {
				refreshEditBtn();
			}
		});
    	
    	if (getIntent().getBooleanExtra(INTENT_KEY_IS_FROM_PUSH, false)) {
    		TCTrackAgent.onGoogleAgentScreen("推送"+getIntent().getStringExtra("KEY_PUSH_TITLE"));
		}
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
        //页面再次显示时刷新优惠券
    	if (getIntent().getIntExtra(INTENT_KEY_DQWEB_TYPE, 0) == INTENT_KEY_DQWEB_TYPE_COUPON) {
            reloadCoupon();
        }
    }
    
    @Override
    protected void onInitActionBar() {
    	getTCActionBar().setLeftAction(R.drawable.dq_action_bar_back, -7, new View.OnClickListener() {
	        @Override
	        public void onClick(View arg0) {
	        	onBackPressed();
	        }
	    });
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Returning true consumes the key, so neither onBackPressed nor the default finish runs
    	// while the page has disabled back.
    	if (isDisableBack && keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}else{
    		return super.onKeyDown(keyCode, event);
		}
    }
    
    @Override
    public void onBackPressed() {
    	// The back button in the bar also routes here. On the order check page back does nothing;
    	// otherwise it steps back in web history first, and the activity closes only when there is
    	// no history and isNeedcheckEmpty returns false.
    	if (webviewFragment.isOrderCheckPage()) {
    		return;
		}
    	if (webviewFragment.canGoBack()) {
			webviewFragment.goBack();
		}else{
			if (!webviewFragment.isNeedcheckEmpty()) {
				super.onBackPressed();
			}
		}
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	// The bind result shares only on RESULT_OK; the login result ignores resultCode and checks
    	// for a UID instead.
    	if (requestCode == CALL_BIND_SINA) {
    		if (resultCode == RESULT_OK) {
    			doWeiboShare(requestCode);
			}
    	}else if (requestCode == CALL_LOGIN_TO_FAV) {
			if (DQUserInfo.getUID(dqApplication) != null) {
				doFav();
			}
		}
    }
    
    /**
     * Toggles the favourite by the button's current selected state: selected means remove, else
     * add. Then it flips the button and broadcasts NEED_REPOST_FAV so other listeners re-read the
     * list. It relies on detailInfo having set detailId and detailName.
     */
    private void doFav() {
    	DQData dqData = DQData.getInstance();
		if (getTCActionBar().tc_action_bar_right_btn.isSelected()) {
			dqData.removeInFavList(dqData.new DQProduct(detailId, detailName, null));
			Toast.makeText(tcApplication, 
					"取消收藏，本商品已从“想买”删除", Toast.LENGTH_SHORT).show();
		}else{
			dqData.addInFavList(dqData.new DQProduct(detailId, detailName, null));
			Toast.makeText(tcApplication, 
					"收藏成功，本商品已添加到“想买”", Toast.LENGTH_SHORT).show();
			TCTrackAgent.onGoogleAgentEvent(detailName, "收藏");
		}
		getTCActionBar().tc_action_bar_right_btn.
			setSelected(!getTCActionBar().tc_action_bar_right_btn.isSelected()); 
		sendBroadcast(new Intent(DQApplication.BROAD_CAST_FILTER).putExtra(
				DQApplication.BROAD_CAST_EVENT_KEY, 
				DQApplication.BROAD_CAST_EVENT_NEED_REPOST_FAV));
    }
    
    private void reloadOrder(){
    	// History is cleared so back from the freshly loaded list does not return to earlier
    	// pages.
    	webviewFragment.clearHistory();
    	
    	// A TreeMap orders keys alphabetically, so the query comes out as appid, noncestr, sign,
    	// wxid. The sign is computed while the map holds only the other three entries.
    	Map<String,Object> params = new TreeMap<String,Object>();
    	params.put("appid", "YOUR_APP_ID");
    	params.put("wxid", DQUserInfo.getUID(dqApplication));
    	params.put("noncestr", DQApplication.getNoncestr());
    	params.put("sign", DQApplication.getSign(params));
    	
    	//生成url
    	url = "http://b2b.travelshop.example/duoqu/orders/my?";
    	// Each pair is followed by '&', and the last one is cut off below. With one entry a=1 the
    	// loop gives "...?a=1&", trimmed to "...?a=1". Values are appended as they are.
    	for (Map.Entry<String, Object> information : params.entrySet()) {
    		url += information.getKey() + "=" + information.getValue();
			url += "&";
		}
    	url = url.substring(0, url.length() - 1);
    	webviewFragment.loadUrl(url);
    }
    
    private void reloadCoupon(){
    	webviewFragment.clearHistory();
    	url = "http://b2b.travelshop.example/duoqu/voucher/getMyVoucher?uid="+DQUserInfo.getUID(dqApplication);
    	webviewFragment.loadUrl(url);
    }
    
    private void repostHistory(){
    	webviewFragment.clearHistory();
    	// Posted rather than put in a query: ids carries the browse history as a JSON array built
    	// by DQData.
    	Map<String,Object> params = new HashMap<String,Object>();
    	params.put("appid", "YOUR_APP_ID");
		DQData dqData = DQData.getInstance();
		params.put("ids", dqData.productList2JSONArray(dqData.getHistory()));
		url = "http://b2b.travelshop.example/duoqu/v4.0/historylist";
		webviewFragment.postUrl(url, params);
		// After each post the edit button is reset against the page's current edit availability.
		refreshEditBtn();
    }
    
    /**
     * Syncs the right text button with the page. While editing is allowed it is shown enabled, and
     * its selected state picks edit mode on ("完成") or off ("编辑"). Otherwise it is dimmed and edit
     * mode is forced off, whatever its selected state.
     */
    private void refreshEditBtn(){
    	if (webviewFragment.isWebEditAvaliable()) {
    		getTCActionBar().tc_action_bar_right_text.setTextColor(getResources().getColor(R.color.dq_red));
			if (getTCActionBar().tc_action_bar_right_text.isSelected()) {
				webviewFragment.setWebEditMode(true);
				getTCActionBar().tc_action_bar_right_text.setText("完成");
			}else{
				webviewFragment.setWebEditMode(false);
				getTCActionBar().tc_action_bar_right_text.setText("编辑");
			}
		}else{
			getTCActionBar().tc_action_bar_right_text.setTextColor(getResources().getColor(R.color.dq_red_disable));
			webviewFragment.setWebEditMode(false);
			getTCActionBar().tc_action_bar_right_text.setText("编辑");
		}
    }
    
    private void doWeiboShare(final int callBindType){
    	// The sending notification shows before the type check, so any other value shows it with
    	// nothing sent.
    	dqApplication.showSendingNotification();
    	if (callBindType == CALL_BIND_SINA) {
    		// The text embeds the app name, product name and current url; the listener swaps the
    		// notification for success or failure.
    		dqApplication.getTCSinaWeibo().sendWeibo(
        			String.format("我在#%1$s#发现了[%2$s]推荐给你。查看详情%3$s 。(分享自@示例旅行 )", 
        				DQApplication.appName,detailName,url),
        			false, 
        			0, 
        			0, 
        			dqApplication.getSharePic(), 
        			new TCStatusListener() {
        				@Override
        				public void onTCStatus(boolean succeed, Object object) {
        					if (succeed) {
        						dqApplication.showSendSuccessNotification();
        					}else{
        						dqApplication.showSendFailedNotification(false);
        					}
        				}
        			});
    	}
    }
    
    /**
     * Builds the signed order-detail URL in the same way as reloadOrder: sorted keys appid,
     * noncestr, orderno, sign, joined with '&'. The sign is computed before its own entry is
     * added. orderNo comes from the data URI's last path segment and may be null if the URI has no
     * path.
     */
    private String getOrderDetailUrl(String orderNo){
    	Map<String,Object> params = new TreeMap<String,Object>();
    	params.put("appid", "YOUR_APP_ID");
    	params.put("orderno", orderNo);
    	params.put("noncestr", DQApplication.getNoncestr());
    	params.put("sign", DQApplication.getSign(params));
    	
    	//生成url
    	String url = MY_ORDER_DETAIL_URL + "?";
    	for (Map.Entry<String, Object> information : params.entrySet()) {
    		url += information.getKey() + "=" + information.getValue();
			url += "&";
		}
    	url = url.substring(0, url.length() - 1);
    	return url;
    }
}
