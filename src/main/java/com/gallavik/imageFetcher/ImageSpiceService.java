/*
 * RoboSpice service that runs image requests on eight threads and caches bitmaps in a memory LRU
 * layered over file storage, with library logging kept at error level.
 */
package com.gallavik.imageFetcher;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.octo.android.robospice.SpiceService;
import com.octo.android.robospice.persistence.CacheManager;
import com.octo.android.robospice.persistence.binary.InFileBitmapObjectPersister;
import com.octo.android.robospice.persistence.exception.CacheCreationException;
import com.octo.android.robospice.persistence.memory.LruCacheBitmapObjectPersister;

import roboguice.util.temp.Ln;

public class ImageSpiceService extends SpiceService {

	@Override
	public void onCreate() {
		super.onCreate();
		Ln.getConfig().setLoggingLevel(Log.ERROR);
	}

	@Override
	public CacheManager createCacheManager(Application application) throws CacheCreationException {
        CacheManager cacheManager = new CacheManager();
        InFileBitmapObjectPersister filePersister = new InFileBitmapObjectPersister(getApplication());
        BitmapFactory.Options decodingOptions = new BitmapFactory.Options();
        decodingOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        filePersister.setDecodingOptions(decodingOptions);
        // One eighth of the heap limit, e.g. a 64 MB maximum heap gives an 8 MB memory cache.
        int maxCacheSizeInBytes = (int) (Runtime.getRuntime().maxMemory() / 8);
        // The LRU cache sits in front of the file persister, which stores bitmaps and decodes them
        // as ARGB_8888.
        LruCacheBitmapObjectPersister cachePersister = new LruCacheBitmapObjectPersister( filePersister, maxCacheSizeInBytes );
        cacheManager.addPersister( cachePersister );
        return cacheManager;
    }


	@Override
	public int getThreadCount() {
		// Up to eight requests run at once.
		return 8;
	}
}
