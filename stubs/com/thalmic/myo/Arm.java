/*
 * Stand-in for the Myo SDK's Arm (not served by any registry): the arm the Myo is synced to.
 */
package com.thalmic.myo;

public enum Arm {
    LEFT, RIGHT, UNKNOWN
}
