/*
 * Loads bitmaps from URLs, app resources or assets through a RoboSpice SpiceManager, with caching,
 * optional downsampling and an optional fade-in into an ImageView. Each load builds a worker
 * request whose key (source plus width and height) is sanitized into the cache key, and an
 * ImageListener receives the result. For ImageView loads the view first gets an AsyncDrawable
 * pointing at the new worker, and an older worker with a different key is cancelled. A result is
 * applied to the view only while the view still points at the worker that produced it. start binds
 * the manager to the service and shouldStop releases it.
 */
package com.gallavik.imageFetcher;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.KeySanitationExcepion;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.persistence.keysanitation.DefaultKeySanitizer;
import com.octo.android.robospice.request.SpiceRequest;
import com.octo.android.robospice.request.listener.RequestListener;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.codec.binary.Base64;

public class ImageFactory {
	/**
	 * These prefixes keep resource and asset keys apart from URL keys, which begin with the URL
	 * itself.
	 */
	private final static String resourceBitmapCachePrefix = "resource_bitmap_";
	private final static String assetsBitmapCachePrefix = "assets_bitmap_";
	/**
	 * Static, so the credentials apply to every ImageRequest from every factory until changed;
	 * both must be non-null for the header to be sent.
	 */
	protected static String basicAuthName;
	protected static String basicAuthPass;
	/**
	 * Passed to every execute and getFromCache call as the cache expiry.
	 */
	public long cacheDurationMillis = 0;
	private SpiceManager spiceManager = new SpiceManager(ImageSpiceService.class);
	/**
	 * Shown inside the AsyncDrawable while an ImageView load is pending; null gives a placeholder
	 * with no bitmap.
	 */
	private Bitmap fallbackBitmap = null;
	/**
	 * Milliseconds; a value of 0 or less turns the fade off in ImageListener.
	 */
	private long fadeInDuration = 300;
	
	public static void setBasicAuth(String name,String pass){
		basicAuthName = name;
		basicAuthPass = pass;
	}

	public ImageFactory() {
	}
	
	public ImageFactory(long cacheDurationMillis) {
		this.cacheDurationMillis = cacheDurationMillis;
	}
	
	/**
	 * Returns true when a new load should start: either the view has no live worker, or its
	 * worker's key differs and that worker is cancelled first. Returns false when the same source
	 * and size are already loading, e.g. a second call for "a.png" at 100x80 while the view's
	 * worker key is "a.png_w100h80". The candidate key is built by the existing worker, so its
	 * prefix follows that worker's type.
	 */
	private static boolean cancelPotencialDownload(String resourceKey, ImageView imageView, int sampleWidth, int sampleHeight) {
		ImageWorker imageWorker = getImageWorker(imageView);
		
		if (	imageWorker != null ) {
			String currentWorkerKey = imageWorker.getKey();
			String futureWorkerKey = imageWorker.generateKey(resourceKey, sampleWidth, sampleHeight);
			if (currentWorkerKey != null && currentWorkerKey.equals(futureWorkerKey) ) {
				return false;
			} else {
				imageWorker.stopWork();
			}
		} 

    	return true;
	}

    /**
     * Returns a worker only while the view still shows an AsyncDrawable; once setImageBitmap
     * applies a result, the drawable is replaced and this returns null.
     */
    private static ImageWorker getImageWorker(ImageView imageView) {
    	if (imageView != null ) {
            Drawable drawable = imageView.getDrawable();
            if ( drawable instanceof AsyncDrawable ) {
                AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getWorker();
            }
        }
    	return null;
    }
 
    
    /**
     * Binds the manager to ImageSpiceService for this context; pair it with shouldStop.
     */
    public void start(Context context) {
    	spiceManager.start( context );
    }
    
    public void shouldStop(){
    	spiceManager.shouldStop();
    }
    
    /**
     * Returns null if DefaultKeySanitizer throws.
     */
    protected String sanitizeForCacheKey(String key){
		String sanitized = null;
		try {
			DefaultKeySanitizer sanitizer = new DefaultKeySanitizer();
			sanitized = (String) sanitizer.sanitizeKey(key);
		} catch (KeySanitationExcepion e) {
			e.printStackTrace();
		}
		return sanitized;
	}

	public void clearCache() {
		spiceManager.removeAllDataFromCache();
	}
	
	public ImageFactory setFallbackBitmap(Bitmap bitmap) {
		this.fallbackBitmap = bitmap;
		return this;
	}
	
	public ImageFactory setFadeInDuration(long duration){
		fadeInDuration = duration;
		return this;
	}


	/**
	 * Listener-only loads leave every ImageView untouched and report only to the given listener.
	 */
	public void loadFromUrl(String url, final ImageFetcherListener listener) {
		loadFromUrlInternal( new ImageRequest(url), new ImageListener(listener) );
	}
	public void loadFromUrlAndSample(String url, int sampleWidth, int sampleHeight, final ImageFetcherListener listener) {
		loadFromUrlInternal( new ImageRequest(url, sampleWidth, sampleHeight),new ImageListener(listener));
	}
	/**
	 * The view's current size is 0x0 before layout, and then nothing is sampled, because
	 * ImageRequest samples only when both sizes are positive.
	 */
	public void loadFromUrlForImageView(Resources res, String url, final ImageView imageView) {
		loadFromUrlForImageView(res, url, imageView, imageView.getWidth(), imageView.getHeight());
	}
	
	public void loadFromUrlForImageView( Resources res, String url, final ImageView imageView, int sampleWidth, int sampleHeight) {
		if( cancelPotencialDownload(url, imageView, sampleWidth, sampleHeight) ) {
			ImageRequest imageRequest = new ImageRequest(url, sampleWidth ,sampleHeight );
			// The placeholder is set before executing so that onRequestSuccess and later calls on
			// the same view find this request as the view's current worker.
			AsyncDrawable asyncDrawable = new AsyncDrawable( imageRequest, res , fallbackBitmap );
			imageView.setImageDrawable( asyncDrawable );
			loadFromUrlInternal( imageRequest, new ImageListener(imageView, imageRequest) );
		}
	}
	
	/**
	 * The fade duration is copied onto the listener when the request is sent, so later
	 * setFadeInDuration calls do not affect requests already running.
	 */
	private void loadFromUrlInternal( ImageRequest imageRequest, final ImageListener imageListener) {
		imageListener.setFadeDuration( fadeInDuration );
		spiceManager.execute(imageRequest, sanitizeForCacheKey( imageRequest.getKey() ), cacheDurationMillis, imageListener );
	}
	
	/**
	 * Looks up only the unsampled entry, key "<url>_w0h0", which is the key loadFromUrl stores
	 * under.
	 */
	public void getCachedBitmapUrl(String url, final RequestListener<Bitmap> imageListener){
		getCachedBitmapUrl( url, 0, 0, imageListener );
	}
	
	public void getCachedBitmapUrl(String url, int sampleWidth, int sampleHeight, final RequestListener<Bitmap> imageListener) {
		// The key is rebuilt exactly as ImageRequest.getKey would build it, so the lookup matches
		// entries stored by the loads.
		String key = new ImageRequest(url, sampleWidth, sampleHeight).generateKey(url, sampleWidth, sampleHeight);
		String cacheKey = sanitizeForCacheKey(key);
		spiceManager.getFromCache(Bitmap.class, cacheKey, cacheDurationMillis, imageListener);
	}

	public void loadFromResourceAndSample(Resources resources, int resourceId, int sampleWidth, int sampleHeight, final ImageFetcherListener listener) {
		loadFromResourceInternal( new ImageSamplerWorker( resources, resourceId, sampleWidth, sampleHeight) , new ImageListener(listener));
	}

	public void loadFromResourceForImageView(Resources resources, int resourceId, final ImageView imageView) {
		loadFromResourceForImageView(resources, resourceId, imageView, imageView.getWidth(), imageView.getHeight());
	}
	
	public void loadFromResourceForImageView(Resources res, int resourceId, final ImageView imageView,int sampleWidth, int sampleHeight) {
		// The id as a string gives the key shape ImageSamplerWorker builds, e.g. id 42 at 100x80
		// gives "resource_bitmap_42_w100h80".
		if( cancelPotencialDownload( String.valueOf(resourceId), imageView, sampleWidth, sampleHeight) ) {
			ImageSamplerWorker imageSamplerWorker = new ImageSamplerWorker(res, resourceId, sampleWidth, sampleHeight );
			AsyncDrawable asyncDrawable = new AsyncDrawable( imageSamplerWorker, res , fallbackBitmap );
			imageView.setImageDrawable( asyncDrawable );
			loadFromResourceInternal( imageSamplerWorker, new ImageListener(imageView, imageSamplerWorker) );
		}
	}
	
	private void loadFromResourceInternal( ImageSamplerWorker imageSamplerWorker, final ImageListener imageListener) {
		imageListener.setFadeDuration( fadeInDuration );
		spiceManager.execute(imageSamplerWorker, sanitizeForCacheKey( imageSamplerWorker.getKey() ), cacheDurationMillis, imageListener);
	}

	////////////////////////////////////////////////////////
	//	 Internal classes
	////////////////////////////////////////////////////////
	
	interface ImageWorker {
		/**
		 * Shared by both request types so that cancelPotencialDownload can compare keys and cancel
		 * without knowing the source.
		 */
		void stopWork();
		String generateKey(String image, int w, int h);
		String getKey();
	}
	
	/**
	 * Bridges RoboSpice callbacks to an ImageView, to a caller's ImageFetcherListener, or to
	 * neither. It is built either with a view and worker or with a listener only, and the other
	 * part stays empty.
	 */
	static class ImageListener implements RequestListener<Bitmap> {
		private WeakReference<ImageView> imageViewReference;
		private WeakReference<ImageWorker> relatedImageWorkerReference;
		/**
		 * No-op default, so the callbacks can always call listener, even when the listener was
		 * built for a view.
		 */
		private ImageFetcherListener listener = new ImageFetcherListener.Null();
		private long fadeInDuration;
		
		/**
		 * Weak references so that a pending request does not keep the view or worker from being
		 * collected.
		 */
		ImageListener(ImageView iv, ImageWorker requestWorker) {
			imageViewReference = new WeakReference<ImageView>(iv);
			relatedImageWorkerReference = new WeakReference<ImageWorker>(requestWorker);
		}
		
		ImageListener(ImageFetcherListener imageFetcherListener) {
			listener = imageFetcherListener;
		}
		
		public ImageView getImageView() {
			if ( imageViewReference != null ) {
				ImageView imageView = imageViewReference.get();
				if (imageView != null ) {
					return imageView;
				}
			}
			return null;
		}
		
		/**
		 * Failures reach only the fetcher listener; an ImageView keeps its placeholder.
		 */
		@Override
		public void onRequestFailure(SpiceException spiceException) {
			spiceException.printStackTrace();
			listener.rejected(spiceException);
		}
		
		@Override
		public void onRequestSuccess(Bitmap bitmap) {
			ImageView imageView = getImageView();
			ImageWorker imageWorker = getImageWorker(imageView);
			ImageWorker relatedImageWorker = null;
			if (relatedImageWorkerReference != null) {
				relatedImageWorker = relatedImageWorkerReference.get();
			}

			// Applies the bitmap only if the view still shows the AsyncDrawable of this request's
			// worker. A view reused for another source points at a different worker, so the stale
			// result is skipped. Listener-only loads have no related worker and never reach a
			// view.
			if (relatedImageWorker != null && relatedImageWorker == imageWorker){
				if ( fadeInDuration > 0) {
					// Alpha is reset to 0 before animating to 1 so that the new bitmap fades in,
					// e.g. over the default 300 ms.
					ViewHelper.setAlpha( imageView, 0f);
					ViewPropertyAnimator.animate( imageView ).setDuration( fadeInDuration ).alpha(1f).start();    
		        }
				imageView.setImageBitmap(bitmap);
			}
			
			// Called on every success, whether or not a view was updated.
			listener.done(bitmap);
		}
		
		public void setFadeDuration(long fadeInDuration) {
			this.fadeInDuration = fadeInDuration;
		}
	}

	
	/**
	 * Loads a sampled bitmap from either a resource id or an asset file name; whether assetManager
	 * is set decides which source is used.
	 */
	static class ImageSamplerWorker extends SpiceRequest<Bitmap> implements ImageWorker {
		private int desiredWidth;
		private int desiredHeight;
		private Resources resources;
		private AssetManager assetManager;
		private int resId;
		private String fileName;
		
		public ImageSamplerWorker( Resources res, int resId, int desiredWidth, int desiredHeight) {
			super(Bitmap.class);
			this.resources = res;
			this.resId = resId;
			this.desiredWidth = desiredWidth;
			this.desiredHeight = desiredHeight;
		}
		
		public ImageSamplerWorker(AssetManager assetManager, String fileName,int desiredWidth, int desiredHeight){
			super(Bitmap.class);
			this.assetManager = assetManager;
			this.fileName = fileName;
			this.desiredWidth = desiredWidth;
			this.desiredHeight = desiredHeight;
		}
		
		@Override
		public String getKey() {
			// Asset workers key on the file name and resource workers on the id.
			return assetManager != null ? generateKey(fileName, desiredWidth, desiredHeight) : generateKey(String.valueOf(resId), desiredWidth, desiredHeight);
		}
			

		@Override
		public String generateKey(String image, int w, int h) {
			String prefijo = assetManager != null ? assetsBitmapCachePrefix : resourceBitmapCachePrefix;
			return prefijo + image + "_w" + w + "h" + h;
		}

		@Override
		public void stopWork() {
			// Cancels the RoboSpice request; cancelPotencialDownload calls this when a view is
			// given a different source.
			this.cancel();
		}

		/**
		 * Runs on a service worker thread. An asset stream is opened here and closed in finally
		 * even if sampling throws; resource loads open no stream.
		 */
		@Override
		public Bitmap loadDataFromNetwork() throws Exception {
			InputStream assetStream = assetManager != null ? assetManager.open(fileName) : null;
			try {
				return assetManager != null ? ImageSampler.sampleBitmapFromStream( assetStream, desiredWidth, desiredHeight) : ImageSampler.sampleBitmapFromResource( resources, resId, desiredWidth, desiredHeight);
			} finally {
				if (assetStream != null) assetStream.close();
			}
		}
	}
	

	/**
	 * Downloads a bitmap from a URL and samples it only when both sizes are positive.
	 */
	static class ImageRequest extends SpiceRequest<Bitmap> implements ImageWorker {
		private String url;
		private int sampleWidth = 0;
		private int sampleHeight = 0;
		
		public ImageRequest(String url, int sampleWidth, int sampleHeight) {
			this(url);
			this.sampleWidth = sampleWidth;
			this.sampleHeight = sampleHeight;
		}
		
		public ImageRequest(String url) {
			super(Bitmap.class);
			this.url = url;
		}

		@Override
		public String getKey() {
			return generateKey(url, sampleWidth, sampleHeight);
		}

		/**
		 * Example: "a.png" at 0x0 gives "a.png_w0h0".
		 */
		@Override
		public String generateKey(String url, int w, int h) {
			return url + "_w"+w+"h"+h;
		}
		
		@Override
		public void stopWork() {
			this.cancel();
		}
	
		@Override
		public Bitmap loadDataFromNetwork() throws Exception {
			Bitmap result;

		    URL urlObject = new URL(url);
		    HttpURLConnection urlConn = (HttpURLConnection) urlObject.openConnection();
            // Sends HTTP Basic authorization as "name:pass" encoded in Base64, using the static
            // credentials.
            if (null != basicAuthName && null != basicAuthPass) {
                byte[] credentials = (basicAuthName+":"+basicAuthPass).getBytes();
                urlConn.setRequestProperty("Authorization","Basic "+new String(Base64.encodeBase64(credentials)));
            }
		    InputStream responseStream = urlConn.getInputStream();

		    try {
			    // Sampling needs both dimensions to be positive, so a 100x0 request is decoded at
			    // full size in ARGB_8888.
			    if( sampleWidth > 0 && sampleHeight> 0 ) {
					result = ImageSampler.sampleBitmapFromStream(responseStream, sampleWidth, sampleHeight );
				} else {
					BitmapFactory.Options options = new BitmapFactory.Options();
			        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			        // decodeStream yields null for data it cannot decode, and that null becomes
			        // the result.
			        result = BitmapFactory.decodeStream(responseStream,null,options);
				}
			} finally {
				// Closing in finally releases the response stream even if decoding throws.
				responseStream.close();				
			}

			return result;
		}

		
	}

}
