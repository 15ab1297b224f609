package com.tc.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.tc.TCStatusListener;

/**
 * A TCImageView that shows its default image with a turning arc over it while its URL loads.
 */
public class TCProgressbarImageView extends TCImageView {

	private int defaultResId;
	private boolean loading;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public TCProgressbarImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(3);
		paint.setColor(0xFF808080);
	}

	/**
	 * Shows the image and keeps it as the one shown while a URL loads.
	 */
	public void setDefaultImageResource(int resId) {
		defaultResId = resId;
		loading = false;
		setImageResource(resId);
	}

	@Override
	public void setImageURL(String imageUrl, final TCStatusListener onImageLoadedListener) {
		if (defaultResId != 0)
			setImageResource(defaultResId);
		loading = true;
		invalidate();
		super.setImageURL(imageUrl, new TCStatusListener() {
			@Override
			public void onTCStatus(boolean status, Object object) {
				loading = false;
				invalidate();
				if (onImageLoadedListener != null)
					onImageLoadedListener.onTCStatus(status, object);
			}
		});
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (loading) {
			float size = Math.min(getWidth(), getHeight()) / 4f;
			RectF oval = new RectF(getWidth() / 2f - size, getHeight() / 2f - size, getWidth() / 2f + size,
					getHeight() / 2f + size);
			canvas.drawArc(oval, (System.currentTimeMillis() / 3) % 360, 270, false, paint);
			postInvalidateDelayed(50);
		}
	}
}
