package com.fenvalix.myodialer;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Main screen: the four gesture slots above the in-call actions panel. It applies the settings'
 * defaults, so that MyoService and ActionsFragment read the same values, and starts MyoService.
 */
public class MyoDialer extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied before the fragments are made, since ActionsFragment reads "rejectcall" at once.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        setContentView(R.layout.main);

        // The service is started, not bound, so it keeps running after this screen closes. Each
        // onCreate sends the running service another start command.
        startService(new Intent(this, MyoService.class));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // Returning true is what makes the menu appear.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
