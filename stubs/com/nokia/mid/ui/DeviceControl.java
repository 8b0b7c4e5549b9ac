package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's DeviceControl, which no registry serves: there is no vibration
 * motor here, so it prints what the phone would do.
 */
public class DeviceControl
{
    public static void startVibra(int frequency, long duration)
    {
        System.out.println("vibra " + frequency + " for " + duration + " ms");
    }
}
