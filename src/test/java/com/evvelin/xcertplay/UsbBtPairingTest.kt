/*
 * Checks UsbBtPairingUiRouter, which puts a Bluetooth numeric-comparison question in a dialog on
 * the screen in front and gives each answer to a callback. The first test drives route directly: a
 * decline, a countdown that accepts by itself, and an immediate accept when no screen is resumed.
 * The second starts CarPlayHostActivity with a USB Bluetooth controller attached and follows the
 * dongle's pairing callback to the same dialog. The main looper is idled after each question
 * because the dialog appears only once it runs.
 */
package com.evvelin.xcertplay

import android.app.AlertDialog
import android.content.DialogInterface
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.view.View
import com.evvelin.xcertplay.bluetooth.CarPlayBluetoothManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class UsbBtPairingTest {
    /**
     * Searches the dialog's view tree for views whose text contains the given string, ignoring
     * case.
     */
    private fun shows(dialog: AlertDialog, text: String) =
        ArrayList<View>().also { dialog.window!!.decorView.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.isNotEmpty()

    @Test
    fun numericComparisonIsAskedOnTheForegroundScreen() {
        val answers = mutableListOf<Boolean>()
        // setup takes the activity to resumed, which makes it the screen the router shows dialogs
        // on.
        val screen = Robolectric.buildActivity(DiPlayActivity::class.java).setup()
        // Unregistering another screen keeps this one.
        UsbBtPairingUiRouter.unregister(Robolectric.buildActivity(DiPlayActivity::class.java).get())
        // The number is shown zero-padded to six digits: 4321 appears as "004321".
        UsbBtPairingUiRouter.route("00:11:22:33:44:55", 4321) { answers += it }
        ShadowLooper.idleMainLooper()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertTrue(shows(dialog, "Bluetooth pairing"))
        assertTrue(shows(dialog, "Confirm that 00:11:22:33:44:55 shows this number:"))
        assertTrue(shows(dialog, "004321"))
        // The negative button answers false, exactly once.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(listOf(false), answers)

        // Unanswered, the dialog confirms after its countdown, once.
        UsbBtPairingUiRouter.route("00:11:22:33:44:55", 7) { answers += it }
        ShadowLooper.idleMainLooper()
        val second = ShadowDialog.getLatestDialog() as AlertDialog
        // The countdown text is still showing after 20 s. By 31 s the dialog has closed, adding a
        // single true.
        ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.SECONDS)
        assertTrue(shows(second, "Accepted automatically in "))
        ShadowLooper.idleMainLooper(11, java.util.concurrent.TimeUnit.SECONDS)
        assertFalse(second.isShowing)
        assertEquals(listOf(false, true), answers)

        // Without a foreground screen the pairing is confirmed at once (Just Works).
        screen.pause()
        // With the only screen paused, route answers true synchronously, without idling the
        // looper.
        UsbBtPairingUiRouter.route("00:11:22:33:44:55", 1) { answers += it }
        assertEquals(listOf(false, true, true), answers)
    }

    @Test
    fun carPlayScreenSendsTheDonglesPairingQuestionsToTheScreen() {
        val app = RuntimeEnvironment.getApplication()
        // A Bluetooth controller (class 224/1/1) on USB, already permitted.
        val dongle = UsbDevice.Builder("stand-in-dongle", 0x0bda, 0x8771, 224, 1, 1, "Realtek", "Bluetooth", "1.0",
            emptyArray(), "1", false, false, false, false, false)
            .build(object : IUsbSerialReader.Stub() { override fun getSerial(packageName: String?) = "1" })
        // The true flag grants permission for the device.
        shadowOf(app.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(dongle, true)
        val screen = Robolectric.buildActivity(CarPlayHostActivity::class.java).setup()
        val hybrid = CarPlayBluetoothManager.get(app)
        // Starting the host activity has already set the dongle's pairing callback, and installOn
        // leaves that same object in place.
        val callback = hybrid.usbDongle!!.pairingUiCallback!!
        UsbBtPairingUiRouter.installOn(hybrid)
        assertSame(callback, hybrid.usbDongle!!.pairingUiCallback)

        val answers = mutableListOf<Boolean>()
        // Calling the callback reaches a dialog as route does, and the positive button answers
        // true.
        callback.onNumericComparison("00:11:22:33:44:55", 123456) { answers += it }
        ShadowLooper.idleMainLooper()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(shows(dialog, "123456"))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(listOf(true), answers)
        screen.pause().stop().destroy()
    }
}
