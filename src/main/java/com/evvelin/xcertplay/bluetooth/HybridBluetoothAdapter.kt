/*
 * Puts the phone's Bluetooth side on a USB dongle when one is attached and on the platform radio
 * otherwise. The dongle adapter is created with this adapter wherever the USB service exists, even
 * with no dongle attached yet, and then kept: its own USB receivers bring it up and down as the
 * dongle comes and goes.
 */
package com.evvelin.xcertplay.bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.hardware.usb.UsbManager
import com.evvelin.xcertplay.usbbt.UsbBtBluetoothAdapter

class HybridBluetoothAdapter(internal val appContext: Context) {
    private val usbManager: UsbManager? =
        runCatching { appContext.getSystemService(Context.USB_SERVICE) as? UsbManager }.getOrNull()

    /** The USB dongle adapter, or null where there is no USB service. */
    val usbDongle: UsbBtBluetoothAdapter? = usbManager?.let { UsbBtBluetoothAdapter(appContext) }

    private val platform: BluetoothAdapter?
        get() = runCatching {
            (appContext.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
        }.getOrNull()

    /** The dongle while one is attached, otherwise nothing (the platform radio is reported by name only). */
    private val attachedDongle: UsbBtBluetoothAdapter? get() = usbDongle?.takeIf { it.isSupported }

    val isSupported: Boolean get() = attachedDongle != null || platform != null

    val isEnabled: Boolean
        get() = usbDongle?.isEnabled == true || runCatching { platform?.isEnabled == true }.getOrDefault(false)

    val adapterName: String
        get() = attachedDongle?.adapterName ?: if (platform != null) "Platform" else "none"

    /**
     * Brings up the dongle when one is attached (it may first ask for USB permission and return
     * false); without a dongle it tells whether the platform radio is on. Blocks: call it off the
     * main thread.
     */
    fun enable(): Boolean =
        attachedDongle?.enable() ?: runCatching { platform?.isEnabled == true }.getOrDefault(false)
}
