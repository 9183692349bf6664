package com.gallavik.meets.apimethod;

import com.gallavik.meets.Meets;
import com.gallavik.meets.models.base.MeetsListener;

import org.jdeferred.Deferred;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The request and listener plumbing behind a model.
 *
 * One-shot listeners (await(l)) are told once no request of the model is pending any more, or at
 * once when none is; they get the first failure of those requests. Contextual listeners
 * (await(l, true)) are told at the end of every request, until noLongerWait. On a failure the
 * global listener is told last, unless a listener called ignoreGlobalListener.
 */
public class ApiMethodModelHelper<MODEL> implements ApiMethodModelHelperInterface<MODEL> {
	private static MeetsListener globalListener;

	/**
	 * One request of a model. The method is made only when the request starts, so that it can use
	 * what an earlier request set (an id).
	 */
	public static abstract class Request<RESULT> {
		public abstract ApiMethod<RESULT> method() throws Exception;

		/**
		 * Takes the result into the model; an exception makes the request a failure.
		 */
		public void done(RESULT result) throws Exception {
		}
	}

	private final MODEL model;
	private final List<MeetsListener<MODEL>> listeners = new ArrayList<MeetsListener<MODEL>>();
	private final List<MeetsListener<MODEL>> contextualListeners = new ArrayList<MeetsListener<MODEL>>();
	private int pending;
	private Exception firstFailure;
	private boolean ignoreGlobal;
	private boolean waitForPrevious;
	private Promise<Object, Exception, Object> lastRequest;
	private boolean modelCache = true;
	private Boolean nextCache;

	public ApiMethodModelHelper(MODEL model) {
		this.model = model;
	}

	public static void setGlobalListener(MeetsListener listener) {
		globalListener = listener;
	}

	public boolean isPending() {
		return pending > 0;
	}

	public List<MeetsListener<MODEL>> getContextualListeners() {
		return new ArrayList<MeetsListener<MODEL>>(contextualListeners);
	}

	/**
	 * Starts the request now, or after the pending one when nextWaitForPrevious was called; if that
	 * one fails, this one fails with it without starting.
	 */
	public <RESULT> MODEL request(final Request<RESULT> request) {
		final boolean useCache = nextCache != null ? nextCache : modelCache;
		nextCache = null;
		Promise<Object, Exception, Object> previous = waitForPrevious ? lastRequest : null;
		waitForPrevious = false;

		final Deferred<Object, Exception, Object> ended = new DeferredObject<Object, Exception, Object>();
		lastRequest = ended.promise();
		pending++;

		if (previous != null && previous.isPending()) {
			previous.done(new DoneCallback<Object>() {
				@Override
				public void onDone(Object result) {
					start(request, useCache, ended);
				}
			}).fail(new FailCallback<Exception>() {
				@Override
				public void onFail(Exception e) {
					end(ended, e);
				}
			});
		} else {
			start(request, useCache, ended);
		}
		return model;
	}

	@SuppressWarnings("unchecked")
	private <RESULT> void start(final Request<RESULT> request, boolean useCache, final Deferred<Object, Exception, Object> ended) {
		ApiMethod<RESULT> method;
		try {
			method = request.method();
		} catch (Exception e) {
			end(ended, e);
			return;
		}
		Deferred deferred = new DeferredObject();
		deferred.done(new DoneCallback<RESULT>() {
			@Override
			public void onDone(RESULT result) {
				try {
					request.done(result);
				} catch (Exception e) {
					end(ended, e);
					return;
				}
				end(ended, null);
			}
		}).fail(new FailCallback<Exception>() {
			@Override
			public void onFail(Exception e) {
				end(ended, e);
			}
		});
		if (useCache) {
			Meets.getRequestStrategy().makeRequest(method, deferred, method.getCacheKey());
		} else {
			Meets.getRequestStrategy().makeRequest(method, deferred);
		}
	}

	private void end(Deferred<Object, Exception, Object> ended, Exception e) {
		pending--;
		if (e != null && firstFailure == null) firstFailure = e;
		try {
			dispatch(e);
		} finally {
			// Followers start only after the listeners were told.
			if (e == null) {
				ended.resolve(null);
			} else {
				ended.reject(e);
			}
		}
	}

	private void dispatch(Exception e) {
		for (MeetsListener<MODEL> listener : getContextualListeners()) {
			if (contextualListeners.contains(listener)) tell(listener, e);
		}
		if (pending > 0) return;

		Exception failure = firstFailure;
		firstFailure = null;
		for (MeetsListener<MODEL> listener : new ArrayList<MeetsListener<MODEL>>(listeners)) {
			if (listeners.remove(listener)) tell(listener, failure);
		}
		if (failure != null && !ignoreGlobal && globalListener != null) {
			tell(globalListener, failure);
		}
		ignoreGlobal = false;
	}

	private void tell(MeetsListener<MODEL> listener, Exception e) {
		if (e == null) {
			listener.onDone(model);
		} else {
			listener.onFail(model, e);
		}
		listener.onAlways(model, e);
	}

	@Override
	public MODEL await(MeetsListener<MODEL> modelInstanceListener) {
		return await(modelInstanceListener, false);
	}

	@Override
	public MODEL await(MeetsListener<MODEL> modelInstanceListener, boolean contextual) {
		if (contextual) {
			if (!contextualListeners.contains(modelInstanceListener)) contextualListeners.add(modelInstanceListener);
		} else if (pending > 0) {
			if (!listeners.contains(modelInstanceListener)) listeners.add(modelInstanceListener);
		} else {
			tell(modelInstanceListener, null);
		}
		return model;
	}

	@Override
	public MODEL noLongerWait(MeetsListener<MODEL> modelInstanceListener) {
		listeners.remove(modelInstanceListener);
		contextualListeners.remove(modelInstanceListener);
		return model;
	}

	@Override
	public MODEL allNoLongerWait() {
		listeners.clear();
		contextualListeners.clear();
		return model;
	}

	@Override
	public void ignoreGlobalListener() {
		ignoreGlobal = true;
	}

	@Override
	public MODEL nextWaitForPrevious() {
		waitForPrevious = true;
		return model;
	}

	@Override
	public MODEL setModelCache(boolean useCache) {
		modelCache = useCache;
		return model;
	}

	@Override
	public MODEL forceNextCacheToBe(boolean useCache) {
		nextCache = useCache;
		return model;
	}
}
