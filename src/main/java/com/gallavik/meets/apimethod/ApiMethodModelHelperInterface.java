/*
 * Declares the listener, queueing and cache controls of a model helper; every method except
 * ignoreGlobalListener returns the MODEL type.
 */
package com.gallavik.meets.apimethod;

import com.gallavik.meets.models.base.MeetsListener;

public interface ApiMethodModelHelperInterface<MODEL> {
	public MODEL await(MeetsListener<MODEL> modelInstanceListener);
	public MODEL await(MeetsListener<MODEL> modelInstanceListener, boolean contextual);
	
	public MODEL noLongerWait(MeetsListener<MODEL> modelInstanceListener);
	public MODEL allNoLongerWait();

	public void ignoreGlobalListener();
	
	public MODEL nextWaitForPrevious();
	
	public MODEL setModelCache(boolean useCache);
	public MODEL forceNextCacheToBe(boolean useCache);
}
