/*
 * Stand-in for the phone's own Nokia UI API class, which no package registry serves.
 * The vibrator is a device: here it has no effect.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    public static void startVibra(int frequency, long duration) {
    }
}
