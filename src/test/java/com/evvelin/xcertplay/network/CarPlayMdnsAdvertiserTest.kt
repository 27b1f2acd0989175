/*
 * Runs `CarPlayMdnsAdvertiser` against the mDNS group on port 5353 and decodes its multicast
 * replies by hand. The first test expects one response at start and another after a PTR query for
 * "_airplay._tcp.local". Each response must carry PTR, SRV, TXT and A records that match the
 * constructor's arguments. The second test holds the receiver thread inside a diagnostic callback
 * while the advertiser is closed and started again, then checks that the held thread ends.
 */
package com.evvelin.xcertplay.network

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.ByteArrayOutputStream
import java.net.DatagramPacket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/** Runs the advertiser on this machine's loopback only: 127.0.0.1 and the mDNS group on lo. */
class CarPlayMdnsAdvertiserTest {
    private val loopback = InetAddress.getByName("127.0.0.1")
    /**
     * The loopback interface, used both to join the group and to send queries.
     */
    private val lo = NetworkInterface.getByInetAddress(loopback)
    private val group = InetAddress.getByName("224.0.0.251")

    /**
     * `rdataName` is filled only for PTR (type 12) and SRV (type 33) records, the two types whose
     * data holds a name.
     */
    private class Record(val name: String, val type: Int, val rdata: ByteArray, val rdataName: String?)

    @Test
    fun announcesAndAnswersPtrQueryOnLoopback() {
        // The socket is created unbound so `reuseAddress` can be set before binding. This lets it
        // share port 5353 with the advertiser's socket.
        val listener = MulticastSocket(null).apply {
            reuseAddress = true
            bind(InetSocketAddress(5353))
            joinGroup(InetSocketAddress(group, 5353), lo)
            // Without a timeout, a missing response would block `receive` forever. With it,
            // `receive` throws after 2 s.
            soTimeout = 2_000
        }
        val log = CopyOnWriteArrayList<String>()
        val advertiser = CarPlayMdnsAdvertiser(
            address = loopback,
            hostName = "DiPlay-Car.local",
            instanceName = "Car",
            servicePort = 7_000,
            txtRecords = mapOf("model" to "AppleTV3,2"),
            onDiagnostic = { log += it },
        )
        try {
            advertiser.start()
            assertTrue(advertiser.canAnswerQueries)
            // The announcement goes out at start, before any query.
            assertRecords(receiveResponse(listener))
            // A query from another loopback address, so the advertiser does not take it for its own.
            MulticastSocket(InetSocketAddress(InetAddress.getByName("127.0.0.2"), 0)).use { sender ->
                sender.networkInterface = lo
                val query = ptrQuery("_airplay._tcp.local")
                sender.send(DatagramPacket(query, query.size, group, 5353))
            }
            assertRecords(receiveResponse(listener))
            // The diagnostic may be logged after the reply is already sent, so the log is polled
            // every 20 ms for up to 2 s.
            val deadline = System.currentTimeMillis() + 2_000
            while (log.none { it.contains("answered AirPlay query") } && System.currentTimeMillis() < deadline) {
                Thread.sleep(20)
            }
            // On failure, the message shows the whole diagnostic log.
            assertTrue(log.toString(), log.any { it.contains("answered AirPlay query") })
        } finally {
            advertiser.close()
            listener.close()
        }
    }

    @Test
    fun receiverOfAClosedAdvertiserEndsWhenItStartsAgain() {
        // `inDiagnostic` signals that the receiver has entered the callback, and `goOn` keeps it
        // there until the test lets go.
        val inDiagnostic = CountDownLatch(1)
        val goOn = CountDownLatch(1)
        val receiver = AtomicReference<Thread>()
        val advertiser = CarPlayMdnsAdvertiser(loopback, "DiPlay-Car.local", "Car", 7_000, emptyMap()) {
            // The receiver is held while it logs the first packet it got, through close's interrupt.
            if (it.contains(" rx from ") && receiver.compareAndSet(null, Thread.currentThread())) {
                inDiagnostic.countDown()
                // `runCatching` swallows the interrupt from `close`, so the thread keeps waiting
                // until `goOn` is counted down.
                while (goOn.count > 0) runCatching { goOn.await() }
            }
        }
        try {
            advertiser.start()
            MulticastSocket(InetSocketAddress(InetAddress.getByName("127.0.0.2"), 0)).use { sender ->
                sender.networkInterface = lo
                // Twelve zero bytes form a bare DNS header, which is enough to produce an " rx
                // from " diagnostic.
                sender.send(DatagramPacket(ByteArray(12), 12, group, 5353))
            }
            assertTrue(inDiagnostic.await(5, TimeUnit.SECONDS))
            // Closed and started again before that receiver runs on: its socket is gone.
            advertiser.close()
            advertiser.start()
            goOn.countDown()
            // The released thread must finish within 3 s instead of going on to serve the
            // restarted advertiser.
            receiver.get().join(3_000)
            assertFalse(receiver.get().isAlive)
        } finally {
            // Counting down here too means a failed assertion cannot leave the held thread
            // blocked.
            goOn.countDown()
            advertiser.close()
        }
    }

    private fun assertRecords(records: List<Record>) {
        // `associateBy` keeps the last record of each type, so one record per type is checked.
        val byType = records.associateBy { it.type }
        assertEquals("_airplay._tcp.local", byType.getValue(12).name)
        assertEquals("Car._airplay._tcp.local", byType.getValue(12).rdataName)
        val srv = byType.getValue(33)
        assertEquals("Car._airplay._tcp.local", srv.name)
        // SRV data holds priority, weight, port and target, in that order, so the port is at
        // offset 4.
        assertEquals(7_000, u16(srv.rdata, 4))
        // The host name given as "DiPlay-Car.local" must come back in lower case, in both SRV and
        // A.
        assertEquals("diplay-car.local", srv.rdataName)
        val txt = byType.getValue(16).rdata
        // TXT data begins with a length byte, followed by that many bytes of "key=value" text.
        assertEquals("model=AppleTV3,2", String(txt, 1, txt[0].toInt()))
        val a = byType.getValue(1)
        assertEquals("diplay-car.local", a.name)
        // The A record's data is the four bytes of 127.0.0.1.
        assertArrayEquals(byteArrayOf(127, 0, 0, 1), a.rdata)
    }

    private fun receiveResponse(socket: MulticastSocket): List<Record> {
        val buffer = ByteArray(4096)
        while (true) {
            val packet = DatagramPacket(buffer, buffer.size)
            socket.receive(packet)
            val data = buffer.copyOf(packet.length)
            // Queries, ours included, are skipped.
            if (data.size >= 12 && u16(data, 2) and 0x8000 != 0) return parseAnswers(data)
        }
    }

    private fun parseAnswers(data: ByteArray): List<Record> {
        var pos = 12
        // The answer count sits at offset 6. Parsing starts right after the 12-byte header, so a
        // response must carry no question section.
        return List(u16(data, 6)) {
            val (name, afterName) = readName(data, pos)
            // After the name come type, class, TTL and data length, so the length is at +8 and the
            // data at +10.
            val type = u16(data, afterName)
            val length = u16(data, afterName + 8)
            val start = afterName + 10
            val rdataName = when (type) {
                12 -> readName(data, start).first
                // An SRV target comes after the 6 bytes of priority, weight and port.
                33 -> readName(data, start + 6).first
                else -> null
            }
            pos = start + length
            Record(name, type, data.copyOfRange(start, start + length), rdataName)
        }
    }

    private fun readName(data: ByteArray, start: Int): Pair<String, Int> {
        val labels = mutableListOf<String>()
        var pos = start
        // A zero length byte ends the name. The reader handles only plain labels, with no
        // compression pointers.
        while (data[pos].toInt() != 0) {
            val length = data[pos].toInt()
            // Each label goes on the wire on its own, without the '.' separator.
            labels += String(data, pos + 1, length).also { assertFalse(it, '.' in it) }
            pos += 1 + length
        }
        // Returns the position just past the terminating zero byte.
        return labels.joinToString(".") to pos + 1
    }

    private fun ptrQuery(name: String): ByteArray = ByteArrayOutputStream().apply {
        // Header with ID 0, flags 0, one question and no other records.
        write(byteArrayOf(0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0))
        // Each label is written as its length byte followed by its bytes.
        name.split('.').forEach { write(it.length); write(it.toByteArray()) }
        // Class IN with the unicast-response bit (RFC 6762, 5.4).
        write(byteArrayOf(0, 0, 12, 0x80.toByte(), 1))
    }.toByteArray()

    /**
     * Reads a big-endian unsigned 16-bit value, masking each byte to 0–255.
     */
    private fun u16(data: ByteArray, offset: Int) =
        ((data[offset].toInt() and 0xff) shl 8) or (data[offset + 1].toInt() and 0xff)
}
