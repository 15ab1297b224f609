/*
 * A ScrollView with two optional additions. With enableTCScroll, set from XML or by
 * setTCScrollEnable, it intercepts child touches only when the base ScrollView would and a gesture
 * detector sees a mostly vertical scroll of more than 20 px, which leaves horizontal drags to
 * children. With a TCScrollListener, lifting the finger after a move reports reaching the bottom
 * and starts polling scrollY every 500 ms until it stops changing, then calls onScrollStop.
 */
package com.tc.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import com.tc.R;

public class TCScrollView extends ScrollView{
	private GestureDetector gestureDetector;
	private Handler scrollHandler;
	private TCScrollListener tcScrollListener;
	private boolean enableTCScroll;
	
	public TCScrollView(Context context) {
		this (context, null);
	}
	
	public TCScrollView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public TCScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.TCScrollView, defStyle, 0 );
		if (array != null) {
			enableTCScroll = array.getBoolean(R.styleable.TCScrollView_enableTCScroll, false);
			if (enableTCScroll)  {
				// The detector is created at construction when the XML attribute is true.
				setTCScrollEnable ();
			}
			array.recycle();
		} else {
			enableTCScroll = false;
		}
		
		init ();
	}
	
	private void init () {
		// preY persists across polls and runs, and each poll compares the current scroll offset
		// with the one seen before.
		scrollHandler = new Handler() {
			private int preY = 0;
			private int nowY;

			@Override
			public void handleMessage(Message msg) {
				nowY = getScrollY();
				
				// For example, preY 0 and nowY 300 differ, so another poll follows in 500 ms; if
				// nowY is still 300 then, the scroll has settled and onScrollStop fires.
				if (preY == nowY) {
					if (tcScrollListener != null)
						tcScrollListener.onScrollStop();
					removeMessages(0);
				} else {
					sendEmptyMessageDelayed(0, 500);
				}
				preY = nowY;
			}
		};
	}
	
	public void setTCScrollEnable () {
		enableTCScroll = true;
		gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2,	float distanceX, float distanceY) {
				// For example, distanceY 25 and distanceX 10 qualify; 15 and 5 fail the 20 px
				// threshold; 30 and 40 fail because the motion is mostly horizontal.
				return (Math.abs(distanceY) >= Math.abs(distanceX)) && (Math.abs(distanceY) > 20);
			}
	    });
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (enableTCScroll) {
			// Every event is fed to the detector so that it follows the whole gesture; its result
			// is not used here.
			gestureDetector.onTouchEvent(ev);
		}
		return super.onTouchEvent(ev);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Both the base ScrollView and the detector must agree before touches are taken from
		// children; when the feature is off, the base decision stands.
		return super.onInterceptTouchEvent(ev) && (!enableTCScroll || gestureDetector.onTouchEvent(ev));
	}

	public void setonTCScrollListener(TCScrollListener tcScrollListener) {
		this.tcScrollListener = tcScrollListener;
		// This replaces any earlier OnTouchListener on the view.
		setOnTouchListener(new OnTouchListener() {
			private boolean moved = false;
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					moved = true;
				}
				if (moved && event.getAction() == MotionEvent.ACTION_UP) {
					moved = false;
					// The bottom test needs the single child ScrollView allows; for example,
					// scrollY 1200 plus height 800 meets a child height of 2000.
					if (getScrollY() + getHeight() >= getChildAt(0).getMeasuredHeight()) {
						TCScrollView.this.tcScrollListener.onScroll2Bottom();
					}
					scrollHandler.sendEmptyMessage(0);
				}
				// Returning false lets the ScrollView still handle every event.
				return false;
			}
		});
	}
	
	public interface TCScrollListener {
		public void onScroll2Bottom();
		public void onScrollStop();
	}




}
