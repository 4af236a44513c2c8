/*
 * Stand-in for the Myo SDK's AbstractDeviceListener (not served by any registry): ignores every
 * event, so a listener overrides only those it wants.
 */
package com.thalmic.myo;

public abstract class AbstractDeviceListener implements DeviceListener {
    @Override
    public void onAttach(Myo myo, long timestamp) {
    }

    @Override
    public void onDetach(Myo myo, long timestamp) {
    }

    @Override
    public void onConnect(Myo myo, long timestamp) {
    }

    @Override
    public void onDisconnect(Myo myo, long timestamp) {
    }

    @Override
    public void onArmSync(Myo myo, long timestamp, Arm arm, XDirection xDirection) {
    }

    @Override
    public void onArmUnsync(Myo myo, long timestamp) {
    }

    @Override
    public void onUnlock(Myo myo, long timestamp) {
    }

    @Override
    public void onPose(Myo myo, long timestamp, Pose pose) {
    }
}
