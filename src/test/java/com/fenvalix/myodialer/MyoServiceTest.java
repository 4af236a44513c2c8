/*
 * Drives MyoService through Robolectric while the test plays both the armband, through the shared
 * Hub and its Myo, and the phone, through call state, a dialler activity and the audio manager.
 * Hub delivers each armband event on the main looper, so each armband step runs idle() before its
 * effect is checked. Two preference files are used: "settings" holds the check boxes of the
 * settings screen and "storage" holds the four slots and the stored Myo address. Hub.getInstance
 * returns one shared instance, so tearDown clears its listeners and connected devices after each
 * test.
 */
package com.fenvalix.myodialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.thalmic.myo.Arm;
import com.thalmic.myo.Hub;
import com.thalmic.myo.Myo;
import com.thalmic.myo.Pose;
import com.thalmic.myo.XDirection;
import com.thalmic.myo.scanner.ScanActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MyoServiceTest {
    private Application app;
    private SharedPreferences settings;
    private SharedPreferences storage;
    private AudioManager audioManager;
    private MyoService service;
    private Myo myo;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Hub.init returns true only when the phone has Bluetooth LE, so the service can start in
        // every test but the one that turns this off.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Granted so the service is permitted to read the phone's call state.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        settings = PreferenceManager.getDefaultSharedPreferences(app);
        storage = app.getSharedPreferences("MyoDialer", Context.MODE_PRIVATE);
        audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    }

    @After
    public void tearDown() {
        Hub.getInstance().shutdown();
    }

    private void startService() {
        // Only onCreate runs; no start command is sent.
        service = Robolectric.buildService(MyoService.class).create().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The armband's part: attached, connected, synced to the given arm. */
    private void wearMyo(Arm arm) {
        // attachByMacAddress posts onAttach to the main looper, so the service sees this Myo only
        // once idle() runs.
        myo = Hub.getInstance().attachByMacAddress("C0:FF:EE:00:00:01");
        myo.connect();
        myo.syncArm(arm, XDirection.TOWARD_WRIST);
        idle();
    }

    private void gesture(Pose pose) {
        // Unlocked before each pose because the service locks the Myo after acting on one, and a
        // locked Myo dials nothing.
        myo.unlock();
        myo.pose(pose);
        idle();
    }

    /** The phone's part: the call state that the telephony service reports. */
    private void callState(int state) {
        // The new state takes effect without idle(): callers check the audio and vibrations right
        // after it.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state);
    }

    private void addDialler() {
        // A calling app for "tel:" ACTION_CALL intents; without one, a filled slot only toasts
        // call_error.
        ComponentName dialler = new ComponentName("com.android.phone", "com.android.phone.Dialler");
        IntentFilter filter = new IntentFilter(Intent.ACTION_CALL);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("tel");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(dialler);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(dialler, filter);
    }

    private void fillSlots() {
        SharedPreferences.Editor editor = storage.edit();
        for (int i = 0; i < 4; i++) {
            // Slot i holds "Contact i" at "555-000i", so slot 2 is Contact 2 at 555-0002 and a
            // dialled number shows which slot a pose chose.
            editor.putString("name" + i, "Contact " + i).putString("number" + i, "555-000" + i);
        }
        editor.commit();
    }

    /** The notification as last posted, or as started in the foreground when none was posted since. */
    private void assertNotification(int text, Class<?> opens) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(1);
        if (notification == null) {
            notification = shadowOf(service).getLastForegroundNotification();
        }
        assertEquals(app.getString(text), shadowOf(notification).getContentText());
        // The notification's tap opens ScanActivity while no Myo is connected and MyoDialer once
        // one is.
        assertEquals(opens.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void startReattachesTheStoredMyoAndFollowsIt() {
        // The address a previous run stored for its Myo.
        storage.edit().putString("myoMAC", "C0:FF:EE:00:00:09").commit();
        // Built without create(), so the test calls onCreate itself and can check state before any
        // posted event runs.
        service = Robolectric.buildService(MyoService.class).get();
        service.onCreate();
        // With "datacollection" unset the Hub sends usage data; switching it off later stops this
        // without restarting the service.
        assertTrue(Hub.getInstance().isSendingUsageData());
        assertNotification(R.string.notify_nomyo, ScanActivity.class);
        // The binder hands bound clients the service itself.
        MyoService.SBinder binder = (MyoService.SBinder) service.onBind(new Intent());
        assertSame(service, binder.getService());

        // The reattached Myo's onAttach arrives after onCreate.
        idle();
        // Attached but not yet synced to an arm, so the notification asks for a sync.
        assertNotification(R.string.notify_sync, MyoDialer.class);

        wearMyo(Arm.RIGHT);
        // Syncing a different Myo replaces the stored address, here ending in 09, with the new
        // one's, ending in 01.
        assertEquals("C0:FF:EE:00:00:01", storage.getString("myoMAC", null));
        assertNotification(R.string.notify_normal, MyoDialer.class);
        // Disconnecting toasts myo_disconnected and sends the notification back to the scan
        // screen.
        myo.disconnect();
        idle();
        assertEquals(app.getString(R.string.myo_disconnected), ShadowToast.getTextOfLatestToast());
        assertNotification(R.string.notify_nomyo, ScanActivity.class);

        settings.edit().putBoolean("datacollection", false).commit();
        assertFalse(Hub.getInstance().isSendingUsageData());
    }

    @Test
    public void noReattachWhileAMyoIsConnectedOrAutoconnectIsOff() {
        storage.edit().putString("myoMAC", "C0:FF:EE:00:00:09").commit();
        // Another Myo is already connected when the service starts, so the stored one is not
        // reattached and the notification stays at notify_nomyo.
        Hub.getInstance().attachByMacAddress("C0:FF:EE:00:00:02").connect();
        idle();
        startService();
        idle();
        assertNotification(R.string.notify_nomyo, ScanActivity.class);

        // Clearing the Hub removes that connected Myo, so the second start is held back only by
        // autoconnect being off.
        Hub.getInstance().shutdown();
        settings.edit().putBoolean("autoconnect", false).commit();
        startService();
        idle();
        assertNotification(R.string.notify_nomyo, ScanActivity.class);
    }

    @Test
    public void withoutBluetoothLeTheServiceStops() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        startService();
        assertEquals(app.getString(R.string.not_initialized), ShadowToast.getTextOfLatestToast());
        // Without Bluetooth LE the service toasts not_initialized, stops itself and never goes to
        // the foreground.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void eachPoseDialsItsSlotAndLocksTheMyo() {
        fillSlots();
        addDialler();
        startService();
        wearMyo(Arm.RIGHT);
        // On the right arm, fingers spread dials slot 0, fist slot 1, wave in slot 2 and wave out
        // slot 3.
        Pose[] slots = {Pose.FINGERS_SPREAD, Pose.FIST, Pose.WAVE_IN, Pose.WAVE_OUT};
        for (int i = 0; i < 4; i++) {
            gesture(slots[i]);
            Intent call = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_CALL, call.getAction());
            assertEquals("tel:555-000" + i, call.getDataString());
            assertEquals(app.getString(R.string.call_contact, "Contact " + i), ShadowToast.getTextOfLatestToast());
            assertFalse(myo.isUnlocked());
        }
        // One vibration per dialled pose, the first of them short.
        assertEquals(4, myo.getVibrations().size());
        assertEquals(Myo.VibrationType.SHORT, myo.getVibrations().get(0));

        // A locked Myo dials nothing.
        myo.pose(Pose.FIST);
        idle();
        // The locked pose starts no activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void onTheLeftArmTheWavesSwap() {
        fillSlots();
        addDialler();
        startService();
        wearMyo(Arm.LEFT);
        // On the left arm the waves trade slots: wave in dials slot 3 (555-0003) and wave out slot
        // 2 (555-0002).
        gesture(Pose.WAVE_IN);
        assertEquals("tel:555-0003", shadowOf(app).getNextStartedActivity().getDataString());
        gesture(Pose.WAVE_OUT);
        assertEquals("tel:555-0002", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void anEmptySlotOrNoDiallerPlacesNoCall() {
        // Only slot 1 is filled and no dialler exists: fingers spread hits empty slot 0 and toasts
        // no_contact, fist hits slot 1 but finds no calling app and toasts call_error.
        storage.edit().putString("name1", "Ann").putString("number1", "555-0101").commit();
        startService();
        wearMyo(Arm.RIGHT);
        gesture(Pose.FINGERS_SPREAD);
        assertEquals(app.getString(R.string.no_contact), ShadowToast.getTextOfLatestToast());
        gesture(Pose.FIST);
        assertEquals(app.getString(R.string.call_error), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void inCallGesturesMuteSwitchTheSpeakerEndAndAnswer() {
        // With "rejectcall" on, poses during a call act on the call instead of dialling.
        settings.edit().putBoolean("rejectcall", true).commit();
        startService();
        wearMyo(Arm.RIGHT);
        // Off-hook: wave in toggles the microphone mute, wave out turns the speaker on and fist,
        // which here toasts telephony_error, still locks the Myo.
        callState(TelephonyManager.CALL_STATE_OFFHOOK);

        gesture(Pose.WAVE_IN);
        assertTrue(audioManager.isMicrophoneMute());
        assertEquals(app.getString(R.string.mute), ShadowToast.getTextOfLatestToast());
        gesture(Pose.WAVE_IN);
        assertFalse(audioManager.isMicrophoneMute());
        gesture(Pose.WAVE_OUT);
        assertTrue(audioManager.isSpeakerphoneOn());
        assertEquals(app.getString(R.string.speaker_on), ShadowToast.getTextOfLatestToast());
        gesture(Pose.FIST);
        assertEquals(app.getString(R.string.telephony_error), ShadowToast.getTextOfLatestToast());
        assertFalse(myo.isUnlocked());

        // While ringing, fingers spread answers by starting AnswerCallActivity.
        callState(TelephonyManager.CALL_STATE_RINGING);
        gesture(Pose.FINGERS_SPREAD);
        assertEquals(AnswerCallActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withInCallGesturesOffAPoseDuringACallDialsNobody() {
        fillSlots();
        addDialler();
        // With in-call gestures off, a fist during a call dials nobody even though slots and a
        // dialler exist.
        settings.edit().putBoolean("rejectcall", false).commit();
        startService();
        wearMyo(Arm.RIGHT);
        callState(TelephonyManager.CALL_STATE_OFFHOOK);
        gesture(Pose.FIST);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void ringingVibratesTheMyoEveryTwoSecondsUntilAnswered() {
        settings.edit().putBoolean("ringmyo", true).commit();
        startService();
        wearMyo(Arm.RIGHT);
        callState(TelephonyManager.CALL_STATE_RINGING);
        // Ringing gives one long vibration at once and another after two seconds.
        assertEquals(Arrays.asList(Myo.VibrationType.LONG), myo.getVibrations());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(2, myo.getVibrations().size());

        // Once the call is answered, six more seconds add no vibration, so the repeat stops with
        // the ringing.
        callState(TelephonyManager.CALL_STATE_OFFHOOK);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(2, myo.getVibrations().size());
    }

    @Test
    public void aCallTurnsTheSpeakerOnAndIdleRestoresTheAudio() {
        // With "speaker" on, an off-hook call puts the audio in call mode with the speaker on.
        settings.edit().putBoolean("speaker", true).commit();
        startService();
        callState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertEquals(AudioManager.MODE_IN_CALL, audioManager.getMode());
        assertTrue(audioManager.isSpeakerphoneOn());
        // Muted by the test, not the service, to show that going idle clears any mute.
        audioManager.setMicrophoneMute(true);

        callState(TelephonyManager.CALL_STATE_IDLE);
        // Idle restores normal mode, turns the speaker off and unmutes.
        assertEquals(AudioManager.MODE_NORMAL, audioManager.getMode());
        assertFalse(audioManager.isSpeakerphoneOn());
        assertFalse(audioManager.isMicrophoneMute());
    }
}
