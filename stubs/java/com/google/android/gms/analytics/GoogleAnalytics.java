/*
 * Stand-in for Google Analytics (com.google.android.gms.analytics.GoogleAnalytics). It is served
 * only at 8.4.0, whose basement cannot load beside play-services-location 15.0.1's, and it is an
 * outside tracking service. Its trackers keep the hits sent to them instead of sending them.
 */
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /**
     * The resource id names the tracker's configuration (R.xml.analytics), which is not read here.
     */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }

    public void reportActivityStart(Activity activity) {
    }

    public void reportActivityStop(Activity activity) {
    }
}
