/*
 * Shows one of two panels depending on the "rejectcall" flag in the default shared preferences,
 * which counts as true when unset. onCreate registers the fragment as a preference listener before
 * any view exists. onCreateView inflates the layout and hides whichever panel does not match the
 * current flag. Later changes to the flag reach onSharedPreferenceChanged, which swaps the two
 * panels.
 */
package com.fenvalix.myodialer;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class ActionsFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String PREFS_NAME = "MyoDialer";

    private LinearLayout call_actions_enabled;
    private LinearLayout call_actions_disabled;

    private SharedPreferences sharedPref;

    public ActionsFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Registered in onCreate, so a change can arrive before onCreateView has found the panels;
        // the null checks in onSharedPreferenceChanged cover that gap.
        sharedPref.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                         Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.actions_fragment, container, false);

        call_actions_disabled = (LinearLayout) view.findViewById(R.id.act_disabled_main);
        call_actions_enabled = (LinearLayout) view.findViewById(R.id.act_enabled_main);

        // Default true means a fresh install shows the enabled panel and hides the disabled one.
        if (!sharedPref.getBoolean("rejectcall", true)) {
            call_actions_enabled.setVisibility(View.GONE);
        }
        else {
            call_actions_disabled.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Other keys are ignored, and so is any change that comes before both panels exist.
        if (key.equals("rejectcall") && call_actions_enabled != null && call_actions_disabled != null) {
            if (sharedPref.getBoolean("rejectcall", true)) {
                // Both visibilities are set because onCreateView hid only one panel, and the flag
                // may have flipped since then.
                call_actions_enabled.setVisibility(View.VISIBLE);
                call_actions_disabled.setVisibility(View.GONE);
            }
            else {
                call_actions_enabled.setVisibility(View.GONE);
                call_actions_disabled.setVisibility(View.VISIBLE);
            }
        }
    }
}
