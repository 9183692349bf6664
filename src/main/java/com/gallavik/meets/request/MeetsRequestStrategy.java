package com.gallavik.meets.request;

import com.gallavik.meets.apimethod.ApiMethod;

import org.jdeferred.Deferred;

/**
 * Runs an api method and settles the deferred: resolved with the result, or rejected with the
 * exception. A null cache key means no cache.
 */
public interface MeetsRequestStrategy {
	public <RESULT> void makeRequest(ApiMethod<RESULT> method, Deferred deferred);

	public <RESULT> void makeRequest(ApiMethod<RESULT> method, Deferred deferred, String cacheKey);
}
