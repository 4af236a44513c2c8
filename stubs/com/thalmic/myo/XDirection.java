/*
 * Stand-in for the Myo SDK's XDirection (not served by any registry): which way the Myo's x axis
 * points on the arm.
 */
package com.thalmic.myo;

public enum XDirection {
    TOWARD_WRIST, TOWARD_ELBOW, UNKNOWN
}
