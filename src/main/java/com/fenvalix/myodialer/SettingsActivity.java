package com.fenvalix.myodialer;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The check boxes of res/xml/preferences.xml, saved in the default preferences.
 */
public class SettingsActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saves to the default preferences. MyoDialer fills the same file with defaults, and
        // MyoService reads its settings from it.
        addPreferencesFromResource(R.xml.preferences);
    }
}
