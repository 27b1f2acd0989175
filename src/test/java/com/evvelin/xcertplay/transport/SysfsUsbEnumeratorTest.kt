/*
 * Builds fake sysfs device directories under a temporary root and checks that SysfsUsbEnumerator
 * reads their attribute files into device records. enumerate lists the complete devices sorted by
 * bus and then device number. findMatching filters that list through a matcher such as
 * IphoneUsbMatcher.appleVendor().
 */
package com.evvelin.xcertplay.transport

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File

/** Reads a made-up sysfs tree in a temporary folder, never the machine's own. */
class SysfsUsbEnumeratorTest {
    @get:Rule
    val temp = TemporaryFolder()

    private fun device(name: String, vararg attributes: Pair<String, String>) {
        val dir = File(temp.root, name).apply { mkdirs() }
        // Each value ends in a newline, as sysfs files do, so the reader has to trim it before
        // parsing.
        attributes.forEach { (key, value) -> File(dir, key).writeText("$value\n") }
    }

    @Test
    fun listsTheAppleDeviceOfAMadeUpTree() {
        device("usb1", "idVendor" to "1d6b", "idProduct" to "0002", "busnum" to "1", "devnum" to "1", "product" to "xHCI Host Controller")
        device("1-1", "idVendor" to "05ac", "idProduct" to "12a8", "busnum" to "1", "devnum" to "5",
            "manufacturer" to "Apple Inc.", "product" to "iPhone", "serial" to "00008030")
        // This is an interface directory with the same ids, and single() passes only if it is not
        // reported beside 1-1.
        device("1-1:1.0", "idVendor" to "05ac", "idProduct" to "12a8", "busnum" to "1", "devnum" to "5")
        val iphone = SysfsUsbEnumerator(temp.root).findMatching(IphoneUsbMatcher.appleVendor()).single()
        assertEquals("1-1", iphone.sysfsName)
        assertEquals(0x12a8, iphone.productId)
        assertEquals("iPhone", iphone.product)
        // Bus 1 and device 5 become a usbfs path, with each number padded to three digits.
        assertEquals("/dev/bus/usb/001/005", iphone.usbfsPath)
    }

    @Test
    fun skipsIncompleteEntriesAndSortsByBusThenDevice() {
        device("2-1", "idVendor" to "05ac", "idProduct" to "12a8", "busnum" to "2", "devnum" to "3", "product" to " ")
        device("1-2", "idVendor" to "0bda", "idProduct" to "8771", "busnum" to "1", "devnum" to "9")
        device("1-1", "idVendor" to "05ac", "idProduct" to "1234", "busnum" to "1", "devnum" to "4")
        // An unparseable hex vendor id here, a missing busnum below, and a plain file all make
        // their entries drop out.
        device("1-3", "idVendor" to "zz", "idProduct" to "0001", "busnum" to "1", "devnum" to "6")
        device("1-4", "idVendor" to "05ac", "idProduct" to "0001", "devnum" to "7")
        File(temp.root, "stray-file").writeText("x")
        val devices = SysfsUsbEnumerator(temp.root).enumerate()
        // The order is by bus and then device: bus 1 device 4, bus 1 device 9, then bus 2 device
        // 3.
        assertEquals(listOf("1-1", "1-2", "2-1"), devices.map { it.sysfsName })
        // Blank and missing optional strings stay null.
        assertNull(devices[2].product)
        assertNull(devices[0].serial)
        // Only vendor 05ac matches, whatever the product id.
        assertEquals(listOf("1-1", "2-1"), SysfsUsbEnumerator(temp.root).findMatching(IphoneUsbMatcher.appleVendor()).map { it.sysfsName })
        assertTrue(SysfsUsbEnumerator(File(temp.root, "absent")).enumerate().isEmpty())
    }
}
