/*
 * Shows one image in two stacked ImageViews taken from an inflated layout, both fed the same
 * picture, with only one of them visible at a time. setTint records the chosen state in isTint and
 * shows the normal or the tinted copy to match. onTouchEvent shows the tinted copy while a finger
 * is down, then calls setTint(isTint) on release or cancel so the last chosen state comes back.
 */
package com.tc.tt.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class DQTintImageView extends FrameLayout {
	private ImageView tint_iv_normal ;
	private ImageView tint_iv_red_tint ;
	/**
	 * The last value given to setTint; it starts false, and onTouchEvent reads it to restore the
	 * view after a press.
	 */
	private Boolean isTint ;
	
	public DQTintImageView(Context context) {
		this(context, null);
	}
	
	public DQTintImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public DQTintImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		final LayoutInflater factory = LayoutInflater.from(context);
		final View tint_imageview_layout = factory.inflate(R.layout.layout_tint_imageview, null);
		tint_iv_normal = (ImageView) tint_imageview_layout.findViewById(R.id.tint_iv_normal);
		tint_iv_red_tint = (ImageView) tint_imageview_layout.findViewById(R.id.tint_iv_red_tint);
		addView(tint_imageview_layout);
		isTint = false;
	}

	/**
	 * Both copies get the same image, so switching visibility changes only which copy is drawn,
	 * never the content.
	 */
	public void setImageResource(int resId) {
		tint_iv_normal.setImageResource(resId);
		tint_iv_red_tint.setImageResource(resId);
	}
	
	public void setImageBitmap(Bitmap bm) {
		tint_iv_normal.setImageBitmap(bm);
		tint_iv_red_tint.setImageBitmap(bm);
	}
	
	public void setTint(boolean enable){
		isTint = enable;
		if (isTint) {
			// GONE rather than INVISIBLE, so the hidden copy takes no layout space.
			tint_iv_normal.setVisibility(View.GONE);
			tint_iv_red_tint.setVisibility(View.VISIBLE);
		}else {
			tint_iv_normal.setVisibility(View.VISIBLE);
			tint_iv_red_tint.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(event.getAction() == MotionEvent.ACTION_DOWN){
			tint_iv_normal.setVisibility(View.GONE);
			tint_iv_red_tint.setVisibility(View.VISIBLE);
		}else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
			// On release or cancel, restore whatever the last setTint chose instead of always
			// showing the normal view.
			setTint(isTint);
		}
		// Later events of a gesture, including the UP that restores the state, reach this view
		// only if this returns true on ACTION_DOWN, as View does when the view is clickable.
		return super.onTouchEvent(event);
	}
	
}
