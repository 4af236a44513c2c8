package com.fenvalix.myodialer;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;

/**
 * Shows nothing: answers the ringing call by pressing the headset button as a wired headset
 * would, then closes.
 */
public class AnswerCallActivity extends Activity {
    /**
     * Shows no window: it presses the headset button once, then closes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The down and the up together make one press. AnswerCallActivityTest expects exactly
        // these two events, in this order.
        audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
        audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
        // There is nothing to show, so the activity finishes while still in onCreate.
        finish();
    }
}
