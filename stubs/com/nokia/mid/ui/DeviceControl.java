// Stand-in for the Nokia UI API's DeviceControl, written for this project because no registry
// serves that API: the phone's vibrator and backlight, which print what they were asked.
package com.nokia.mid.ui;

public class DeviceControl {
    public static void startVibra(int ms, int amplitude) {
        System.out.println("vibra: " + ms + " ms, amplitude " + amplitude);
    }

    public static void setLights(int light, int level) {
        System.out.println("lights: " + light + " at " + level);
    }
}
