/*
 * Configures the RoboSpice service that runs requests: after setup, logging drops to errors only,
 * and eight worker threads serve requests.
 */
package com.gallavik.meets.android.spice;

import android.util.Log;

import com.octo.android.robospice.Jackson2SpringAndroidSpiceService;

import roboguice.util.temp.Ln;

public class MeetsSpiceService extends Jackson2SpringAndroidSpiceService {

	@Override
	public void onCreate() {
		super.onCreate();
		Ln.getConfig().setLoggingLevel(Log.ERROR);
	}

	@Override
	public int getThreadCount() {
		return 8;
	}
	
	
}
