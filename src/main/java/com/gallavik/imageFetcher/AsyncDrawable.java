/*
 * Placeholder drawable set on an ImageView during a load, weakly remembering the worker running
 * that load so later requests can find it.
 */
package com.gallavik.imageFetcher;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.lang.ref.WeakReference;

public class AsyncDrawable extends BitmapDrawable {
	private final WeakReference<ImageFactory.ImageWorker> workerReference;
	
	AsyncDrawable(ImageFactory.ImageWorker worker, Resources res, Bitmap bitmap) {
		super(res, bitmap);
		workerReference = new WeakReference<ImageFactory.ImageWorker>(worker);
	}
    
	/**
	 * Null once the worker has been garbage-collected.
	 */
	public ImageFactory.ImageWorker getWorker() {
    	return workerReference.get();
    }
}
