/*
 * Remembers a placeholder resource and puts it back at the start of every setImageURL, before
 * handing the load to TCImageView.
 */
package com.tc.view;

import android.content.Context;
import android.util.AttributeSet;

import com.tc.TCStatusListener;

/**
 * A TCImageView that shows its default image while its URL loads.
 */
public class TCProgressbarImageView extends TCImageView {

	private int defaultResId;

	public TCProgressbarImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Shows the image now and from then on while a URL loads.
	 */
	public void setDefaultImageResource(int resId) {
		defaultResId = resId;
		setImageResource(resId);
	}

	@Override
	public void setImageURL(String imageUrl, TCStatusListener onImageLoadedListener) {
		// 0 means no placeholder was set, since 0 is never a valid resource id; the current image
		// is then left as it is.
		if (defaultResId != 0)
			setImageResource(defaultResId);
		super.setImageURL(imageUrl, onImageLoadedListener);
	}
}
