/*
 * Stand-in for a Myo armband of Thalmic's Myo SDK, which no registry serves. The app's calls
 * read and lock it; its public armband's part (connect, syncArm, unlock, pose, disconnect) plays
 * the device, each event reaching the Hub's listeners a moment later on the main thread.
 */
package com.thalmic.myo;

import java.util.ArrayList;
import java.util.List;

public class Myo {
    public enum VibrationType { SHORT, LONG }

    private final Hub hub;
    private final String macAddress;
    private Arm arm = Arm.UNKNOWN;
    private boolean unlocked;
    private final List<VibrationType> vibrations = new ArrayList<>();

    Myo(Hub hub, String macAddress) {
        this.hub = hub;
        this.macAddress = macAddress;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public Arm getArm() {
        return arm;
    }

    public boolean isUnlocked() {
        return unlocked;
    }

    public void lock() {
        unlocked = false;
    }

    /**
     * Kept in order, as the armband would buzz them.
     */
    public void vibrate(VibrationType type) {
        // Only records the type; the real Myo SDK sends a vibration command to the armband.
        vibrations.add(type);
    }

    public List<VibrationType> getVibrations() {
        return vibrations;
    }

    public void connect() {
        hub.deliver(() -> hub.connectedDevices.add(this),
                (listener, timestamp) -> listener.onConnect(this, timestamp));
    }

    public void syncArm(Arm arm, XDirection xDirection) {
        hub.deliver(() -> this.arm = arm,
                (listener, timestamp) -> listener.onArmSync(this, timestamp, arm, xDirection));
    }

    public void unlock() {
        hub.deliver(() -> unlocked = true, (listener, timestamp) -> listener.onUnlock(this, timestamp));
    }

    public void pose(Pose pose) {
        hub.deliver(() -> { }, (listener, timestamp) -> listener.onPose(this, timestamp, pose));
    }

    public void disconnect() {
        hub.deliver(() -> hub.connectedDevices.remove(this),
                (listener, timestamp) -> listener.onDisconnect(this, timestamp));
    }
}
