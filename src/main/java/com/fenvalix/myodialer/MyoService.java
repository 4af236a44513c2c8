/*
 * Runs a foreground service that links a Myo armband to the phone, turning unlocked Myo poses into
 * call actions and tracking the phone's call state. PoseListener receives Hub events, keeps mMyo
 * current, updates the ongoing notification and, in onPose, picks an action table from the
 * callerActive and pendingCall flags. The phone state listener sets those flags, starts the
 * TimeHandler ring loop, and saves and restores audio settings around each call. onCreate sets up
 * storage, audio, telephony, the Hub and the notification builder, and the other methods rely on
 * that setup.
 */
package com.fenvalix.myodialer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.thalmic.myo.AbstractDeviceListener;
import com.thalmic.myo.Arm;
import com.thalmic.myo.DeviceListener;
import com.thalmic.myo.Hub;
import com.thalmic.myo.Myo;
import com.thalmic.myo.Pose;
import com.thalmic.myo.XDirection;
import com.thalmic.myo.scanner.ScanActivity;

import java.lang.reflect.Method;

public class MyoService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * PREFS_NAME is the private preferences file that holds the contact slots and the saved Myo
     * address, while user settings such as autoconnect, ringmyo, rejectcall and speaker are read
     * from the default shared preferences.
     */
    private static final String PREFS_NAME = "MyoDialer", TAG = "Myo Dialer", MYO_TAG = "Myo";
    private Context mContext;
    private SharedPreferences storage, sharedPref;
    private Hub hub;
    private AudioManager audioManager;
    private TelephonyManager telManager;
    private Toast mToast;

    /**
     * When true, onCreate and onDestroy skip all Hub work and onCreate only shows a toast, so hub
     * is never assigned.
     */
    private boolean EMULATOR_MODE = false;
    private boolean hubIsInit = false;
    private DeviceListener myoPoseListener = new PoseListener();
    private Myo mMyo;

    private TimeHandler timeHandler = new TimeHandler();

    /**
     * callerActive is true from ringing or off-hook until the phone returns to idle, and
     * pendingCall is true only while ringing; together they choose which pose table onPose uses.
     */
    private boolean callerActive = false;
    private boolean pendingCall = false;
    /**
     * These hold the audio state to restore when a call ends; onCreate captures them first and
     * each off-hook capture replaces them.
     */
    private boolean oldMicrophoneMuteState;
    private boolean oldSpeakerphoneState;
    private int oldAudioMode;

    /**
     * Lets a client bound in the same process reach this service instance directly and call
     * answerCall or endCall.
     */
    public class SBinder extends Binder {
        public MyoService getService() {
            return MyoService.this;
        }
    }
    private final IBinder mBinder = new SBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mContext = getApplicationContext();
        storage = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        sharedPref.registerOnSharedPreferenceChangeListener(this);
        audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // Capturing at startup means an idle callback that arrives before any off-hook restores
        // these values, not uninitialized defaults.
        oldAudioMode = audioManager.getMode();
        oldSpeakerphoneState = audioManager.isSpeakerphoneOn();
        oldMicrophoneMuteState = audioManager.isMicrophoneMute();

        telManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        telManager.listen(phoneListen, PhoneStateListener.LISTEN_CALL_STATE);

        if (!EMULATOR_MODE) {
            hub = Hub.getInstance();
            // If init fails the service stops and returns at once, so the listener, auto-attach
            // and notification setup below never run.
            hubIsInit = hub.init(this, "com.fenvalix.myodialer");
            if (!hubIsInit) {
                Log.e(MYO_TAG, "Could not initialize the Hub.");
                showToast(getString(R.string.not_initialized));
                stopSelf();
                return;
            }
            // The usage-data flag follows the "datacollection" preference, which defaults to true;
            // onSharedPreferenceChanged keeps it in sync afterwards.
            Hub.getInstance().setSendUsageData(sharedPref.getBoolean("datacollection", true));
            myoPoseListener = new PoseListener();
            hub.addListener(myoPoseListener);

            // Reattach the previously paired Myo if no device is connected yet.
            if (sharedPref.getBoolean("autoconnect", true)) {
                String myoMAC = storage.getString("myoMAC", null);
                if (myoMAC != null) {
                    // Attaching only when the Hub reports no connected devices avoids a second
                    // attach on top of an existing connection.
                    if (hub.getConnectedDevices().isEmpty()) {
                        hub.attachByMacAddress(myoMAC);
                    }
                }
            }
        }
        else {
            showToast("Emulator mode enabled.");
        }

        // Starting foreground notification
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The builder must exist before startNotification, which configures and builds it.
        mNotificationBuilder = new Notification.Builder(this);
        startNotification();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (!EMULATOR_MODE) {
            // The listener is removed before shutdown so no further pose or connection callbacks
            // reach this service.
            hub.removeListener(myoPoseListener);
            hub.shutdown();
        }
        // A queued ring would otherwise keep buzzing the Myo after the service is gone.
        timeHandler.removeMessages(1);
        // LISTEN_NONE stops call-state callbacks, so no new ring loop can be started after
        // destruction.
        telManager.listen(phoneListen, PhoneStateListener.LISTEN_NONE);
        sharedPref.unregisterOnSharedPreferenceChangeListener(this);
    }

    private Notification.Builder mNotificationBuilder;
    private NotificationManager mNotificationManager;
    private int notifyId = 1;
    private static final int NOTIFICATION_NO_MYO = 0, NOTIFICATION_SYNC = 1, NOTIFICATION_NORMAL = 2;

    /**
     * Chooses the first notification from mMyo: null gives the no-Myo text with a tap that opens
     * ScanActivity, an unknown arm gives the sync text, and otherwise the normal text opens
     * MyoDialer; startForeground posts it as an ongoing, minimum-priority notification.
     */
    private void startNotification() {
        PendingIntent openIntent = PendingIntent.getActivity(this, 0, new Intent(this, MyoDialer.class), PendingIntent.FLAG_UPDATE_CURRENT);
        String notifyText = getString(R.string.notify_normal);
        if (mMyo == null) {
            openIntent = PendingIntent.getActivity(this, 0, new Intent(this, ScanActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
            notifyText = getString(R.string.notify_nomyo);
        }
        else if (mMyo != null && mMyo.getArm() == Arm.UNKNOWN) {
            notifyText = getString(R.string.notify_sync);
        }

        mNotificationBuilder.setOngoing(true)
                .setPriority(Notification.PRIORITY_MIN)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(notifyText)
                .setSmallIcon(R.drawable.myodialer_notify)
                .setContentIntent(openIntent);
        startForeground(notifyId, mNotificationBuilder.build());
    }

    /**
     * Maps the three mode constants to the same texts as startNotification, where only NO_MYO
     * changes the tap target to ScanActivity, and reposts under notifyId so the existing
     * notification is replaced.
     */
    private void setNotificationText(int mode) {
        PendingIntent openIntent = PendingIntent.getActivity(this, 0, new Intent(this, MyoDialer.class), PendingIntent.FLAG_UPDATE_CURRENT);
        String newText = getString(R.string.notify_normal);
        if (mode == NOTIFICATION_NO_MYO) {
            openIntent = PendingIntent.getActivity(this, 0, new Intent(this, ScanActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
            newText = getString(R.string.notify_nomyo);
        }
        else if (mode == NOTIFICATION_SYNC) {
            newText = getString(R.string.notify_sync);
        }
        if (mNotificationBuilder != null && mNotificationManager != null) {
            mNotificationBuilder.setContentText(newText).setContentIntent(openIntent);
        }
        mNotificationManager.notify(notifyId, mNotificationBuilder.build());
    }

    /**
     * Dials the stored contact at the given slot.
     * @param num - the index of the stored contact to call
     */
    private void startCall(int num) {
        ContactEntry selectedEntry = readStorage(num);
        // An empty slot comes back from readStorage with null fields, so a missing name or number
        // only shows a toast and dials nothing.
        if (selectedEntry.name == null || selectedEntry.number == null) {
            showToast(getString(R.string.no_contact));
        }
        else {
            if (mMyo != null) {
                // A short vibration confirms on the armband that the pose was accepted before the
                // call starts.
                mMyo.vibrate(Myo.VibrationType.SHORT);
            }
            Intent phone = new Intent(Intent.ACTION_CALL);
            // NEW_TASK is needed because the activity is started from a service context, not from
            // an activity.
            phone.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            phone.setData(Uri.parse("tel:" + selectedEntry.number));
            // If no installed activity handles the tel: URI, an error toast is shown instead of
            // starting the intent.
            if (phone.resolveActivity(getPackageManager()) != null) {
                startActivity(phone);
                showToast(getString(R.string.call_contact, selectedEntry.name));
            }
            else {
                showToast(getString(R.string.call_error));
            }
        }
    }

    /**
     * Handles loading the answer call activity.
     */
    public void answerCall() {
        showToast(getString(R.string.call_answer));
        Intent intent = new Intent(this,AnswerCallActivity.class);
        // NEW_TASK is required when starting from a service, CLEAR_TASK replaces any existing task
        // for the answer screen, and EXCLUDE_FROM_RECENTS keeps it out of the recent-apps list.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Handles terminating an existing call.
     */
    public void endCall() {
        try {
            // Uses reflection to call the private getITelephony method on the TelephonyManager's
            // runtime class, then invokes endCall on the object it returns; any exception along
            // the way, including a missing method, ends in the telephony error toast.
            Class classTelephony = Class.forName(telManager.getClass().getName());
            Method methodGetITelephony = classTelephony.getDeclaredMethod("getITelephony");
            methodGetITelephony.setAccessible(true);
            Object telephonyInterface;
            telephonyInterface = methodGetITelephony.invoke(telManager);
            Class telephonyInterfaceClass = Class.forName(telephonyInterface.getClass().getName());
            Method methodEndCall = telephonyInterfaceClass.getDeclaredMethod("endCall");
            methodEndCall.invoke(telephonyInterface);
            showToast(getString(R.string.call_ended));
        }
        catch (Exception e) {
            showToast(getString(R.string.telephony_error));
        }
    }

    /**
     * Reads from storage to get detailed information about a single
     * entry of ContactSet.
     *
     * @param num - the index of desired entry
     * @return detail of desired entry
     */
    private ContactEntry readStorage(int num) {
        // Keys are built from the slot index, so num 2 reads "name2" and "number2"; a missing key
        // yields null.
        String getName = storage.getString("name" + num, null);
        String getNumber = storage.getString("number" + num, null);
        return new ContactEntry(getName, getNumber);
    }

    private void showToast(String text) {
        try {
            // One Toast is reused so a new message replaces the one on screen instead of queueing
            // behind it.
            if (mToast == null) {
                mToast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
            }
            else {
                mToast.setText(text);
            }
            mToast.show();
        }
        catch (Exception e) {
        }
    }

    private class TimeHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Each delayed message checks that the phone is still ringing, so the loop stops on
            // its own once the call is answered, rejected or missed.
            if (msg.what == 1 && telManager.getCallState() == TelephonyManager.CALL_STATE_RINGING) {
                ringMyo();
            }
        }

        /**
         * Handler-based Myo ringer. Will vibrate your Myo for every two
         * seconds an incoming call is active.
         */
        public void ringMyo() {
            // Clearing pending messages first keeps repeated calls from starting parallel loops;
            // from a ring at 0 ms it vibrates and queues 2000 ms, and if still ringing vibrates
            // again and queues 4000 ms.
            this.removeMessages(1);
            if (mMyo != null) {
                mMyo.vibrate(Myo.VibrationType.LONG);
            }
            this.sendMessageDelayed(this.obtainMessage(1), 2000);
        }
    }

    /**
     * Maps Myo connection and pose events to dialer actions.
     */
    private class PoseListener extends AbstractDeviceListener {
        @Override
        public void onAttach(Myo myo, long timestamp) {
            // Remember the attached Myo's address for auto-connect.
            mMyo = myo;
            // commit writes synchronously, and the stored address is what onCreate uses to
            // auto-attach on the next start.
            SharedPreferences.Editor editor = storage.edit();
            editor.putString("myoMAC", mMyo.getMacAddress());
            editor.commit();
            // An unknown arm means the Myo is attached but not yet synced, so the notification
            // asks the user to sync.
            if (myo.getArm() == Arm.UNKNOWN) {
                setNotificationText(NOTIFICATION_SYNC);
            }
            else {
                setNotificationText(NOTIFICATION_NORMAL);
            }
        }

        @Override
        public void onDetach(Myo myo, long timestamp) {
            // Set mMyo to null if it's ever detached
            mMyo = null;
            setNotificationText(NOTIFICATION_NO_MYO);
        }

        @Override
        public void onConnect(Myo myo, long timestamp) {
            // The same Myo reference is kept on connect as on attach, since startCall and ringMyo
            // vibrate through mMyo.
            mMyo = myo;
            showToast(getString(R.string.myo_connected));
            if (myo.getArm() == Arm.UNKNOWN) {
                setNotificationText(NOTIFICATION_SYNC);
            }
            else {
                setNotificationText(NOTIFICATION_NORMAL);
            }
        }

        @Override
        public void onDisconnect(Myo myo, long timestamp) {
            // Clearing mMyo makes startCall and ringMyo skip vibration while no Myo is connected.
            mMyo = null;
            showToast(getString(R.string.myo_disconnected));
            setNotificationText(NOTIFICATION_NO_MYO);
        }

        @Override
        public void onArmSync(Myo myo, long timestamp, Arm arm, XDirection xDirection) {
            setNotificationText(NOTIFICATION_NORMAL);
        }

        @Override
        public void onArmUnsync(Myo myo, long timestamp) {
            setNotificationText(NOTIFICATION_SYNC);
        }

        @Override
        public void onUnlock(Myo myo, long timestamp) {
            showToast(getString(R.string.myo_unlocked));
        }

        @Override
        public void onPose(Myo myo, long timestamp, Pose pose) {
            // Do gesture swapping if your Myo is in the left arm.
            if (myo.getArm() == Arm.LEFT) {
                if (pose == Pose.WAVE_IN) {
                    pose = Pose.WAVE_OUT;
                } else if (pose == Pose.WAVE_OUT) {
                    pose = Pose.WAVE_IN;
                }
            }
            if (myo.isUnlocked()) {
                // If there is a ringing or ongoing call
                if (callerActive && sharedPref.getBoolean("rejectcall", false)) {
                    // If the call is already in progress
                    if (!pendingCall) {
                        switch (pose) {
                            case FIST:
                                // Disconnect call
                                endCall();
                                // Each handled pose locks the Myo, so another action needs a fresh
                                // unlock; unhandled poses leave it unlocked.
                                myo.lock();
                                break;
                            case WAVE_IN:
                                // Toggle microphone mute
                                if (audioManager.isMicrophoneMute()) {
                                    showToast(getString(R.string.unmute));
                                }
                                else {
                                    showToast(getString(R.string.mute));
                                }
                                audioManager.setMicrophoneMute(!audioManager.isMicrophoneMute());
                                myo.lock();
                                break;
                            case WAVE_OUT:
                                // Toggle speakerphone
                                if (audioManager.isSpeakerphoneOn()) {
                                    showToast(getString(R.string.speaker_off));
                                }
                                else {
                                    showToast(getString(R.string.speaker_on));
                                }
                                audioManager.setSpeakerphoneOn(!audioManager.isSpeakerphoneOn());
                                myo.lock();
                                break;
                        }
                    }
                    else {
                        // Incoming call
                        switch (pose) {
                            case FIST:
                                // Reject call
                                endCall();
                                myo.lock();
                                break;
                            case FINGERS_SPREAD:
                                // Answer call
                                answerCall();
                                myo.lock();
                                break;
                        }
                    }
                }
                else if (!callerActive) {
                    // No active call: dial a stored contact
                    switch (pose) {
                        case FIST:
                            startCall(1);
                            myo.lock();
                            break;
                        case WAVE_IN:
                            startCall(2);
                            myo.lock();
                            break;
                        case WAVE_OUT:
                            startCall(3);
                            myo.lock();
                            break;
                        case FINGERS_SPREAD:
                            startCall(0);
                            myo.lock();
                            break;
                    }
                }
            }
        }
    }

    private PhoneStateListener phoneListen = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                // listen for rings
                callerActive = true;
                pendingCall = true;
                // The ring loop runs only if the "ringmyo" preference is on; it defaults to off.
                if (sharedPref.getBoolean("ringmyo", false)) {
                    timeHandler.ringMyo();
                }
            }
            else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                // call in progress
                callerActive = true;
                pendingCall = false;
                // Audio state is captured before the speaker preference is applied, so the idle
                // branch restores the settings from before the call.
                oldAudioMode = audioManager.getMode();
                oldSpeakerphoneState = audioManager.isSpeakerphoneOn();
                oldMicrophoneMuteState = audioManager.isMicrophoneMute();
                if (sharedPref.getBoolean("speaker", false)) {
                    // With the "speaker" preference on, the mode is set to in-call before
                    // speakerphone is enabled.
                    audioManager.setMode(AudioManager.MODE_IN_CALL);
                    audioManager.setSpeakerphoneOn(true);
                }
            }
            else if (state == TelephonyManager.CALL_STATE_IDLE) {
                // call ended, restore audio state
                audioManager.setMode(oldAudioMode);
                audioManager.setSpeakerphoneOn(oldSpeakerphoneState);
                audioManager.setMicrophoneMute(oldMicrophoneMuteState);
                callerActive = false;
                pendingCall = false;
            }
        }
    };

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only "datacollection" is handled; the hubIsInit check keeps the Hub untouched when init
        // failed or emulator mode is on.
        if (key.equals("datacollection")) {
            if (hubIsInit && !EMULATOR_MODE) {
                Hub.getInstance().setSendUsageData(sharedPref.getBoolean("datacollection", true));
            }
        }
    }
}
