/*
 * Selectable grid cell for a filter table: a centered text label fills a RelativeLayout, with four
 * thin border views laid along its edges. The setShow*Divider setters only record which borders
 * should appear, then reapply the current selection. setSelected is the single place that decides
 * what is shown: selected hides every border and switches to white text on red, while unselected
 * shows the chosen borders with grey text on white. onSizeChanged stretches the side borders to
 * the cell's height.
 */
package com.tc.tt.activity;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tc.TCUtil;

public class DQFilterTableCellView extends RelativeLayout {

	/**
	 * Colors are read from resources in field initialisers, which run before the constructor body
	 * uses them.
	 */
	private int tvNormalColor = getResources().getColor(R.color.dq_grey_drak);
	private int tvSelectedColor = Color.WHITE;
	private int tvNormalBg = Color.WHITE;
	private int tvSelectedBg = getResources().getColor(R.color.dq_red);

	private TextView tv;
	private View leftBorder;
	private boolean showLeftDivider;
	private View topBorder;
	private boolean showTopDivider;
	private View rightBorder;
	private boolean showRightDivider;
	private View bottomBorder;
	private boolean showBottomDivider;

	public DQFilterTableCellView(Context context) {
		this(context, null);
	}

	public DQFilterTableCellView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DQFilterTableCellView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		tv = new TextView(context);
		tv.setTextSize(17);
		tv.setTextColor(tvNormalColor);
		tv.setBackgroundColor(tvNormalBg);
		tv.setGravity(Gravity.CENTER);
		// 10dp padding on every side sizes the cell around its text.
		int padding = TCUtil.dp2px(context, 10);
		tv.setPadding(padding, padding, padding, padding);
		addView(tv, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		int borderWidth = TCUtil.dp2px(context, 0.5);
		int borderColor = getResources().getColor(R.color.dq_brown_light);
		leftBorder = new View(context);
		leftBorder.setBackgroundColor(borderColor);
		// Side borders start with WRAP_CONTENT height; onSizeChanged replaces it with the cell
		// height once the size is known.
		LayoutParams leftLayoutParams = new LayoutParams(borderWidth, LayoutParams.WRAP_CONTENT);
		leftLayoutParams.addRule(ALIGN_PARENT_LEFT, TRUE);
		addView(leftBorder, leftLayoutParams);
		// All four dividers start enabled.
		showLeftDivider = true;
		topBorder = new View(context);
		topBorder.setBackgroundColor(borderColor);
		LayoutParams topLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, borderWidth);
		topLayoutParams.addRule(ALIGN_PARENT_TOP, TRUE);
		addView(topBorder, topLayoutParams);
		showTopDivider = true;
		rightBorder = new View(context);
		rightBorder.setBackgroundColor(borderColor);
		LayoutParams rightLayoutParams = new LayoutParams(borderWidth, LayoutParams.WRAP_CONTENT);
		rightLayoutParams.addRule(ALIGN_PARENT_RIGHT, TRUE);
		addView(rightBorder, rightLayoutParams);
		showRightDivider = true;
		bottomBorder = new View(context);
		bottomBorder.setBackgroundColor(borderColor);
		LayoutParams bottomLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, borderWidth);
		bottomLayoutParams.addRule(ALIGN_PARENT_BOTTOM, TRUE);
		addView(bottomBorder, bottomLayoutParams);
		showBottomDivider = true;
	}

	public void setShowLeftDivider(boolean showLeftDivider) {
		this.showLeftDivider = showLeftDivider;
		// Reapplies the current state so the new divider setting takes effect at once; while the
		// cell is selected, the border stays hidden regardless.
		setSelected(isSelected());
	}

	public void setShowTopDivider(boolean showTopDivider) {
		this.showTopDivider = showTopDivider;
		setSelected(isSelected());
	}

	public void setShowRightDivider(boolean showRightDivider) {
		this.showRightDivider = showRightDivider;
		setSelected(isSelected());
	}

	public void setShowBottomDivider(boolean showBottomDivider) {
		this.showBottomDivider = showBottomDivider;
		setSelected(isSelected());
	}

	public void setText(CharSequence text) {
		tv.setText(text);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Skips zero sizes, such as before the first layout, so border heights are never set to 0.
		if (w > 0 && h > 0) {
			leftBorder.getLayoutParams().height = h;
			rightBorder.getLayoutParams().height = h;
		}
	}

	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
		// Selected state hides every border so the red background fills the cell edge to edge.
		if (selected) {
			leftBorder.setVisibility(View.GONE);
			topBorder.setVisibility(View.GONE);
			rightBorder.setVisibility(View.GONE);
			bottomBorder.setVisibility(View.GONE);
			tv.setTextColor(tvSelectedColor);
			tv.setBackgroundColor(tvSelectedBg);
		} else {
			leftBorder.setVisibility(showLeftDivider ? View.VISIBLE : View.GONE);
			topBorder.setVisibility(showTopDivider ? View.VISIBLE : View.GONE);
			rightBorder.setVisibility(showRightDivider ? View.VISIBLE : View.GONE);
			bottomBorder.setVisibility(showBottomDivider ? View.VISIBLE : View.GONE);
			tv.setTextColor(tvNormalColor);
			tv.setBackgroundColor(tvNormalBg);
		}
	}

}
