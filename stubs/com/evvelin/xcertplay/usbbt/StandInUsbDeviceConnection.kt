/*
 * Stand-in for the USB host's device connection (test class path only): a Robolectric shadow of
 * UsbDeviceConnection that carries the app's control and bulk transfers to the StandInDongle
 * plugged in under the connection's device name. With no such dongle (or after it is pulled out)
 * every transfer fails as on a real host. Tests select it with @Config(shadows = [...]).
 */
package com.evvelin.xcertplay.usbbt

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers

@Implements(UsbDeviceConnection::class)
class StandInUsbDeviceConnection {
    @RealObject
    private lateinit var real: UsbDeviceConnection

    private val dongle: StandInDongle?
        get() = StandInDongle.attached(ReflectionHelpers.getField<UsbDevice>(real, "mDevice").deviceName)

    @Implementation
    fun claimInterface(intf: UsbInterface, force: Boolean): Boolean = dongle != null

    @Implementation
    fun releaseInterface(intf: UsbInterface): Boolean = true

    @Implementation
    fun controlTransfer(requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, length: Int, timeout: Int): Int =
        dongle?.control(requestType, buffer ?: ByteArray(0), length) ?: -1

    @Implementation
    fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int =
        bulkTransfer(endpoint, buffer, 0, length, timeout)

    @Implementation
    fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int =
        dongle?.bulk(endpoint.address, buffer, offset, length, timeout) ?: -1

    @Implementation
    fun close() {}
}
