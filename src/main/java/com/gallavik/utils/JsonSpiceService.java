/*
 * A RoboSpice service whose cache manager holds a single Jackson 2 persister, so cached request
 * results are stored and read back as JSON.
 */
package com.gallavik.utils;

import android.app.Application;

import com.octo.android.robospice.SpiceService;
import com.octo.android.robospice.persistence.CacheManager;
import com.octo.android.robospice.persistence.exception.CacheCreationException;
import com.octo.android.robospice.persistence.springandroid.json.jackson2.Jackson2ObjectPersisterFactory;

/**
 * Runs requests whose results are cached as JSON files, written and read with Jackson.
 */
public class JsonSpiceService extends SpiceService {

    @Override
    public CacheManager createCacheManager(Application application) throws CacheCreationException {
        CacheManager cacheManager = new CacheManager();
        // RoboSpice calls createCacheManager when the service starts; the factory is given the
        // Application for its file storage.
        cacheManager.addPersister(new Jackson2ObjectPersisterFactory(application));
        return cacheManager;
    }
}
