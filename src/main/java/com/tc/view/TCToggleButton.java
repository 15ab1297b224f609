/*
 * Keeps its own checked flag and the matching on or off image. setToggle is the only way the flag
 * changes, so clicks need a listener that calls it.
 */
package com.tc.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.tc.R;

/**
 * An on/off switch. A click does not flip it: the click listener decides and calls setToggle.
 * Disabled, it is drawn faded.
 */
public class TCToggleButton extends ImageView {

	private boolean checked;

	public TCToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Made clickable so that clicks reach the listener.
		setClickable(true);
		// Starts off, with the off image already set.
		setToggle(false);
	}

	public void setToggle(boolean checked) {
		this.checked = checked;
		setImageResource(checked ? R.drawable.tc_toggle_on : R.drawable.tc_toggle_off);
	}

	public boolean isChecked() {
		return checked;
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// 0.4 alpha marks the disabled state; enabling the button again restores full opacity.
		setAlpha(enabled ? 1f : 0.4f);
	}
}
