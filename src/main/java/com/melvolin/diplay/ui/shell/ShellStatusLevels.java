/*
 * Maps raw radio readings to bar counts and a Bluetooth state. cellBars picks one scale by
 * checking which readings lie in a usable range. Each per-technology method returns 0 to 4 bars,
 * and wifiBars returns 0 to 3.
 */
package com.melvolin.diplay.ui.shell;

import kotlin.ranges.RangesKt;

public final class ShellStatusLevels {
    public static final ShellStatusLevels INSTANCE = new ShellStatusLevels();

    private ShellStatusLevels() {
    }

    /**
     * LTE RSRP wins when it is in [-140, -43), then LTE ASU in [1, 64). Anything else falls
     * through to GSM if preferGsm is set, else to CDMA dBm. For example, rsrp 200, asu 99,
     * preferGsm true and gsmSignal 10 give 3 bars.
     */
    public final int cellBars(boolean preferGsm, int gsmSignal, int cdmaDbm, int lteRsrp, int lteAsu) {
        if (lteRsrp >= -140 && lteRsrp < -43) {
            return lteRsrpBars(lteRsrp);
        }
        if (lteAsu >= 1 && lteAsu < 64) {
            return lteAsuBars(lteAsu);
        }
        if (preferGsm) {
            return gsmBars(gsmSignal);
        }
        return cdmaBars(cdmaDbm);
    }

    public final int wifiBars(int rssi) {
        if (rssi <= -100) {
            return 0;
        }
        if (rssi >= -55) {
            return 3;
        }
        // Linear between the cut-offs with integer division rounding down: -70 gives 90/45 = 2 and
        // -86 gives 42/45 = 0.
        return RangesKt.coerceIn(((rssi + 100) * 3) / 45, 0, 3);
    }

    public final ShellBluetooth bluetooth(boolean enabled, boolean connected, boolean audio) {
        if (!enabled) {
            return ShellBluetooth.OFF;
        }
        // An audio link alone also counts as connected.
        if (connected || audio) {
            return ShellBluetooth.CONNECTED;
        }
        return ShellBluetooth.ON;
    }

    public final int gsmBars(int asu) {
        // 99 is treated as no signal, like 0 and 1.
        if (asu == 99 || asu <= 1) {
            return 0;
        }
        if (asu >= 12) {
            return 4;
        }
        if (asu >= 8) {
            return 3;
        }
        if (asu >= 5) {
            return 2;
        }
        return 1;
    }

    public final int cdmaBars(int dbm) {
        // A non-negative value or one below -120 counts as invalid and gives 0.
        if (dbm >= 0 || dbm < -120) {
            return 0;
        }
        if (dbm >= -75) {
            return 4;
        }
        if (dbm >= -85) {
            return 3;
        }
        if (dbm >= -95) {
            return 2;
        }
        if (dbm >= -100) {
            return 1;
        }
        return 0;
    }

    public final int lteAsuBars(int asu) {
        if (asu >= 16) {
            return 4;
        }
        if (asu >= 12) {
            return 3;
        }
        if (asu >= 8) {
            return 2;
        }
        if (asu >= 1) {
            return 1;
        }
        return 0;
    }

    public final int lteRsrpBars(int rsrp) {
        if (rsrp >= -85) {
            return 4;
        }
        if (rsrp >= -95) {
            return 3;
        }
        if (rsrp >= -105) {
            return 2;
        }
        if (rsrp >= -115) {
            return 1;
        }
        return 0;
    }
}
