// Stand-in for BYD's android.hardware.bydauto.audio.BYDAutoAudioDevice (the car's audio device
// driver; test class path only): the one audio device, and the device type under which
// BYDAutoDeviceManager writes its features.
package android.hardware.bydauto.audio;

import android.content.Context;

public final class BYDAutoAudioDevice {
    public static final int DEVICE_TYPE = 1006;

    private static BYDAutoAudioDevice instance;

    private BYDAutoAudioDevice() {}

    public static synchronized BYDAutoAudioDevice getInstance(Context context) {
        if (context == null) throw new NullPointerException("context");
        if (instance == null) instance = new BYDAutoAudioDevice();
        return instance;
    }

    public int getDevicetype() {
        return DEVICE_TYPE;
    }
}
