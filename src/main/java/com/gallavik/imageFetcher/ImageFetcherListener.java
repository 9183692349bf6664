/*
 * Callback for finished loads: done receives the bitmap and rejected the failure, and Null ignores
 * both.
 */
package com.gallavik.imageFetcher;

import android.graphics.Bitmap;

public interface ImageFetcherListener {
	void done(Bitmap result);
	void rejected(Exception error);
	
	class Null implements ImageFetcherListener {
	    public void done(Bitmap result){}
	    public void rejected(Exception error){}
	}
}
