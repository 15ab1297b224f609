/*
 * An ImageView that loads its image or background from a URL through the shared TCHttpCache and
 * can draw the image with rounded corners. setImageURL and setBackgroundURL cancel the previous
 * request for their slot and try the cache first. On a miss they download, store the stream in the
 * cache, and apply it once the cache reports the entry saved, but only if that URL is still the
 * current one, so late responses for replaced URLs are dropped. Corner radius and cropToView come
 * from XML attributes or setters, and onDraw masks a BitmapDrawable when the radius is positive.
 */
package com.tc.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.tc.R;
import com.tc.TCApplication;
import com.tc.TCStatusListener;
import com.tc.TCUtil;
import com.tc.net.httpclient.TCHttpCache;
import com.tc.net.httpclient.TCHttpClient;
import com.tc.net.httpclient.TCHttpResponseHandler;

import java.io.IOException;
import java.io.InputStream;

public class TCImageView extends ImageView {
	
	/**
	 * Each instance has its own client, so cancelling by URL stops only this view's requests.
	 */
	protected TCHttpClient httpClient = new TCHttpClient(TCApplication.appName, TCApplication.appVersionCode);
	{
		httpClient.setUserAgent("");
	}
	
	/**
	 * 0 means no rounding, and onDraw then takes the plain path.
	 */
	private float mCornerRadius = 0.0f;
	private PorterDuffXfermode xfermode;
	private RectF rectF;
	private String imageUrl;
	private String backgroundUrl;
	/**
	 * When true, the decoded bitmap is center-cropped to the view's measured size before it is
	 * shown.
	 */
	private Boolean cropToView = false;
	
	public TCImageView(Context context) {
		this(context, null);
	}
	
	public TCImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public TCImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// SRC_IN keeps the image's pixels only where the rounded mask has already been painted.
		xfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
		rectF = new RectF();
		
		// In the layout editor the styled attributes are skipped and the defaults stay.
		if (isInEditMode()) return;
		
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.TCImageView, defStyle, 0 );
		if (array != null) {
			mCornerRadius = array.getDimension(R.styleable.TCImageView_cornerRadius, 0.0f);
			cropToView = array.getBoolean(R.styleable.TCImageView_cropToView, false);
			array.recycle();
		}
	}
	
	public void setCornerRadius(float cornerRadius) {
		this.mCornerRadius = cornerRadius;
	}
	
	public void setCropToView(Boolean crop) {
		cropToView = crop;
	}
	
	public void setImageURL (String imageUrl) {
		setImageURL(imageUrl, null);
	}
	
	public void setImageURL (String imageUrl, final TCStatusListener onImageLoadedListener) {
		// cancel current task.
		String oldImageUrl = this.imageUrl;
		if (oldImageUrl != null) {
			// Cancelling the old URL first stops a slow earlier request from competing with the
			// new one.
			httpClient.cancalRequestByUrl(oldImageUrl);	
		}		
		// The URL is stored before loading so the cache callback can tell whether it is still
		// current.
		this.imageUrl = imageUrl;
	
		if (!loadBitmapFromCache(imageUrl)) {
			final String queryUrl = imageUrl;
			httpClient.get(queryUrl, new TCHttpResponseHandler<InputStream>() {
	            @Override
	            public void onSuccess(InputStream content) {
	            	TCHttpCache.sharedCache().set(queryUrl, content, new TCHttpCache.TCHttpCacheSavedListener() {
						@Override
						public void cacheSaved(String cacheKey) {
							// If setImageURL was called again in the meantime, imageUrl no longer
							// equals queryUrl and the downloaded bitmap is not applied; the
							// listener fires only when the image is actually set.
							if (TCImageView.this.imageUrl.equals(queryUrl) && loadBitmapFromCache(cacheKey)) {
								if (onImageLoadedListener != null) {
									onImageLoadedListener.onTCStatus(true, null);
								}
							}
						}	            		
	            	});
	            }
	        });
		} else if ( onImageLoadedListener != null) {
			// On a cache hit the listener is called synchronously, before this method returns.
			onImageLoadedListener.onTCStatus(true, null);
		}
	}
	
	public void setBackgroundURL (String backgroundUrl, final TCStatusListener onImageLoadedListener) {
		String oldBackgroundUrl = this.backgroundUrl;
		if (oldBackgroundUrl != null) {
			httpClient.cancalRequestByUrl(oldBackgroundUrl);	
		}		
		this.backgroundUrl = backgroundUrl;
		
		if (!loadBitmapAsBackgroundFromCache(backgroundUrl)) {
			final String queryUrl = backgroundUrl;
			httpClient.get(queryUrl, new TCHttpResponseHandler<InputStream>() {
	            @Override
	            public void onSuccess(InputStream content) {
	            	TCHttpCache.sharedCache().set(queryUrl, content, new TCHttpCache.TCHttpCacheSavedListener() {
						@Override
						public void cacheSaved(String cacheKey) {
							if (TCImageView.this.backgroundUrl.equals(queryUrl) && loadBitmapAsBackgroundFromCache(queryUrl)) {
								if (onImageLoadedListener != null) {
									onImageLoadedListener.onTCStatus(true, null);
								}
							}
						}	            		
	            	});
	            }
	        });
		} else if ( onImageLoadedListener != null) {
			onImageLoadedListener.onTCStatus(true, null);
		}		
	}
	
	private Boolean loadBitmapFromCache(String url) {
		InputStream imgStream = TCHttpCache.sharedCache().get(url);
		if (imgStream != null) {
			Bitmap bmp = BitmapFactory.decodeStream(imgStream);
			if (cropToView) {
				// The view is measured first so getMeasuredWidth and getMeasuredHeight are set;
				// OPTIONS_RECYCLE_INPUT frees the full-size source bitmap after cropping.
				TCUtil.measureView(this);
				bmp = ThumbnailUtils.extractThumbnail(bmp, getMeasuredWidth(), getMeasuredHeight(), ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
			}
			this.setImageBitmap(bmp);
			
			// release input stream
			try {
				imgStream.close();
				return true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	
	@SuppressWarnings("deprecation")
	private Boolean loadBitmapAsBackgroundFromCache(String url) {
		InputStream imgStream = TCHttpCache.sharedCache().get(url);
		if (imgStream != null) {
			// extract background.
			BitmapDrawable bmpDrawable = new BitmapDrawable(imgStream);
			this.setBackgroundDrawable(bmpDrawable);
			
			// release input stream
			try {
				imgStream.close();
				return true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	
    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        // Only a BitmapDrawable with a positive radius is rounded, because the mask is applied
        // through that drawable's own Paint.
        if (drawable instanceof BitmapDrawable && mCornerRadius > 0.0f) {
            Paint paint = ((BitmapDrawable) drawable).getPaint();
            Rect bitmapBounds = drawable.getBounds();
            rectF.set(bitmapBounds);
            Matrix m = getImageMatrix();
            // The bounds are mapped through the image matrix and moved by the padding, as
            // ImageView draws them, so the layer and the mask match the image on screen.
            m.mapRect(rectF);
            rectF.offset(getPaddingLeft(), getPaddingTop());
            // The offscreen layer is bounded by the image rectangle, so SRC_IN composites against
            // the mask alone and not against what lies beneath the view.
            int saveCount = canvas.saveLayer(rectF, null, Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG |
              Canvas.HAS_ALPHA_LAYER_SAVE_FLAG | Canvas.FULL_COLOR_LAYER_SAVE_FLAG |
              Canvas.CLIP_TO_LAYER_SAVE_FLAG);
            paint.setAntiAlias(true);
            // The layer starts fully transparent, so everything outside the rounded rectangle
            // stays clear.
            canvas.drawARGB(0,0,0,0);
            paint.setColor(Color.BLACK);
            // The black rounded rectangle is the mask; with SRC_IN only its alpha matters.
            canvas.drawRoundRect(rectF, mCornerRadius, mCornerRadius, paint);
            Xfermode oldMode = paint.getXfermode();
            paint.setXfermode(xfermode);
            // While SRC_IN is set on the drawable's paint, the normal ImageView drawing lands only
            // inside the mask.
            super.onDraw(canvas);
            // The previous mode is restored because the Paint belongs to the drawable and is used
            // again in later draws.
            paint.setXfermode(oldMode);
            // Restoring composites the masked layer onto the view's canvas.
            canvas.restoreToCount(saveCount);
        }
        else {
            super.onDraw(canvas);
        }
    }
	
}
