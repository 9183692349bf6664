package com.gallavik.meets.request;

import com.gallavik.meets.apimethod.ApiMethod;

import org.jdeferred.Deferred;

/**
 * Runs each request on the calling thread; Meets.init picks it when no Application is given.
 */
public class MeetsSyncRequestStrategy implements MeetsRequestStrategy {

	@Override
	public <RESULT> void makeRequest(ApiMethod<RESULT> method, Deferred deferred) {
		makeRequest(method, deferred, null);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <RESULT> void makeRequest(ApiMethod<RESULT> method, Deferred deferred, String cacheKey) {
		RESULT result;
		try {
			result = method.loadDataFromNetwork();
		} catch (Exception e) {
			deferred.reject(e);
			return;
		}
		deferred.resolve(result);
	}
}
