/*
 * Shows the guides of one area in a local HTML page inside a WebView, with a popularity tab, a
 * price tab, a nearby tab and a category filter. onCreate collects the area's guides and their
 * distinct categories. Each tab click rebuilds dataGuides from areaGuides through the current
 * filter, sorts it and reloads the page. When the page finishes loading, the list is pushed into
 * it through a javascript render call. On the popularity tab the area recommendations are also
 * pushed; they are fetched from the network once and then cached in a field.
 */
package com.tc.tt.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.tc.TCTrackAgent;
import com.tc.TCUtil;
import com.tc.net.TCNetUtil;
import com.tc.tt.TTActivity;
import com.tc.tt.TTData;
import com.tc.tt.TTData.TTGuide;
import com.tc.tt.TTWebViewClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TTGuideAreaActivity extends TTActivity implements View.OnClickListener
{
    //@formatter:off
    public static final  String INTENT_AREA_ID    = "TTGUIDEGRID_INTENT_AREA_ID";
    public static final  String INTENT_AREA_NAME  = "TTGUIDEGRID_INTENT_AREA_NAME";
    /**
     * The area id is appended directly to this path to form the recommendations request.
     */
    private static final String AREA_RECOMMAND_URL= "https://service.areaguide.example/tongtiansvcs/areaRecommendation/areaId/";
    private static final String AREA_HTML_PATH    = "recmd/area/index.html"; 
    /**
     * Index 0 prefixes the recommendations and index 1 prefixes the guide list. Each is wrapped in
     * braces to make one object, such as {"scenics":[...]}.
     */
    private static final String[] DATA_NAMES = new String[]{"\"recommendations\":","\"scenics\":"};
    //@formatter:on
    
    private TextView        tt_guide_area_btn0,tt_guide_area_btn3_text;
    private LinearLayout    tt_guide_area_btn1,tt_guide_area_btn3;
    private ImageView       tt_guide_area_btn1_img,tt_guide_area_divider0,tt_guide_area_divider1,tt_guide_area_divider2;
    private TextView        tt_guide_area_btn1_text,tt_guide_area_btn2;
    private WebView         tt_guide_area_webview;
    private LinearLayout    tt_area_type_filter_view;
    
    /**
     * Every guide of this area, filled once in onCreate and used as the source each time the list
     * is rebuilt.
     */
    private ArrayList<TTGuide> areaGuides;
    /**
     * The filtered and sorted list the page renders. It is rebuilt in place by getData2Sort before
     * every sort.
     */
    private ArrayList<TTGuide> dataGuides;
    /**
     * Entry 0 is the "all" label, followed by each distinct category in first-seen order.
     * filterIndex indexes this list, and the filter items carry the same indices as tags.
     */
    private ArrayList<String>  guideTypes;
    /**
     * 0 is popularity, 1 is price and 2 is nearby. refreshTab, onPageFinished and the location
     * listener all branch on it.
     */
    private int     currentIndex;
    private Animation filterShowAnimation,filterDismissAnimation;
    /**
     * priceUpOrDown true means ascending price. recommendationsLoaded stops the recommendations
     * from being rendered twice before the next popularity-tab click.
     */
    private boolean      priceUpOrDown,recommendationsLoaded;
    private int areaId,filterIndex;
    private View.OnClickListener filterOnClickListener;
    private LocationClient locationClient;
    private BDLocationListener locationListener;
    /**
     * Raw JSON text of the server's "recommendations" value. It is kept across page reloads so the
     * network is hit only while it is empty.
     */
    private String recommendations;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tt_activity_guide_area);

        areaId = getIntent().getIntExtra(INTENT_AREA_ID, 0);
        // With no area id the method returns before any view is wired up or any page is loaded.
        if (areaId == 0)
        {
            return;
        }

        areaGuides = new ArrayList<TTGuide>();
        dataGuides = new ArrayList<TTGuide>();

        guideTypes = new ArrayList<String>();
        guideTypes.add(getString(R.string.tt_guide_area_type_all));

        // The contains check keeps categories distinct. Guides in categories A, B and A give
        // ["all", A, B].
        for (TTGuide ttg : TTData.getInstance().getAllGuides())
        {
            if (ttg.areaid == areaId)
            {
                areaGuides.add(ttg);
                if (!guideTypes.contains(ttg.category))
                {
                    guideTypes.add(ttg.category);
                }
            }
        }

        filterIndex = 0;
        
        ((TextView) findViewById(R.id.tt_guide_area_count)).setText(getString(R.string.tt_guide_area_format, areaGuides.size()));
        tt_guide_area_btn0       = (TextView) findViewById(R.id.tt_guide_area_btn0);
        tt_guide_area_btn0.setOnClickListener(this);
        tt_guide_area_btn1       = (LinearLayout) findViewById(R.id.tt_guide_area_btn1);
        tt_guide_area_btn1.setOnClickListener(this);
        tt_guide_area_btn1_text  = (TextView) findViewById(R.id.tt_guide_area_btn1_text);
        tt_guide_area_btn1_img   = (ImageView) findViewById(R.id.tt_guide_area_btn1_img);
        tt_guide_area_btn2       = (TextView) findViewById(R.id.tt_guide_area_btn2);
        tt_guide_area_btn2.setOnClickListener(this);
        tt_guide_area_btn3       = (LinearLayout) findViewById(R.id.tt_guide_area_btn3);
        tt_guide_area_btn3.setOnClickListener(this);
        tt_guide_area_btn3_text  = (TextView) findViewById(R.id.tt_guide_area_btn3_text);
        tt_guide_area_divider0   = (ImageView) findViewById(R.id.tt_guide_area_divider0);
        tt_guide_area_divider1   = (ImageView) findViewById(R.id.tt_guide_area_divider1);
        tt_guide_area_divider2   = (ImageView) findViewById(R.id.tt_guide_area_divider2);
        tt_area_type_filter_view = (LinearLayout)findViewById(R.id.tt_area_type_filter_view);
        
        currentIndex = 0;
        priceUpOrDown = true;

        tt_guide_area_webview = (WebView) findViewById(R.id.tt_guide_area_webview);
        tt_guide_area_webview.getSettings().setJavaScriptEnabled(true);
       
        // Every reload triggered by a tab click ends here, so this is where the sorted list
        // reaches the page.
        tt_guide_area_webview.setWebViewClient(new TTWebViewClient(this)
        {
            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);
                // The current dataGuides list is rendered on every page finish, whatever the tab.
                runJavaScriptRender("{" + DATA_NAMES[1] + guides2JSONString(dataGuides) + "}");               
                if (currentIndex == 0)
                {
                    // The fetch runs only while nothing is cached. optString returns "" when the
                    // key is absent, so an empty answer leaves the cache empty and the next finish
                    // on this tab tries again.
                    if (TextUtils.isEmpty(recommendations))
                    {
                        new AsyncTask<Void, Void, Void>()
                        {
                            @Override
                            protected Void doInBackground(Void... params)
                            {
                                // Runs on a background thread. A null or empty response leaves
                                // recommendations unset.
                                String json = TCNetUtil.httpGet2String(AREA_RECOMMAND_URL + areaId, null);
                                if (!TextUtils.isEmpty(json))
                                {
                                    try
                                    {
                                        JSONObject jsonObject = new JSONObject(json);
                                        // If the value is an array or an object, optString gives
                                        // its JSON text, which renderRecommad splices in
                                        // unchanged.
                                        recommendations = jsonObject.optString("recommendations");
                                    }
                                    catch (JSONException e)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                                return null;
                            }
                            
                            @Override
                            protected void onPostExecute(Void result)
                            {
                                // onPostExecute runs on the UI thread, so the WebView may be
                                // called here. renderRecommad checks the tab again in case the
                                // user switched tabs while the request was running.
                                renderRecommad();
                            }
                        }.execute();
                    }
                    else
                    {
                        renderRecommad();
                    }
                }
            }

            @Override
            protected void onEventCategory(int index)
            {
                // Reports the category index that TTWebViewClient.handleEvent removed from a
                // tapped link.
                TCTrackAgent.onEvent("ProvinceCategory", "position", String.valueOf(index));
            }             
        });

        // Loading the page eventually fires onPageFinished above, which renders whatever
        // dataGuides holds at that time.
        tt_guide_area_webview.loadUrl(TCUtil.getAssetSdcardHtmlPath(getAssets(), TTData.TT_ROOT, AREA_HTML_PATH));

        recommendations = null;
        // Simulating a tap on the popularity tab selects it, fills dataGuides sorted by favourites
        // and reloads the page.
        onClick(tt_guide_area_btn0);
    }
    
    @Override
    protected void onDestroy()
    {
        cancelLocate();
        super.onDestroy();
    }
    
    private void refreshTab()
    {
        // filterDismissAnimation is created in showFilter, and the filter view is made visible
        // only there, so it is set whenever this branch runs.
        if (tt_area_type_filter_view.getVisibility() == View.VISIBLE)
        {
            tt_area_type_filter_view.setVisibility(View.GONE);
            tt_area_type_filter_view.startAnimation(filterDismissAnimation);
        }
        
        // Highlights the tab for currentIndex and resets the others. The price icon shows a
        // direction only on the price tab. The type button shows the chosen category, or the
        // generic label when filterIndex is 0.
        switch (currentIndex)
        {
            case 0:
                tt_guide_area_btn0.setSelected(true);
                tt_guide_area_btn0.getPaint().setFakeBoldText(true);
                tt_guide_area_btn1.setSelected(false);
                tt_guide_area_btn1_text.getPaint().setFakeBoldText(false);
                tt_guide_area_btn1_img.setImageResource(R.drawable.tt_area_price);
                tt_guide_area_btn2.setSelected(false);
                tt_guide_area_btn2.getPaint().setFakeBoldText(false);
                tt_guide_area_btn3.setSelected(false);
                tt_guide_area_btn3_text.getPaint().setFakeBoldText(false);
                tt_guide_area_btn3_text.setText(filterIndex == 0 ? getString(R.string.tt_guide_area_type) : guideTypes.get(filterIndex));
                tt_guide_area_divider0.setBackgroundResource(R.drawable.tt_area_btn_divider_g_w);
                tt_guide_area_divider1.setBackgroundResource(R.drawable.tt_area_btn_divider_w_g);
                tt_guide_area_divider2.setBackgroundResource(R.drawable.tt_area_btn_divider_w_g);
                break;
            case 1:
                tt_guide_area_btn0.setSelected(false);
                tt_guide_area_btn0.getPaint().setFakeBoldText(false);
                tt_guide_area_btn1.setSelected(true);
                tt_guide_area_btn1_text.getPaint().setFakeBoldText(true);
                tt_guide_area_btn1_img.setImageResource(priceUpOrDown?R.drawable.tt_area_price_up:R.drawable.tt_area_price_down);
                tt_guide_area_btn2.setSelected(false);
                tt_guide_area_btn2.getPaint().setFakeBoldText(false);
                tt_guide_area_btn3.setSelected(false);
                tt_guide_area_btn3_text.getPaint().setFakeBoldText(false);
                tt_guide_area_btn3_text.setText(filterIndex == 0 ? getString(R.string.tt_guide_area_type) : guideTypes.get(filterIndex));
                tt_guide_area_divider0.setBackgroundResource(R.drawable.tt_area_btn_divider_w_g);
                tt_guide_area_divider1.setBackgroundResource(R.drawable.tt_area_btn_divider_g_w);
                tt_guide_area_divider2.setBackgroundResource(R.drawable.tt_area_btn_divider_w_g);
                break;
            case 2:
                tt_guide_area_btn0.setSelected(false);
                tt_guide_area_btn0.getPaint().setFakeBoldText(false);
                tt_guide_area_btn1.setSelected(false);
                tt_guide_area_btn1_text.getPaint().setFakeBoldText(false);
                tt_guide_area_btn1_img.setImageResource(R.drawable.tt_area_price);
                tt_guide_area_btn2.setSelected(true);
                tt_guide_area_btn2.getPaint().setFakeBoldText(true);
                tt_guide_area_btn3.setSelected(false);
                tt_guide_area_btn3_text.getPaint().setFakeBoldText(false);
                tt_guide_area_btn3_text.setText(filterIndex == 0 ? getString(R.string.tt_guide_area_type) : guideTypes.get(filterIndex));
                tt_guide_area_divider0.setBackgroundResource(R.drawable.tt_area_btn_divider_w_g);
                tt_guide_area_divider1.setBackgroundResource(R.drawable.tt_area_btn_divider_w_g);
                tt_guide_area_divider2.setBackgroundResource(R.drawable.tt_area_btn_divider_g_w);
                break;
        }
    }
    
    private void showFilter()
    {
        // The items and animations are built on the first call only; later calls just show the
        // existing view.
        if (filterOnClickListener == null)
        {
            filterOnClickListener = new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The tag is the item's index into guideTypes, set when the item was built
                    // below.
                    filterIndex = (Integer)v.getTag();
                    TCTrackAgent.onEvent("ProvinceTypeTab", "TypeName", guideTypes.get(filterIndex));
                    // Children include the divider images, which are deselected as well.
                    for(int i = 0;i < tt_area_type_filter_view.getChildCount();i++){   
                        tt_area_type_filter_view.getChildAt(i).setSelected(false);   
                    }
                    v.setSelected(true);
                    
                    tt_area_type_filter_view.setVisibility(View.GONE);
                    tt_area_type_filter_view.startAnimation(filterDismissAnimation);
                    // re-apply the current tab with the new filter
                    switch (currentIndex)
                    {
                        // Replaying the tab click rebuilds and re-sorts the list under the new
                        // filter. For tab 0 it also lets the recommendations render again.
                        case 0:
                            TTGuideAreaActivity.this.onClick(tt_guide_area_btn0);
                            break;
                        case 1:
                            // onClick flips the direction on the price tab, so it is flipped
                            // first to keep it
                            priceUpOrDown = !priceUpOrDown;
                            TTGuideAreaActivity.this.onClick(tt_guide_area_btn1);
                            break;
                        case 2:
                            TTGuideAreaActivity.this.onClick(tt_guide_area_btn2);
                            break;
                    }
                }
            };
            
            // Dividers go between items only. Three types give three items and two dividers, so
            // five children in all.
            for (int i = 0; i < guideTypes.size(); i++)
            {
                TextView tv = (TextView) getLayoutInflater().inflate(R.layout.tt_area_type_filter_item, null);
                tv.setText(guideTypes.get(i));
                if (i == 0)
                {
                    tv.setSelected(true);
                }
                tv.setTag(i);
                tv.setOnClickListener(filterOnClickListener);
                tt_area_type_filter_view.addView(tv);
                if (i != guideTypes.size() - 1)
                {
                    ImageView divider = new ImageView(tt_area_type_filter_view.getContext());
                    divider.setBackgroundResource(R.drawable.tt_area_type_filter_divier);
                    tt_area_type_filter_view.addView(divider);
                }
            }
            
            filterShowAnimation = AnimationUtils.loadAnimation(this, R.anim.tt_area_filter_appear);
            filterDismissAnimation = AnimationUtils.loadAnimation(this, R.anim.tt_area_filter_disappear); 
        }

        
        tt_area_type_filter_view.setVisibility(View.VISIBLE);
        tt_area_type_filter_view.startAnimation(filterShowAnimation);
    }
    
    private void cancelLocate()
    {
        // Does nothing when no location client has been created.
        if (locationClient != null)
        {
            if (locationListener != null)
            {
                locationClient.unRegisterLocationListener(locationListener);
            }
            
            locationClient.stop();
        }
    }
    
    private void doLocate()
    {
        // One client is created and reused, so later calls only set options and start it again.
        if (locationClient == null)
        {
            locationClient = new LocationClient(this);
        }
        
        LocationClientOption option = new LocationClientOption();

        option.setOpenGps(true); // 打开gps
        option.setCoorType("bd09ll"); // 设置坐标类型
        // Requests a location fix every 5000 ms, using GPS and "bd09ll" coordinates.
        option.setScanSpan(5000);
        
        locationClient.setLocOption(option);
        
        locationClient.start();
        
        if (locationListener == null)
        {
            locationListener = new BDLocationListener()
            {

                @Override
                public void onReceivePoi(BDLocation arg0)
                {
                    
                }
                
                @Override
                public void onReceiveLocation(BDLocation location)
                {
                    // Fixes are ignored unless the nearby tab is current and a location has
                    // arrived.
                    if (currentIndex == 2)
                    {
                        if (location != null)
                        {
                            // The list is rebuilt through the current filter, given a distance
                            // from the fix to each guide, then sorted nearest first.
                            getData2Sort();
                            for (TTGuide ttg : dataGuides)
                            {
                                ttg.distance = TCUtil.getDistance(location.getLatitude(), location.getLongitude(), ttg.la, ttg.lo);
                            }
                            Collections.sort(dataGuides,new Comparator<TTGuide>()
                            {
                                @Override
                                public int compare(TTGuide lhs, TTGuide rhs)
                                {
                                    return lhs.distance<rhs.distance? -1 : lhs.distance>rhs.distance? 1 : 0;
                                }
                            });
                            tt_guide_area_webview.reload();
                            // Locating stops after the first usable fix, so the list is sorted
                            // once rather than on every scan.
                            cancelLocate();
                        }
                    }
                }
            };    
        }
        
        locationClient.registerLocationListener(locationListener);
        locationClient.requestLocation();
    }
    
    private void runJavaScriptRender(String json)
    {
        // JSONObject.quote turns the JSON into a quoted, escaped JS string literal. {"scenics":[]}
        // becomes javascript:render("{\"scenics\":[]}"), so render receives text, not an object.
        json = "javascript:render(" + JSONObject.quote(json) + ")";
        tt_guide_area_webview.loadUrl(json);
    }
    
    private void renderRecommad()
    {
        // Renders only on the popularity tab, only when some text is cached, and only once until
        // the next popularity-tab click resets the flag.
        if (currentIndex == 0 && !TextUtils.isEmpty(recommendations) && !recommendationsLoaded)
        {
            runJavaScriptRender("{" + DATA_NAMES[0] + recommendations + "}");      
            recommendationsLoaded = true;
        }
    }
    
    /**
     * Builds the array the page's render receives, one object per guide, in list order. A
     * JSONException from put drops only that guide.
     */
    private String guides2JSONString(ArrayList<TTGuide> guides)
    {
        JSONArray jsonArray = new JSONArray();
        for (TTGuide ttg : guides)
        {
            JSONObject object = new JSONObject();
            try
            {
                // The page uses this link as the tap target, and TTWebViewClient turns it into the
                // guide detail activity.
                object.put("action", "app://guide/" + ttg.id);
                // The thumbnail comes from the guide's first album entry.
                object.put("image", ttg.getGuideAlbums().get(0).thumburl);
                object.put("name", ttg.name);
                object.put("category", ttg.category);
                object.put("rate", ttg.price);
                object.put("favorite", ttg.favcount);
                object.put("checkin", ttg.checkincount);
                jsonArray.put(object);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        
        return jsonArray.toString();
    }
    
    @Override
    protected void onInitActionBar()
    {
        ((TextView) findViewById(R.id.tt_guide_area_title)).setText(getIntent().getStringExtra(INTENT_AREA_NAME));
        // The search action passes this area's id on to the search screen.
        setLeftJustBack();
        setRightAction(R.drawable.tc_action_bar_search, TC_NO_RES_ID, new View.OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(TTGuideAreaActivity.this, TTMenuSearchActivity.class);
                intent.putExtra(TTGuideAreaActivity.INTENT_AREA_ID, areaId);
                startActivity(intent);
            }
        }, TC_NO_RES_ID, TC_NO_RES_ID, null);
    }
    
    /**
     * Rebuilds dataGuides in the order of areaGuides. Index 0 copies every guide; any other index
     * keeps only guides whose category equals that type's text. Callers sort afterwards.
     */
    private void getData2Sort()
    {
        if (filterIndex == 0)
        {
            dataGuides.clear();
            dataGuides.addAll(areaGuides);
        }
        else
        {
            String type = guideTypes.get(filterIndex);
            dataGuides.clear(); 
            for (TTGuide ttg:areaGuides)
            {
                if (ttg.category.equals(type))
                {
                    dataGuides.add(ttg);
                }
            }
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.tt_guide_area_btn3:
                // The type button does not change currentIndex. A second tap hides the filter
                // through refreshTab, which also restores the current tab's highlight.
                if (tt_area_type_filter_view.getVisibility() == View.VISIBLE)
                {
                    refreshTab();
                }
                else
                {
                    // While the filter is open only the type button is highlighted, with the
                    // generic label, even if a category is already chosen.
                    tt_guide_area_btn0.setSelected(false);
                    tt_guide_area_btn0.getPaint().setFakeBoldText(false);
                    tt_guide_area_btn1.setSelected(false);
                    tt_guide_area_btn1_text.getPaint().setFakeBoldText(false);
                    tt_guide_area_btn1_img.setImageResource(R.drawable.tt_area_price);
                    tt_guide_area_btn2.setSelected(false);
                    tt_guide_area_btn2.getPaint().setFakeBoldText(false);
                    tt_guide_area_btn3.setSelected(true);
                    tt_guide_area_btn3_text.getPaint().setFakeBoldText(true);
                    tt_guide_area_btn3_text.setText(R.string.tt_guide_area_type);
                    tt_guide_area_divider0.setBackgroundResource(R.drawable.tt_area_btn_divider_w_g);
                    tt_guide_area_divider1.setBackgroundResource(R.drawable.tt_area_btn_divider_w_g);
                    tt_guide_area_divider2.setBackgroundResource(R.drawable.tt_area_btn_divider_w_g);
                    showFilter();
                }
                break;
            case R.id.tt_guide_area_btn0:
                // Clearing the flag lets the recommendations render again when the reload below
                // finishes.
                recommendationsLoaded = false;
                cancelLocate();
                currentIndex = 0;
                refreshTab();
                getData2Sort();
                // Sorted by favourites, most first. Counts 5, 9 and 2 come out as 9, 5, 2.
                Collections.sort(dataGuides,new Comparator<TTGuide>()
                {
                    @Override
                    public int compare(TTGuide lhs, TTGuide rhs)
                    {
                        return lhs.favcount<rhs.favcount? 1 : lhs.favcount>rhs.favcount? -1 : 0;
                    }
                });
                tt_guide_area_webview.reload();
                TCTrackAgent.onEvent("ProvinceHotTab");
                break;
            case R.id.tt_guide_area_btn1:
                cancelLocate();
                // Tapping the price tab again reverses the direction, while coming from another
                // tab always starts ascending. Prices 30, 10 and 20 sort as 10, 20, 30, then as
                // 30, 20, 10 on the next tap.
                if (currentIndex == 1)
                {
                    priceUpOrDown = !priceUpOrDown;
                }
                else
                {
                    priceUpOrDown = true;    
                }
                currentIndex = 1;
                refreshTab();
                getData2Sort();
                Collections.sort(dataGuides,new Comparator<TTGuide>()
                {
                    @Override
                    public int compare(TTGuide lhs, TTGuide rhs)
                    {
                        return priceUpOrDown? lhs.price<rhs.price? -1 : lhs.price>rhs.price? 1 : 0 : lhs.price<rhs.price? 1 : lhs.price>rhs.price? -1 : 0;
                    }
                });
                tt_guide_area_webview.reload();
                TCTrackAgent.onEvent("ProvincePriceTab", "PriceSortType", priceUpOrDown?"Ascending":"Decending");
                break;
            case R.id.tt_guide_area_btn2:
                // currentIndex is left as it was, so refreshTab re-highlights the previous tab and
                // the list does not change; the nearby guides open in a separate activity with
                // this area's id.
                refreshTab();
                startActivity(new Intent(this,TTNearbyActivity.class).putExtra("KEY_AREA_ID", areaId));
                TCTrackAgent.onEvent("ProvinceAroundTab");
                break;
        }
    }
}
