/*
 * Checks that answering a call goes through AnswerCallActivity: the intent that the service's
 * answerCall starts must build an activity that sends one headset-button press and release and
 * then closes.
 */
package com.fenvalix.myodialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AnswerCallActivityTest {
    @Test
    public void pressesTheHeadsetButtonAndCloses() {
        Application app = RuntimeEnvironment.getApplication();
        // The service is only constructed, not created, so answerCall runs with no Hub or call
        // state set up, and the intent it starts is read back from the application's shadow.
        Robolectric.buildService(MyoService.class).get().answerCall();
        Intent started = shadowOf(app).getNextStartedActivity();

        AnswerCallActivity activity = Robolectric.buildActivity(AnswerCallActivity.class, started).create().get();
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        List<KeyEvent> keys = shadowOf(audioManager).getDispatchedMediaKeyEvents();
        // The shadow records each dispatched media key event in order, so exactly two entries
        // means one press then one release.
        assertEquals(2, keys.size());
        assertEquals(KeyEvent.ACTION_DOWN, keys.get(0).getAction());
        assertEquals(KeyEvent.ACTION_UP, keys.get(1).getAction());
        assertEquals(KeyEvent.KEYCODE_HEADSETHOOK, keys.get(0).getKeyCode());
        assertEquals(KeyEvent.KEYCODE_HEADSETHOOK, keys.get(1).getKeyCode());
        assertTrue(activity.isFinishing());
    }
}
