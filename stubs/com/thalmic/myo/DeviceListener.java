/*
 * Stand-in for the Myo SDK's DeviceListener (not served by any registry): the armband's events
 * that the app listens to.
 */
package com.thalmic.myo;

public interface DeviceListener {
    void onAttach(Myo myo, long timestamp);

    void onDetach(Myo myo, long timestamp);

    void onConnect(Myo myo, long timestamp);

    void onDisconnect(Myo myo, long timestamp);

    void onArmSync(Myo myo, long timestamp, Arm arm, XDirection xDirection);

    void onArmUnsync(Myo myo, long timestamp);

    void onUnlock(Myo myo, long timestamp);

    void onPose(Myo myo, long timestamp, Pose pose);
}
