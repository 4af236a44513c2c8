/*
 * At process start, turns on Crashlytics crash reporting through Fabric only when the
 * "datacollection" flag in the default preferences is true, which is also its value when unset.
 */
package com.fenvalix.myodialer;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public class MyoDialerApp extends Application {
    private SharedPreferences sharedPref;

    @Override
    public void onCreate() {
        super.onCreate();

        sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        if (sharedPref.getBoolean("datacollection", true)) {
            Fabric.with(this, new Crashlytics());
        }
    }
}
