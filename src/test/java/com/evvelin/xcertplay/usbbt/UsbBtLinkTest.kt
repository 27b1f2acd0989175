package com.evvelin.xcertplay.usbbt

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.hardware.usb.UsbManager
import android.view.View
import com.evvelin.xcertplay.LoggingGate
import com.evvelin.xcertplay.UsbBtPairingUiRouter
import com.evvelin.xcertplay.bluetooth.CarPlayBluetoothManager
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/** A phone (the stand-in dongle's) pairing with the dock and carrying iAP2 bytes over RFCOMM. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInUsbDeviceConnection::class])
class UsbBtLinkTest {
    private val app = RuntimeEnvironment.getApplication()
    // A CSR dongle, which runs from ROM.
    private val dongle = StandInDongle.plugIn(app, realtek = false)
    private val hybrid = CarPlayBluetoothManager.get(app)
    private val adapter = hybrid.usbDongle!!

    @After
    fun shutDown() = adapter.shutdown()

    private fun pairingDialog(previous: AlertDialog?) = await("the pairing dialog") {
        (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it !== previous && it.isShowing }
    }

    private fun shows(dialog: AlertDialog, text: String) =
        ArrayList<View>().also { dialog.window!!.decorView.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.isNotEmpty()

    @Test
    fun phonePairsByNumericComparisonOnTheFrontScreen() {
        // Debug logs on, so the pairing agent writes its progress.
        app.getSharedPreferences("xcertplay_airplay", 0).edit().putBoolean("debug_logs_enabled", true).commit()
        LoggingGate.init(app)
        fun logged(line: String) = await(line) { ShadowLog.getLogsForTag("UsbBtPairingAgent").firstOrNull { it.msg == line } }
        val screen = Robolectric.buildActivity(Activity::class.java).setup().get()
        UsbBtPairingUiRouter.register(screen)
        UsbBtPairingUiRouter.installOn(hybrid)
        assertTrue(hybrid.enable())
        val phone = dongle.phone

        // Cancel on the dock reaches the phone as a negative reply, and no key is kept.
        dongle.phoneConnects()
        val cancelled = pairingDialog(null)
        assertTrue(shows(cancelled, "%06d".format(phone.numeric)))
        cancelled.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertEquals(false, await("the phone to get the answer") { phone.hostAnswer })
        assertTrue(adapter.getPairedDevices().isEmpty())
        logged("pairing FAILED with ${phone.address} status=0x5")

        // The phone tries again; confirming pairs it and the link key is stored.
        phone.hostAnswer = null
        dongle.phoneConnects()
        val confirmed = pairingDialog(cancelled)
        assertNotSame(cancelled, confirmed)
        assertTrue(shows(confirmed, "%06d".format(phone.numeric)))
        confirmed.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val key = await("the link key") { LinkKeyStore(app).load(phone.address) }
        assertEquals(true, phone.hostAnswer)
        logged("pairing complete with ${phone.address}")
        assertArrayEquals(phone.linkKey, key)
        assertEquals(listOf(phone.address), adapter.getPairedDevices().map { it.address })
        await("the link to be encrypted") { dongle.commands.takeIf { 0x0413 in it } }

        // Next time the stored key authenticates the link without asking anyone.
        adapter.disable()
        assertTrue(adapter.enable())
        dongle.commands.clear()
        dongle.phoneConnects()
        await("encryption on the known link") { dongle.commands.takeIf { 0x0413 in it } }
        assertTrue(0x040B in dongle.commands)
        assertTrue(0x042C !in dongle.commands)
        assertEquals(phone.address, adapter.getConnectedDevice()?.address)
    }

    @Test
    fun rfcommStreamToThePhonesIap2ServiceCarriesBytesBothWays() {
        assertTrue(adapter.enable())
        val phone = dongle.phone
        // With no pairing screen the numeric comparison is confirmed (Just Works).
        val stream = adapter.openRfcommStream(phone.address, UsbBtIdentity.IAP2_IPHONE_UUID.toString())
        assertEquals(true, phone.hostAnswer)

        // Ten frames: more than the phone's first seven credits, in ACL fragments the dongle joins.
        val out = ByteArray(1000) { (it * 31).toByte() }
        stream.send(out)
        assertArrayEquals(out, phone.receive(out.size))

        // Seventy frames back, all sent before the dock reads any: more than its seven credits and
        // more than 64 chunks; each spans several ACL fragments.
        val back = ByteArray(70 * 120) { (it * 7 + 1).toByte() }
        back.asList().chunked(120).forEach { phone.send(it.toByteArray()) }
        val got = java.io.ByteArrayOutputStream()
        while (got.size() < back.size) got.write(stream.recv(4096, 5_000) ?: error("stream got only ${got.size()} bytes"))
        assertArrayEquals(back, got.toByteArray())

        stream.close()
        assertEquals(0, stream.recv(16, 10)!!.size)
        await("the link to be dropped") { dongle.commands.takeIf { 0x0406 in it } }
    }

    @Test
    fun pairingIsRejectedWhenThePairingScreenFails() {
        adapter.pairingUiCallback = object : UsbBtPairingAgent.PairingUiCallback {
            override fun onNumericComparison(bdAddr: String, sixDigitNumber: Int, confirm: (Boolean) -> Unit) = error("no screen")
        }
        assertTrue(adapter.enable())
        dongle.phoneConnects()
        assertEquals(false, await("the phone to get the answer") { dongle.phone.hostAnswer })
        assertTrue(adapter.getPairedDevices().isEmpty())
    }

    @Test
    fun rfcommSendsOnCreditsOnlyWhereThePhoneNegotiatedThem() {
        assertTrue(adapter.enable())
        val phone = dongle.phone
        val uuid = UsbBtIdentity.IAP2_IPHONE_UUID.toString()
        // A phone without credit-based flow takes ten frames at once.
        phone.creditFlow = false
        val plain = adapter.openRfcommStream(phone.address, uuid)
        val out = ByteArray(1000) { it.toByte() }
        val started = System.currentTimeMillis()
        plain.send(out)
        assertTrue(System.currentTimeMillis() - started < 1_000)
        assertArrayEquals(out, phone.receive(out.size))
        plain.close()

        // One that grants its first seven credits and no more gets seven frames, and the send fails.
        phone.creditFlow = true
        phone.grantsCredits = false
        val stream = adapter.openRfcommStream(phone.address, uuid)
        assertTrue(runCatching { stream.send(out) }.exceptionOrNull() is java.io.IOException)
        assertArrayEquals(out.copyOf(700), phone.receive(700))
        assertTrue(phone.received.isEmpty())
    }

    @Test
    fun l2capFrameLongerThanTheControllersAclBufferReachesThePhoneWhole() {
        val hci = UsbBtHci.open(app.getSystemService(UsbManager::class.java)!!, dongle.device)!!
        val pumping = java.util.concurrent.atomic.AtomicBoolean(true)
        try {
            assertTrue(hci.initialize() is UsbBtHci.HciResult.Ok)
            hci.sendCommand(HciProtocol.OP_CREATE_CONNECTION, HciProtocol.encodeCreateConnection(HciProtocol.encodeBdAddr(dongle.phone.address)!!))
            val l2cap = L2capLayer(0x000B, hci)
            thread(isDaemon = true) { while (pumping.get()) hci.pollAclPackets(100).forEach { l2cap.onAclData(it.data) } }
            val sdp = (l2cap.connect(psm = 1) as L2capLayer.L2capResult.Ok).value
            val replies = LinkedBlockingQueue<ByteArray>()
            l2cap.onData(sdp) { replies.add(it) }

            // The iAP2 record's attributes asked for one id at a time: a 620-byte request.
            val ids = DataElement.Sequence(List(200) { DataElement.UInt(2, it.toLong()) }).encode()
            val params = DataElement.Sequence(DataElement.Uuid.of128(UsbBtIdentity.IAP2_IPHONE_UUID)).encode() +
                byteArrayOf(0xFF.toByte(), 0xFF.toByte()) + ids + byteArrayOf(0)
            assertTrue(params.size > 600)
            assertTrue(l2cap.send(sdp, byteArrayOf(0x06, 0, 9, (params.size shr 8).toByte(), params.size.toByte()) + params))
            val reply = replies.poll(5, TimeUnit.SECONDS)!!
            assertEquals(dongle.phone.iap2Channel, SdpClient.extractRfcommChannel(SdpClient.parseResponse(reply, 9)!!))
            assertNull(replies.poll(200, TimeUnit.MILLISECONDS))
        } finally {
            pumping.set(false)
            hci.close()
        }
    }
}

/** Runs the main looper until [done] holds, as the screen would while the stack works. */
internal fun <T : Any> await(what: String, done: () -> T?): T {
    val deadline = System.currentTimeMillis() + 10_000
    while (true) {
        ShadowLooper.idleMainLooper()
        done()?.let { return it }
        check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
        Thread.sleep(20)
    }
}
