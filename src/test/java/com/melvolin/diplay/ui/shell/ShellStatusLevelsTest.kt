/*
 * Checks how ShellStatusLevels maps raw signal readings to bar counts and Bluetooth flags to a
 * ShellBluetooth state. Cell bars come from the first source whose reading is in range, falling
 * through to the next.
 */
package com.melvolin.diplay.ui.shell

import org.junit.Assert.assertEquals
import org.junit.Test

class ShellStatusLevelsTest {
    private val levels = ShellStatusLevels.INSTANCE

    @Test
    fun cellSignalComesFromTheFirstValidSource() {
        assertEquals(3, levels.cellBars(true, 99, -120, -90, 99))
        // Out-of-range RSRP falls through to ASU, then to GSM or CDMA.
        assertEquals(2, levels.cellBars(true, 99, -120, -43, 8))
        assertEquals(4, levels.cellBars(true, 12, -60, Int.MAX_VALUE, 64))
        assertEquals(4, levels.cellBars(false, 0, -60, Int.MAX_VALUE, 0))
        // 99 yields no bars.
        assertEquals(0, levels.gsmBars(99))
        assertEquals(0, levels.cdmaBars(0))
        assertEquals(1, levels.cdmaBars(-100))
        // -116 is still too weak for one bar.
        assertEquals(0, levels.lteRsrpBars(-116))
    }

    @Test
    fun wifiAndBluetoothLevels() {
        assertEquals(0, levels.wifiBars(-100))
        // -56 gives 2 bars but -55 gives 3, so the step lies between them.
        assertEquals(2, levels.wifiBars(-56))
        assertEquals(1, levels.wifiBars(-70 - 15))
        assertEquals(3, levels.wifiBars(-55))
        // With the first flag false the state is OFF, whatever the others say.
        assertEquals(ShellBluetooth.OFF, levels.bluetooth(false, true, true))
        assertEquals(ShellBluetooth.CONNECTED, levels.bluetooth(true, false, true))
        // With the third flag false, an enabled adapter is only ON.
        assertEquals(ShellBluetooth.ON, levels.bluetooth(true, false, false))
    }
}
