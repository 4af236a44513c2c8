/*
 * Stand-in for Fabric (not served by any registry), the outside service that starts crash
 * reporting. Nothing is reported; it keeps which app context reporting was started for.
 */
package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

public class Fabric {
    private static Context startedFor;

    public static void with(Context context, Crashlytics kit) {
        // Kit ignored, unlike in Fabric.
        startedFor = context;
    }

    public static boolean isStartedFor(Context context) {
        return startedFor == context;
    }
}
