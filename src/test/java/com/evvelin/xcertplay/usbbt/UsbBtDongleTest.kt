package com.evvelin.xcertplay.usbbt

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Parcelable
import com.evvelin.xcertplay.CarPlayHostActivity
import com.evvelin.xcertplay.LegacyConnectionProbe
import com.evvelin.xcertplay.bluetooth.CarPlayBluetoothManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper

/** The stand-in dongle plugged into Robolectric's USB host: detection, self-test, enable, timing. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInUsbDeviceConnection::class])
class UsbBtDongleTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * This is Robolectric's UsbManager, and its shadow is where devices and their permission are
     * added.
     */
    private val usb = app.getSystemService(UsbManager::class.java)!!

    /**
     * Builds a device with one configuration holding a single interface of the given class, so the
     * detector can judge it by device class, interface class or ids.
     */
    private fun otherDevice(name: String, vid: Int, pid: Int, deviceClass: Int, interfaceClass: Int): UsbDevice {
        val config = UsbConfiguration(1, "", 0x80, 50).apply {
            setInterfaces(arrayOf<Parcelable>(UsbInterface(0, 0, "", interfaceClass, 0, 0)))
        }
        return UsbDevice.Builder(name, vid, pid, deviceClass, 0, 0, "", "", "1.0", arrayOf(config), "1",
            false, false, false, false, false)
            .build(object : IUsbSerialReader.Stub() { override fun getSerial(packageName: String?) = "1" })
    }

    @Test
    fun findsDonglesPermittedFirstAndLeavesOtherDevicesOut() {
        val standIn = StandInDongle.plugIn(app, hasPermission = false)
        // A vendor-class dongle known only by its ids, an iPhone and a Realtek id pair on a mass-storage stick.
        val listed = otherDevice("listed", 0x2B89, 0x8771, 0xFF, 0xFF)
        shadowOf(usb).addOrUpdateUsbDevice(listed, true)
        shadowOf(usb).addOrUpdateUsbDevice(otherDevice("iphone", 0x05AC, 0x12A8, 0xE0, 0xE0), true)
        val stick = otherDevice("stick", 0x0BDA, 0x8771, 0, 8)
        shadowOf(usb).addOrUpdateUsbDevice(stick, true)

        val detector = UsbBtDongleDetector(app)
        val dongles = detector.findDongles(usb)
        assertEquals(listOf(listed, standIn.device), dongles.map { it.device })
        assertEquals(listOf("UGREEN / Haylou (0x2b89:0x8771)", "Realtek (0x0bda)"), dongles.map { it.vendorLabel })
        assertEquals(listOf(false, true), dongles.map { it.viaClassCode })
        // The stick shares the Realtek vendor and the 0x8771 product id, but it has device class 0
        // and an interface of class 8, so it is not identified.
        assertNull(detector.identify(stick))
        assertEquals(UsbBtDongleDetector.PermissionState.Granted, detector.ensurePermission(usb, dongles[0]))
    }

    @Test
    fun selfTestReportsTheDongleAddressOrThatItNeedsPermission() {
        val dongle = StandInDongle.plugIn(app, hasPermission = false)
        // Without permission the self-test fails and flags that permission is needed.
        val denied = UsbBtSelfTest.run(app)
        assertFalse(denied.ok)
        assertEquals("NeedsPermission", denied.status)
        assertTrue(denied.needsPermission)

        // Adding the same device again, this time with permission granted.
        shadowOf(usb).addOrUpdateUsbDevice(dongle.device, true)
        val report = UsbBtSelfTest.run(app)
        assertTrue(report.message, report.ok)
        assertEquals(dongle.bdAddr, report.bdAddr)
        assertEquals("Realtek (0x0bda)", report.vendorLabel)
        // The list matches exactly, so the self-test sends these three commands in this order and
        // nothing else.
        assertEquals(listOf(0x0C03, 0x1009, 0x1005), dongle.commands)
    }

    @Test
    fun enableUploadsTheRealtekPatchAndUnpluggingDisables() {
        val dongle = StandInDongle.plugIn(app)
        val hybrid = CarPlayBluetoothManager.get(app)
        val adapter = hybrid.usbDongle!!
        assertTrue(hybrid.enable())

        // The v1 epatch's one patch for ROM ECO 0, its last four bytes replaced by the version stamp.
        val firmware = app.assets.open("usbbt_fw/rtl_bt/rtl8761bu_fw.bin").use { it.readBytes() }
        // Bytes 22 to 621 of the file are the 600 expected bytes, and copyInto then overwrites the
        // last four, at positions 596 to 599, with file bytes 8 to 11.
        val expected = firmware.copyOfRange(22, 622).also { firmware.copyInto(it, 596, 8, 12) }
        assertTrue(dongle.patched)
        assertArrayEquals(expected, dongle.patch.toByteArray())
        // The controller is reset again once patched, then configured and made connectable.
        val afterPatch = dongle.commands.subList(dongle.commands.lastIndexOf(0xFC20), dongle.commands.size)
        assertEquals(listOf(0xFC20, 0x1001, 0x0C03, 0x1009, 0x1005), afterPatch.take(5))
        assertEquals(0x0C1A, afterPatch.last())

        val status = adapter.getStatus()
        assertTrue(status.isEnabled)
        assertTrue(status.hasPermission)
        assertEquals(dongle.bdAddr, status.localBdAddr)
        assertEquals("Realtek (0x0bda)", status.vendorLabel)
        // diagnosticState also serves as the failure message, so a mismatch shows the full text.
        assertTrue(adapter.diagnosticState(), adapter.diagnosticState().startsWith("dongle=vid=0xbda pid=0x8771 Realtek (0x0bda) hciUp=true initSteps="))
        assertEquals("UsbBt(dongle:Realtek (0x0bda))", hybrid.adapterName)
        val probe = LegacyConnectionProbe.report(app)
        // The probe report must include the dongle count, the dongle's ids, its label, its
        // permission and the adapter's own diagnostic text.
        assertTrue(probe, probe.contains("USB-BT dongles=1 [vid=0xbda pid=0x8771 Realtek (0x0bda) permission=true] adapter=[dongle=vid=0xbda"))

        dongle.unplug()
        // Idling the main looper lets the detach handling that was posted there run before the
        // checks.
        ShadowLooper.idleMainLooper()
        assertFalse(adapter.isEnabled)
        assertFalse(hybrid.isEnabled)
        assertNull(adapter.getStatus().localBdAddr)
    }

    @Test
    fun dongleAttachedAfterTheCarPlayScreenOpensComesUpAndAsksThereToPair() {
        // The host activity is created first, so the dongle arrives only after the screen is up.
        val screen = Robolectric.buildActivity(CarPlayHostActivity::class.java).setup()
        val adapter = CarPlayBluetoothManager.get(app).usbDongle!!
        try {
            val dongle = StandInDongle.plugIn(app, realtek = false)
            // Announces the attach with the device in the intent extra, as the USB attach
            // broadcast carries it.
            app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, dongle.device))
            // await idles the main looper repeatedly for up to 10 s, and takeIf turns false into
            // null so that it keeps waiting.
            await("the attached dongle to come up") { adapter.isEnabled.takeIf { it } }
            dongle.phoneConnects()
            val dialog = await("the pairing dialog") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing } }
            // No answer reaches the phone until the dialog is confirmed.
            assertNull(dongle.phone.hostAnswer)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            assertEquals(true, await("the phone to get the answer") { dongle.phone.hostAnswer })
        } finally {
            // The adapter comes from CarPlayBluetoothManager.get, so it is shut down even when an
            // assertion fails.
            adapter.shutdown()
            screen.pause().stop().destroy()
        }
    }

    @Test
    fun timingProbeTimesEachBringUpCommand() {
        val dongle = StandInDongle.plugIn(app)
        val hci = UsbBtHci.open(usb, dongle.device)!!
        try {
            val report = UsbBtTimingProbe(hci).run()
            assertTrue(report.toText(), report.allOk)
            assertEquals(listOf("HCI_Reset", "Read_Local_Version", "Read_BD_ADDR", "Read_Buffer_Size", "Write_Scan_Enable", "Write_Local_Name"),
                report.steps.map { it.name })
            // Every step succeeded on its first attempt.
            assertTrue(report.steps.all { it.attempts == 1 })
            val logs = ShadowLog.getLogsForTag("UsbBtTimingProbe").map { it.msg }
            assertTrue(logs.toString(), logs.any { it.startsWith("Read_Local_Version: OK") && it.endsWith("hciVer=10 mfr=93") })
            assertTrue(logs.any { it.endsWith("addr=${dongle.bdAddr}") })
        } finally {
            hci.close()
        }
        // A closed transport fails fast instead of waiting for the controller.
        assertTrue(hci.sendCommand(HciProtocol.OP_RESET) is UsbBtHci.HciResult.Failed)
    }
}
