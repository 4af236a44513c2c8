/*
 * Stand-in for the Myo SDK's scanner screen (not served by any registry), where a real phone
 * lists nearby Myos to pair. This one only names itself.
 */
package com.thalmic.myo.scanner;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class ScanActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView name = new TextView(this);
        name.setText("Myo scanner (Myo SDK stand-in)");
        setContentView(name);
    }
}
