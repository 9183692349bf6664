/*
 * Runs ApiMethod network calls through a RoboSpice SpiceManager and settles a jdeferred Deferred
 * with the outcome. makeRequest wraps the method in a SpiceRequest whose loadDataFromNetwork
 * delegates to the method. It pairs that request with a listener that resolves or rejects the
 * deferred.
 */
package com.gallavik.meets.android.request;

import android.app.Application;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.SpiceRequest;
import com.octo.android.robospice.request.listener.RequestListener;
import com.gallavik.meets.android.spice.MeetsSpiceService;
import com.gallavik.meets.apimethod.ApiMethod;
import com.gallavik.meets.request.MeetsRequestStrategy;

import org.jdeferred.Deferred;

public class MeetsAndroidRequestStrategy implements MeetsRequestStrategy {

	private SpiceManager spiceManager;
	
	/**
	 * The manager starts during construction, so requests can run right away; Meets reaches this
	 * constructor reflectively when init is given an Application.
	 */
	public MeetsAndroidRequestStrategy(Application applicationContext){
		spiceManager = new SpiceManager(MeetsSpiceService.class);
		spiceManager.start(applicationContext);
	}
	
	public SpiceManager getSpiceManager(){
		return spiceManager;
	}

	
	@Override
	public <RESULT> void makeRequest(ApiMethod<RESULT> method, Deferred deferred) {
		makeRequest(method, deferred, null);
	}

	@Override
	public <RESULT> void makeRequest(ApiMethod<RESULT> method, Deferred deferred, String cacheKey) {
		MeetsSpiceRequest<RESULT> request = new MeetsSpiceRequest<RESULT>(method);
		
		MeetsRequestListener<RESULT> listener = new MeetsRequestListener<RESULT>(deferred);
		
		spiceManager.execute(request, listener);
	}

	
	
	private class MeetsSpiceRequest<RESULT> extends SpiceRequest<RESULT>{
		private ApiMethod<RESULT> method;

		public MeetsSpiceRequest(ApiMethod<RESULT> method) {
			// The response class handed to SpiceRequest comes from the method, so RoboSpice knows
			// the result type.
			super(method.getConcreteResponseClass());
			this.method = method;
		}

		@Override
		public RESULT loadDataFromNetwork()	throws Exception {
			return this.method.loadDataFromNetwork();
		}
	}
	
	
	private class MeetsRequestListener<RESULT> implements RequestListener<RESULT>{
		private Deferred deferred;
		
		public MeetsRequestListener(Deferred deferred){
			this.deferred = deferred;
		}
		
		
		@Override
		public void onRequestFailure(SpiceException spiceException) {
			// The pending check keeps a deferred that is already settled from being settled twice,
			// which jdeferred refuses with an IllegalStateException.
			if(deferred.isPending()) deferred.reject(spiceException);
		}

		@Override
		public void onRequestSuccess(RESULT result) {
			if(deferred.isPending()) deferred.resolve(result);
		}
	}

}
