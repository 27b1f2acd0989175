/*
 * Runs under Robolectric and checks three link helpers. `TcpLiveness.configure` turns keepalive on
 * and reports one line. `diagnosticSummary` reads an IPv6 packet at a byte offset and names its
 * transport, port and flags. `LwipNcmNative` without its native library refuses to start, ignores
 * input, and still passes frames from `onTxFrame` to its callback.
 */
package com.evvelin.xcertplay.network

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket

@RunWith(RobolectricTestRunner::class)
class LinkHelpersTest {
    @Test
    fun tcpLivenessTurnsKeepaliveOnAndSaysWhatItTuned() {
        ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { server ->
            Socket(server.inetAddress, server.localPort).use { socket ->
                val lines = mutableListOf<String>()
                // Each line the helper reports is collected through the callback.
                TcpLiveness.configure(socket) { lines += it }
                assertTrue(socket.keepAlive)
                // Robolectric's ParcelFileDescriptor hands out no descriptor, so the tuning is
                // reported as unavailable; either way one line says what happened.
                assertTrue(lines.toString(), lines.single().startsWith("TCP peer health"))
            }
        }
    }

    @Test
    fun diagnosticSummaryNamesTheTransport() {
        // Builds a zeroed packet of `offset + length` bytes. The only set byte is the next-header
        // field, at offset + 6 within the IPv6 header.
        fun ipv6(length: Int, next: Int, offset: Int = 0) = ByteArray(offset + length).also { it[offset + 6] = next.toByte() }
        // Writes a big-endian port. After the 40-byte IPv6 header, byte 42 is the UDP or TCP
        // destination port.
        fun ByteArray.port(at: Int, port: Int) = apply { this[at] = (port ushr 8).toByte(); this[at + 1] = port.toByte() }

        // Thirty bytes are shorter than the 40-byte IPv6 header, so only the size is given.
        assertEquals("bytes=30", ipv6(30, 17).diagnosticSummary(0))
        // UDP to port 5353 with a zero flags byte reads as a query. Byte 50 is the flags byte of
        // the DNS header inside the UDP payload.
        assertEquals("bytes=60 next=17 udp=->5353(mdns-query)", ipv6(60, 17).port(42, 5353).diagnosticSummary(0))
        // Every field shifts by the 14-byte offset. Setting 0x84 at the DNS flags byte marks a
        // response.
        val response = ipv6(60, 17, offset = 14).port(14 + 42, 5353).also { it[14 + 50] = 0x84.toByte() }
        assertEquals("bytes=60 next=17 udp=->5353(mdns-resp)", response.diagnosticSummary(14))
        // Port 53 gets no extra label.
        assertEquals("bytes=60 next=17 udp=->53", ipv6(60, 17).port(42, 53).diagnosticSummary(0))
        val syn = ipv6(60, 6).port(42, 7000).also { it[53] = 0x02 }
        // Byte 53 is the TCP flags byte: 0x02 is labelled SYN, while 0x10 alone gets no label.
        assertEquals("bytes=60 next=6 tcp=->7000[SYN]", syn.diagnosticSummary(0))
        assertEquals("bytes=60 next=6 tcp=->7000", syn.also { it[53] = 0x10 }.diagnosticSummary(0))
        // Byte 40 is the ICMPv6 type. Type 135 is labelled NS at 64 bytes but not at 48, while 133
        // is labelled RS at 48.
        assertEquals("bytes=64 next=58 icmp6=135(NS)", ipv6(64, 58).also { it[40] = 135.toByte() }.diagnosticSummary(0))
        assertEquals("bytes=48 next=58 icmp6=135", ipv6(48, 58).also { it[40] = 135.toByte() }.diagnosticSummary(0))
        assertEquals("bytes=48 next=58 icmp6=133(RS)", ipv6(48, 58).also { it[40] = 133.toByte() }.diagnosticSummary(0))
        // Next header 0 has no transport part to describe.
        assertEquals("bytes=44 next=0", ipv6(44, 0).diagnosticSummary(0))
    }

    @Test
    fun lwipWithoutItsNativeLibraryDoesNothingButForwardsFrames() {
        val sent = mutableListOf<ByteArray>()
        // The callback collects every frame the stack hands out for sending.
        val lwip = LwipNcmNative { sent += it }
        // Without the native library, `create` returns false and the snapshot says "lwip
        // uninitialized".
        assertFalse(lwip.create(ByteArray(6), "fe80::1"))
        assertEquals("lwip uninitialized", lwip.getSnapshot())
        // Input, port registration and destroy must all return without throwing while
        // uninitialized.
        lwip.inputFrame(ByteArray(60))
        lwip.registerPort(7000, isTcp = true)
        lwip.destroy()
        val frame = byteArrayOf(1, 2, 3)
        lwip.onTxFrame(frame)
        // The frame reaches the callback as the same array, not a copy.
        assertSame(frame, sent.single())
    }
}
