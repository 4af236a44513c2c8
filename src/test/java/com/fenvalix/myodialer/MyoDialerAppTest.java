/*
 * Checks that crash reporting starts with the app only while the "datacollection" setting is not
 * set to false.
 */
package com.fenvalix.myodialer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.preference.PreferenceManager;

import io.fabric.sdk.android.Fabric;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class MyoDialerAppTest {
    @Test
    public void crashReportingStartsWhileDataCollectionIsUnset() {
        assertTrue(Fabric.isStartedFor(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void crashReportingStaysOffWithDataCollectionOff() {
        Application installed = RuntimeEnvironment.getApplication();
        // Robolectric has created the installed app before the test runs, so the setting is
        // written first and a second MyoDialerApp is created by hand to run onCreate against it.
        PreferenceManager.getDefaultSharedPreferences(installed).edit().putBoolean("datacollection", false).commit();
        MyoDialerApp app = new MyoDialerApp();
        // attachBaseContext is protected, so reflection gives the new app the installed app's base
        // context, and with it the same default preferences.
        ReflectionHelpers.callInstanceMethod(ContextWrapper.class, app, "attachBaseContext",
                ClassParameter.from(Context.class, installed.getBaseContext()));
        app.onCreate();
        assertFalse(Fabric.isStartedFor(app));
    }
}
