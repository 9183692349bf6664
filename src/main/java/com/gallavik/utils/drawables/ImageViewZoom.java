/*
 * Zoomable image view built on ImageViewTouch. Every bitmap and drawable setter ends in the
 * four-argument setImageDrawable, and the one-argument forms pass a null matrix with the current
 * min and max scale. canScrollY compares the image's bitmap rectangle with the view's on-screen
 * bounds and the inherited mScrollRect to tell whether the image can still move vertically.
 */
package com.gallavik.utils.drawables;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

public class ImageViewZoom extends ImageViewTouch {
	/**
	 * Edge gaps of up to one pixel count as no room to scroll, so float rounding does not report a
	 * scroll.
	 */
	static final float SCROLL_DELTA_THRESHOLD = 1.0f;

	public ImageViewZoom(Context context) {
		super(context);
	}

	public ImageViewZoom(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ImageViewZoom(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	// ***************************************************
	// ************* Overridden Class Methods ************
	// ***************************************************
	@Override
	public void setImageBitmap(Bitmap bitmap, Matrix matrix, float min_zoom, float max_zoom) {
		if (null != bitmap) {
			// Building the drawable with getResources() gives it the display's density.
			setImageDrawable(new BitmapDrawable(getResources(), bitmap), matrix, min_zoom, max_zoom);
		} else {
			setImageDrawable(null, matrix, min_zoom, max_zoom);
		}
	}

	@Override
	public void setMinScale(float value) {
		super.setMinScale(value);
	}

	@Override
	public void setMaxScale(float value) {
		super.setMaxScale(value);
	}

	@Override
	public void setImageBitmap(Bitmap bitmap) {
		setImageBitmap(bitmap, null, getMinScale(), getMaxScale());
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable, null, getMinScale(), getMaxScale());
	}

	public boolean canScrollY(int direction) {

		boolean result;
		RectF bitmapRect = getBitmapRect();
		updateRect(bitmapRect, mScrollRect);

		Rect r = new Rect();
		getGlobalVisibleRect(r);

		if (bitmapRect == null) {
			return false;
		}

		// Example: image bottom 1201.5, visible bottom 1200 and direction -1 give a gap of 1.5,
		// above the threshold, so the result is true. Otherwise only the top edge is checked
		// against mScrollRect.top.
		if (bitmapRect.bottom >= r.bottom && direction < 0) {
			result = Math.abs(bitmapRect.bottom - r.bottom) > SCROLL_DELTA_THRESHOLD;
		} else {
			result = Math.abs(bitmapRect.top - mScrollRect.top) > SCROLL_DELTA_THRESHOLD;
		}

		return result;
	}
}
