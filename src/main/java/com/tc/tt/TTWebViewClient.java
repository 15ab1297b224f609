package com.tc.tt;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tc.TCTrackAgent;
import com.tc.tt.activity.TTGuideBookActivity;
import com.tc.tt.activity.TTGuideDetailActivity;

public class TTWebViewClient extends WebViewClient
{
    private Context context;
    
    public TTWebViewClient(Context context)
    {
        this.context = context;
    }
    
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url)
	{
	    boolean localUrl = true;
	    url = handleEvent(url);
	    if (url.startsWith("app://guide/"))
	    {
	        String[] _ids = url.substring("app://guide/".length()).split("/");
	        if (_ids.length == 1)
	        {
	            final int SG = Integer.parseInt(_ids[0]);
	            context.startActivity(new Intent(context, TTGuideDetailActivity.class).putExtra("TTGuideDetailActivity_Intent_Guide_ID", SG));
	            TCTrackAgent.onEvent("ProvinceSitesList", "SiteName", TTData.getInstance().getGuideById(SG).name);
	        }
	        else if (_ids.length == 3)
	        {
	            final int SG = Integer.parseInt(_ids[0]);
	            if ("poi".equals(_ids[1]))
	            {
	                final int POI = Integer.parseInt(_ids[2]);
	            }
	            else if ("guidebook".equals(_ids[1]))
	            {
	                final int GUIDEBOOK = Integer.parseInt(_ids[2]);
	                context.startActivity(new Intent(context, TTGuideBookActivity.class).putExtra("SG_ID", SG).putExtra("GUIDEBOOK_ID", GUIDEBOOK));
	            }
	        }
	    }
	    else if (url.startsWith("app://tongtian/guidebooks/"))
	    {
	        String _id = url.substring("app://tongtian/guidebooks/".length());
	        final int GUIDEBOOK = Integer.parseInt(_id);
	        context.startActivity(new Intent(context, TTGuideBookActivity.class).putExtra("GUIDEBOOK_ID", GUIDEBOOK));
	    }
	    else
	    {
	        // The base WebViewClient returns false, so the WebView loads ordinary links itself.
	        localUrl = super.shouldOverrideUrlLoading(view, url);
	    }
	    return localUrl;
	}
	
	/**
	 * Only the first matching marker is handled, checked in the order slides, category,
	 * advlocation. "x/category/4" calls onEventCategory(4) and returns "x". If nothing follows the
	 * marker, split drops the trailing empty part and parts[1] throws; if the text after it is not
	 * a plain integer, parseInt throws. In both cases the hook is not called and the URL comes
	 * back unchanged, because the assignment comes after the parse.
	 */
	protected String handleEvent(String url)
	{
	    try
	    {
	        if (url.contains("/slides/"))
	        {
	            String[] parts = url.split("/slides/");
	            onEventSlides(Integer.parseInt(parts[1]));
	            url = parts[0];
	        }
	        else if (url.contains("/category/"))
	        {
	            String[] parts = url.split("/category/");
	            onEventCategory(Integer.parseInt(parts[1]));
	            url = parts[0];
	        }
	        else if (url.contains("/advlocation/"))
	        {
	            String[] parts = url.split("/advlocation/");
	            onEventAdvlocation(Integer.parseInt(parts[1]));
	            url = parts[0];
	        }
	    }
	    catch (NumberFormatException | ArrayIndexOutOfBoundsException e)
	    {
	        // No index follows the segment: an ordinary link, left as it is.
	    }
	    return url;
	}

    /**
     * 统计 滚动广告的位置（index 准确）
     */
    protected void onEventSlides(int index){};
    
    /**
     * 统计 目录按钮的位置（index 准确）
     */
    protected void onEventCategory(int index){};
    
    /**
     * 统计 广告位的位置（index 准确）
     */
    protected void onEventAdvlocation(int index){};
}
