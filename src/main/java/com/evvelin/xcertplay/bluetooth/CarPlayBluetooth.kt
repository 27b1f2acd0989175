/*
 * The Bluetooth adapter the CarPlay side talks to: it reports whether it is present and running,
 * brings the radio up and down, lists paired and connected phones and opens an RFCOMM stream to a
 * phone's service UUID.
 */
package com.evvelin.xcertplay.bluetooth

import android.content.Context
import com.evvelin.xcertplay.transport.BlockingDuplexByteStream
import java.io.IOException

interface CarPlayBluetooth {
    val isSupported: Boolean
    val isEnabled: Boolean
    val adapterName: String

    /** True once the adapter is running; false while it waits (for example for USB permission). */
    fun enable(): Boolean

    fun disable()

    fun localAddress(context: Context): String?

    fun getPairedDevices(): List<CarPlayBluetoothDevice>

    fun getConnectedDevice(): CarPlayBluetoothDevice?

    /** Opens an RFCOMM stream to the service [uuid] on the phone at [deviceAddress]. */
    @Throws(IOException::class, InterruptedException::class)
    fun openRfcommStream(deviceAddress: String, uuid: String): BlockingDuplexByteStream
}
