/*
 * Lists USB devices by reading attribute files under a sysfs directory and building one record per
 * device directory. Interface entries and directories missing any identifier are skipped.
 * Unreadable or blank attributes become null, so a missing required ID drops the device while
 * optional strings simply stay null. Results come sorted by bus, then device number, and matching
 * filters that list by vendor and product ID.
 */
package com.evvelin.xcertplay.transport

import java.io.File

/**
 * Enumerates USB devices from Linux sysfs.
 */
class SysfsUsbEnumerator(
    private val sysfsRoot: File = File("/sys/bus/usb/devices"),
) {
    fun enumerate(): List<SysfsUsbDevice> {
        // A root that cannot be listed (listFiles returns null) yields an empty list rather than
        // an error.
        val devices = sysfsRoot.listFiles()?.mapNotNull { dir -> readDevice(dir) } ?: return emptyList()
        return devices.sortedWith(compareBy<SysfsUsbDevice> { it.busNumber }.thenBy { it.deviceNumber })
    }

    fun findMatching(matcher: IphoneUsbMatcher): List<SysfsUsbDevice> {
        return enumerate().filter { device -> matcher.matches(device.vendorId, device.productId) }
    }

    private fun readDevice(dir: File): SysfsUsbDevice? {
        // Entries containing ':' are interfaces, not devices.
        if (!dir.isDirectory || dir.name.contains(':')) return null
        // Vendor and product IDs are stored as hex text, so a file reading 0a12 gives 2578.
        val vendorId = readHex(dir, "idVendor") ?: return null
        val productId = readHex(dir, "idProduct") ?: return null
        val busNumber = readDecimal(dir, "busnum") ?: return null
        val deviceNumber = readDecimal(dir, "devnum") ?: return null
        return SysfsUsbDevice(
            sysfsName = dir.name,
            vendorId = vendorId,
            productId = productId,
            busNumber = busNumber,
            deviceNumber = deviceNumber,
            manufacturer = readText(dir, "manufacturer"),
            product = readText(dir, "product"),
            serial = readText(dir, "serial"),
        )
    }

    private fun readText(dir: File, name: String): String? = try {
        // Trimming drops the trailing newline sysfs files carry, and a blank result is treated
        // like a missing file.
        File(dir, name).readText().trim().ifEmpty { null }
    } catch (_: Exception) {
        null
    }

    private fun readHex(dir: File, name: String): Int? =
        readText(dir, name)?.toIntOrNull(16)

    private fun readDecimal(dir: File, name: String): Int? =
        readText(dir, name)?.toIntOrNull(10)
}
