/*
 * Stand-in for the Crashlytics kit (com.crashlytics.android.Crashlytics). No registry serves it,
 * and crash reports go to an outside service, so this kit reports nothing.
 */
package com.crashlytics.android;

public class Crashlytics {
}
