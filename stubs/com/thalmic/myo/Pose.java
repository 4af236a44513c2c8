/*
 * Stand-in for the Myo SDK's Pose (not served by any registry): the gestures the app acts on.
 */
package com.thalmic.myo;

public enum Pose {
    /**
     * Lacks the SDK's REST, DOUBLE_TAP, UNKNOWN.
     */
    FIST, WAVE_IN, WAVE_OUT, FINGERS_SPREAD
}
