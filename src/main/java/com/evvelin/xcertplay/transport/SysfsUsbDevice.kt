/*
 * Describes one sysfs USB device; bus 1, device 5 maps to usbfs node /dev/bus/usb/001/005.
 */
package com.evvelin.xcertplay.transport

data class SysfsUsbDevice(
    val sysfsName: String,
    val vendorId: Int,
    val productId: Int,
    val busNumber: Int,
    val deviceNumber: Int,
    val manufacturer: String?,
    val product: String?,
    val serial: String?,
) {
    val usbfsPath: String
        get() = "/dev/bus/usb/%03d/%03d".format(busNumber, deviceNumber)
}
