/*
 * Stand-in for Fabric's kit starter (io.fabric.sdk.android.Fabric). No registry serves Fabric or
 * Crashlytics, and crash reports go to an outside service, so starting a kit here does nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

public class Fabric {

    public static void with(Context context, Crashlytics kit) {
    }
}
