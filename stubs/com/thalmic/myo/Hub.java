/*
 * Stand-in for the Hub of Thalmic's Myo SDK, which no registry serves. It links the app to the
 * stand-in armband (Myo) and hands the armband's events to the listeners a moment later on the
 * main thread, as the real armband's events arrive.
 */
package com.thalmic.myo;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Hub {
    private static Hub instance;

    private final List<DeviceListener> listeners = new ArrayList<>();
    final List<Myo> connectedDevices = new ArrayList<>();
    private boolean sendUsageData;

    public static Hub getInstance() {
        if (instance == null) {
            instance = new Hub();
        }
        return instance;
    }

    /**
     * The Myo talks Bluetooth LE, so a phone without it cannot use the Hub.
     */
    public boolean init(Context context, String applicationIdentifier) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public void setSendUsageData(boolean sendUsageData) {
        this.sendUsageData = sendUsageData;
    }

    public boolean isSendingUsageData() {
        return sendUsageData;
    }

    public void addListener(DeviceListener listener) {
        listeners.add(listener);
    }

    public void removeListener(DeviceListener listener) {
        listeners.remove(listener);
    }

    public void shutdown() {
        listeners.clear();
        connectedDevices.clear();
    }

    public List<Myo> getConnectedDevices() {
        return new ArrayList<>(connectedDevices);
    }

    /**
     * Attaches the Myo with this address; onAttach follows. The Myo is returned so that its
     * armband's part can be played.
     */
    public Myo attachByMacAddress(String macAddress) {
        Myo myo = new Myo(this, macAddress);
        deliver(() -> { }, (listener, timestamp) -> listener.onAttach(myo, timestamp));
        return myo;
    }

    interface Event {
        void sendTo(DeviceListener listener, long timestamp);
    }

    /**
     * Never inside the caller's own call: the armband's state changes and its event reaches every
     * listener once the main thread gets to it.
     */
    void deliver(Runnable change, Event event) {
        new Handler(Looper.getMainLooper()).post(() -> {
            change.run();
            long timestamp = System.currentTimeMillis();
            for (DeviceListener listener : new ArrayList<>(listeners)) {
                event.sendTo(listener, timestamp);
            }
        });
    }
}
