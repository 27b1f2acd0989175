/*
 * Checks NcmTrafficCounter against hand-built Ethernet frames, the rule for resetting the wired
 * link when the peer goes silent, and how UsbfsIoNative answers without its native library. The
 * counter reads the time from the lambda it is given, so the test moves a local clock to control
 * which attempts count as recent.
 */
package com.evvelin.xcertplay.transport

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.nio.ByteBuffer

class WiredLinkPartsTest {
    /**
     * Builds a zeroed frame from three parts. The 14-byte Ethernet header carries the IPv6 or IPv4
     * type. A 40- or 20-byte IP header names TCP, and a 20-byte TCP header sets only the
     * destination port and the flags.
     */
    private fun tcpFrame(ipv6: Boolean, port: Int, flags: Int): ByteArray {
        val ipHeader = if (ipv6) 40 else 20
        val frame = ByteArray(14 + ipHeader + 20)
        frame[12] = if (ipv6) 0x86.toByte() else 0x08
        frame[13] = if (ipv6) 0xdd.toByte() else 0x00
        // IPv6 holds the next-header field at offset 6, while IPv4 needs version and header length
        // in its first byte and the protocol at offset 9.
        if (ipv6) frame[14 + 6] = 6 else { frame[14] = 0x45; frame[14 + 9] = 6 }
        val tcp = 14 + ipHeader
        frame[tcp + 2] = (port ushr 8).toByte()
        frame[tcp + 3] = port.toByte()
        frame[tcp + 13] = flags.toByte()
        return frame
    }

    @Test
    fun ncmCounterCountsFramesAndConnectionAttempts() {
        var now = 1_000L
        val counter = NcmTrafficCounter { now }
        counter.received(tcpFrame(ipv6 = true, port = 7000, flags = 0x02))
        now = 2_000L
        counter.received(tcpFrame(ipv6 = false, port = 49152, flags = 0x02))
        counter.received(tcpFrame(ipv6 = true, port = 7000, flags = 0x12)) // SYN-ACK: no attempt
        // The three-byte frame counts toward fromIphone but toward neither IP version.
        counter.received(byteArrayOf(1, 2, 3))
        counter.sent()
        // Four received frames give fromIphone=4, and only the two SYN frames count as attempts.
        // They are split between the AirPlay port passed in and other ports, which are listed as
        // port:count.
        assertEquals(
            "fromIphone=4 ipv6=2 ipv4=1 tcpConnectToAirPlay=1 tcpConnectOther=49152:1 toIphone=1",
            counter.summary(7000),
        )
        // The attempt on 7000 was recorded at time 1000, so it counts from 1000 but not from 1001.
        assertTrue(counter.connectionAttemptSince(7000, 1_000L))
        assertFalse(counter.connectionAttemptSince(7000, 1_001L))
        assertFalse(counter.connectionAttemptSince(80, 0L))
        // Only eight ports are tracked.
        (1..9).forEach { counter.received(tcpFrame(ipv6 = true, port = 8000 + it, flags = 0x02)) }
        assertFalse(counter.connectionAttemptSince(8007, 0L))
        assertTrue(counter.connectionAttemptSince(8006, 0L))
        // With no AirPlay port given, 7000 appears among the other ports, in the order the ports
        // were first seen.
        assertTrue(counter.summary(null).contains("tcpConnectToAirPlay=0 tcpConnectOther=7000:1,49152:1,8001:1"))
    }

    @Test
    fun peerSilenceAndMissingUsbfsLibrary() {
        // A reset needs a silent peer and AirPlay data that is not known to be recent, and null
        // counts the same as false.
        assertTrue(shouldResetLinkOnPeerSilence(peerSilent = true, airPlayDataRecent = false))
        assertTrue(shouldResetLinkOnPeerSilence(peerSilent = true, airPlayDataRecent = null))
        assertFalse(shouldResetLinkOnPeerSilence(peerSilent = true, airPlayDataRecent = true))
        assertFalse(shouldResetLinkOnPeerSilence(peerSilent = false, airPlayDataRecent = null))

        // The usbfs library is the app's native part, absent here: every call says unavailable.
        val unavailable = UsbfsIoNative.ERRNO_UNAVAILABLE
        val buffer = ByteBuffer.allocateDirect(8)
        assertEquals(unavailable, UsbfsIoNative.control(-1, 0xc0, 6, 0, 0, buffer, 8, 100))
        assertEquals(unavailable, UsbfsIoNative.bulk(-1, 0x81, buffer, 8, 100))
        assertEquals(unavailable, UsbfsIoNative.setConfiguration(-1, 1))
        assertEquals(unavailable, UsbfsIoNative.claimInterface(-1, 0))
        assertEquals(unavailable, UsbfsIoNative.setInterface(-1, 0, 1))
        assertEquals(unavailable, UsbfsIoNative.releaseInterface(-1, 0))
        assertEquals(unavailable, UsbfsIoNative.resetDevice(-1))
    }
}
