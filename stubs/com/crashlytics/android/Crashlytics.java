/*
 * Stand-in for Crashlytics (not served by any registry), the crash-reporting kit that Fabric
 * starts.
 */
package com.crashlytics.android;

public class Crashlytics {
}
