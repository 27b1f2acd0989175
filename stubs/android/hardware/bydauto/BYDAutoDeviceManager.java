// Stand-in for BYD's android.hardware.bydauto.BYDAutoDeviceManager (the car's device manager;
// test class path only). setIntArray(deviceType, featureIds, values) writes one value per feature
// of a device and answers 0, or -1 for a device it does not know (only the audio device is here),
// ids and values of different counts, or a value outside a feature's 0..15 range. The values
// written are kept per feature, and each write is told on stderr (stdout belongs to the caller).
package android.hardware.bydauto;

import android.content.Context;
import android.hardware.bydauto.audio.BYDAutoAudioDevice;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public final class BYDAutoDeviceManager {
    private static BYDAutoDeviceManager instance;

    private final Map<Integer, Integer> audioFeatures = new HashMap<>();

    private BYDAutoDeviceManager() {}

    public static synchronized BYDAutoDeviceManager getInstance(Context context) {
        if (context == null) throw new NullPointerException("context");
        if (instance == null) instance = new BYDAutoDeviceManager();
        return instance;
    }

    public synchronized int setIntArray(int deviceType, int[] featureIds, int[] values) {
        if (deviceType != BYDAutoAudioDevice.DEVICE_TYPE || featureIds.length != values.length) return -1;
        for (int value : values) {
            if (value < 0 || value > 15) return -1;
        }
        for (int i = 0; i < featureIds.length; i++) audioFeatures.put(featureIds[i], values[i]);
        System.err.println("bydauto audio " + Arrays.toString(featureIds) + " = " + Arrays.toString(values));
        return 0;
    }
}
