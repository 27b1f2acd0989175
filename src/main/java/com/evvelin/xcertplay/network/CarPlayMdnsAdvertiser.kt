/*
 * Advertises one DNS-SD service instance over multicast DNS on UDP port 5353, for IPv4 and IPv6.
 * start finds the network interface that holds the given address, opens one multicast socket for
 * each address family that can be opened, and gives each socket two daemon threads: one re-sends
 * an unsolicited announcement every few seconds, the other listens for queries. A query asking for
 * PTR or ANY records of SERVICE_TYPE is answered by multicasting the same four-record
 * announcement. The running flag and the sockets are shared with those threads, and close ends
 * both loops by clearing the flag and closing the sockets.
 */
package com.evvelin.xcertplay.network

import java.io.ByteArrayOutputStream
import java.net.DatagramPacket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import java.net.SocketTimeoutException
import java.util.Collections
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import kotlin.text.Charsets

internal class CarPlayMdnsAdvertiser(
    private val address: InetAddress,
    private val hostName: String,
    instanceName: String,
    private val servicePort: Int,
    private val txtRecords: Map<String, String>,
    private val onDiagnostic: (String) -> Unit,
) {
    /**
     * Full service-instance name: the PTR record points to it, and it owns the SRV and TXT
     * records.
     */
    private val instance = "$instanceName.$SERVICE_TYPE"
    /**
     * Lowercased once, so the SRV target and the A/AAAA owner name are always the same bytes.
     */
    private val hostRecordName = hostName.lowercase(Locale.ROOT)

    /**
     * Volatile so the loop threads see close's write without locking; both loops test it on every
     * pass.
     */
    @Volatile
    private var running = false

    /** True once at least one mDNS socket could be opened. */
    @Volatile
    var canAnswerQueries = false
        private set

    /**
     * Replaced whole in start and close, never changed in place; it holds zero to two endpoints,
     * one per family that opened.
     */
    private var endpoints: List<Endpoint> = emptyList()
    /**
     * Only receive threads are kept for interrupting; announce threads stop when they wake and see
     * running false, or when a send on a closed socket fails.
     */
    private val receivers = mutableListOf<Thread>()
    /**
     * Shared by the receive threads of both families, so the MAX_LOGGED_PACKETS cap counts their
     * packets together.
     */
    private val receiveCount = AtomicInteger()

    fun start() {
        // A second start while running does nothing; after close, start opens fresh sockets.
        if (running) return
        running = true
        // Null when no interface holds the address or the lookup fails; the sockets then join the
        // group on the system default interface.
        val networkInterface = interfaceCarrying(address)
        endpoints = buildList {
            openIpv4(networkInterface)?.let(::add)
            openIpv6(networkInterface)?.let(::add)
        }
        // False when both families fail; the loop below then starts no threads, so nothing is sent
        // or answered.
        canAnswerQueries = endpoints.isNotEmpty()
        onDiagnostic(
            "mDNS advertiser started for $instance" + "" + "${address.hostAddress} " +
                "iface=${networkInterface?.name ?: "default"} " +
                "families=${endpoints.joinToString(",") { it.label }.ifEmpty { "none" }} " +
                "canAnswerQueries=$canAnswerQueries",
        )
        endpoints.forEach { endpoint ->
            Thread({ announceLoop(endpoint) }, "carplay-mdns-announce-${endpoint.label}").apply {
                isDaemon = true
                start()
            }
            Thread({ receiveLoop(endpoint) }, "carplay-mdns-recv-${endpoint.label}").apply {
                isDaemon = true
                start()
                receivers += this
            }
        }
    }

    fun close() {
        // The flag is cleared first, so a loop that throws because its socket was closed sees
        // running false and returns.
        running = false
        receivers.forEach { it.interrupt() }
        receivers.clear()
        endpoints.forEach { runCatching { it.socket.close() } }
        endpoints = emptyList()
    }

    /**
     * The socket is created unbound so reuseAddress takes effect before bind, letting port 5353 be
     * shared with other mDNS listeners on the host.
     */
    private fun openIpv4(networkInterface: NetworkInterface?): Endpoint? {
        return try {
            val group = InetAddress.getByName(GROUP_V4)
            val socket = MulticastSocket(null).apply {
                reuseAddress = true
                bind(InetSocketAddress(PORT))
                if (networkInterface != null) {
                    this.networkInterface = networkInterface
                    joinGroup(InetSocketAddress(group, PORT), networkInterface)
                } else {
                    joinGroup(group)
                }
                // mDNS packets are sent with an IP hop limit of 255.
                timeToLive = 255
                // The one-second timeout makes receive return regularly so receiveLoop can test
                // running again.
                soTimeout = 1_000
            }
            Endpoint(socket = socket, group = group, label = "")
        } catch (t: Exception) {
            onDiagnostic("mDNS IPv4 socket unavailable (${t.javaClass.simpleName}: ${t.message})")
            null
        }
    }

    /**
     * Same steps as openIpv4, but bound explicitly to the IPv6 wildcard address "::".
     */
    private fun openIpv6(networkInterface: NetworkInterface?): Endpoint? {
        return try {
            val group = InetAddress.getByName(GROUP_V6)
            val bindAddress = InetAddress.getByName("::")
            val socket = MulticastSocket(null).apply {
                reuseAddress = true
                bind(InetSocketAddress(bindAddress, PORT))
                if (networkInterface != null) {
                    this.networkInterface = networkInterface
                    joinGroup(InetSocketAddress(group, PORT), networkInterface)
                } else {
                    joinGroup(group)
                }
                timeToLive = 255
                soTimeout = 1_000
            }
            Endpoint(socket = socket, group = group, label = "")
        } catch (t: Exception) {
            onDiagnostic("mDNS IPv6 socket unavailable (${t.javaClass.simpleName}: ${t.message})")
            null
        }
    }

    private fun announceLoop(endpoint: Endpoint) {
        // Built once per thread, so the packet keeps the address and TXT values read at thread
        // start.
        val payload = announcement()
        val packet = DatagramPacket(payload, payload.size, endpoint.group, PORT)
        var sends = 0
        while (running) {
            try {
                endpoint.socket.send(packet)
                sends++
                if (sends == 1) {
                    onDiagnostic(
                        "mDNS ${endpoint.label} announcement sent (${payload.size} bytes) to " +
                            endpoint.group.hostAddress,
                    )
                }
                // At 3,000 ms this gives about 20 announcements a minute per family.
                Thread.sleep(ANNOUNCE_INTERVAL_MILLIS)
            } catch (_: InterruptedException) {
                return
            } catch (t: Exception) {
                // A closed socket is an ended advertiser's, even if another start set running again.
                if (running && !endpoint.socket.isClosed) {
                    onDiagnostic("mDNS ${endpoint.label} announcement failed: ${t.message}")
                    Thread.sleep(1_000)
                } else {
                    return
                }
            }
        }
    }

    private fun receiveLoop(endpoint: Endpoint) {
        // One buffer is reused for every packet; isAirPlayQuery reads it before the next receive
        // overwrites it.
        val buffer = ByteArray(4096)
        var received = 0
        while (running) {
            val packet = DatagramPacket(buffer, buffer.size)
            try {
                endpoint.socket.receive(packet)
            } catch (_: InterruptedException) {
                return
            } catch (_: SocketTimeoutException) {
                // The timeout is only there to re-check running, so it is not an error.
                continue
            } catch (_: Exception) {
                if (!running || endpoint.socket.isClosed) return
                continue
            }
            if (packet.length <= 0) continue
            val sourceHost = packet.address?.hostAddress ?: continue
            // Drops packets whose source is the advertised address, such as this host's own
            // announcements looped back.
            if (sourceHost == address.hostAddress) continue
            received++
            val isAirPlayQuery = isAirPlayQuery(buffer, packet.length)
            // The first 40 packets are all logged; after that only matching queries are.
            if (receiveCount.incrementAndGet() <= MAX_LOGGED_PACKETS || isAirPlayQuery) {
                onDiagnostic(
                    "mDNS ${endpoint.label} rx from $sourceHost:${packet.port} " +
                        "len=${packet.length} airPlayQuery=$isAirPlayQuery total=$received",
                )
            }
            if (!isAirPlayQuery) continue
            val response = announcement()
            runCatching {
                // The answer is multicast to the group, not sent to the querier's port, even when
                // the unicast-reply bit was set.
                endpoint.socket.send(DatagramPacket(response, response.size, endpoint.group, PORT))
            }.onSuccess { onDiagnostic("mDNS ${endpoint.label} answered AirPlay query") }
                .onFailure { onDiagnostic("mDNS ${endpoint.label} answer failed: ${it.message}") }
        }
    }

    /**
     * Reads the question count from header bytes 4–5, then walks each question from byte 12 and
     * returns true at the first one that matches; any truncation returns false.
     */
    private fun isAirPlayQuery(data: ByteArray, length: Int): Boolean {
        if (length < 12) return false
        val questions = ((data[4].toInt() and 0xff) shl 8) or (data[5].toInt() and 0xff)
        if (questions <= 0) return false
        var offset = 12
        repeat(questions) {
            val name = StringBuilder()
            // Where the question goes on after a compression pointer (RFC 1035, 4.1.4), once one is met.
            var afterPointer = -1
            while (true) {
                if (offset >= length) return false
                val labelLength = data[offset].toInt() and 0xff
                offset += 1
                if (labelLength == 0) break
                if (labelLength and 0xc0 == 0xc0) {
                    if (offset >= length) return false
                    // Example: bytes C0 0C give target 12, the name of the first question.
                    val target = ((labelLength and 0x3f) shl 8) or (data[offset].toInt() and 0xff)
                    // A pointer leads only back, to an earlier name, so names can't loop.
                    if (target >= offset - 1) return false
                    // Only the first pointer sets the resume point; offset + 1 skips the pointer's
                    // second byte.
                    if (afterPointer < 0) afterPointer = offset + 1
                    offset = target
                    continue
                }
                // A malformed label skips on to the next question
                if (labelLength > 63 || offset + labelLength > length) return@repeat
                if (name.isNotEmpty()) name.append('.')
                name.append(String(data, offset, labelLength, Charsets.UTF_8))
                offset += labelLength
            }
            // After a pointer, the question resumes just past the two pointer bytes, not where the
            // followed name ended.
            if (afterPointer >= 0) offset = afterPointer
            if (offset + 4 > length) return false
            val type = ((data[offset].toInt() and 0xff) shl 8) or (data[offset + 1].toInt() and 0xff)
            // The class's top bit asks for a unicast reply (RFC 6762, 5.4): it is masked off.
            val qClass = ((data[offset + 2].toInt() and 0x7f) shl 8) or (data[offset + 3].toInt() and 0xff)
            offset += 4
            // Names that differ only in case or a trailing dot match SERVICE_TYPE.
            if (
                (type == TYPE_PTR || type == TYPE_ANY) &&
                (qClass == CLASS_IN || qClass == CLASS_ANY) &&
                name.toString().lowercase(Locale.ROOT).trimEnd('.') == SERVICE_TYPE.trimEnd('.')
            ) {
                return true
            }
        }
        return false
    }

    /**
     * Builds an mDNS response with four answers: PTR from the service type to the instance, SRV
     * with port and host, TXT, and A or AAAA for the host. Every name is written in full, without
     * compression.
     */
    private fun announcement(): ByteArray {
        val addressBytes = address.address
        // A 16-byte address gives an AAAA record; a 4-byte IPv4 address gives an A record.
        val isIpv6 = addressBytes.size == 16
        val message = ByteArrayOutputStream()
        message.writeShort(0)       // transaction id
        message.writeShort(0x8400)  // authoritative response
        message.writeShort(0)       // questions
        message.writeShort(4)       // answers
        message.writeShort(0)       // authority
        message.writeShort(0)       // additional

        message.writeName(SERVICE_TYPE)
        message.writeShort(TYPE_PTR)
        message.writeShort(CLASS_IN)
        message.writeInt(TTL_SERVICE)
        // The record data length has to be written before the data, so the name is encoded apart
        // first to measure it.
        val instancePtr = ByteArrayOutputStream().apply { writeName(instance) }.toByteArray()
        message.writeShort(instancePtr.size)
        message.write(instancePtr)

        message.writeName(instance)
        message.writeShort(TYPE_SRV)
        // The cache-flush bit is set on the SRV, TXT and address records but not on the shared PTR
        // record.
        message.writeShort(CLASS_IN or CACHE_FLUSH)
        message.writeInt(TTL_HOST)
        val srv = ByteArrayOutputStream().apply {
            // Priority 0 and weight 0, then the port.
            writeShort(0)
            writeShort(0)
            writeShort(servicePort)
            writeName(hostRecordName)
        }.toByteArray()
        message.writeShort(srv.size)
        message.write(srv)

        message.writeName(instance)
        message.writeShort(TYPE_TXT)
        message.writeShort(CLASS_IN or CACHE_FLUSH)
        message.writeInt(TTL_SERVICE)
        val txt = ByteArrayOutputStream().apply {
            txtRecords.forEach { (key, value) ->
                val pair = "$key=$value".toByteArray(Charsets.UTF_8)
                // The length prefix is one byte, so a pair over 255 bytes is left out.
                if (pair.size <= 255) {
                    write(pair.size)
                    write(pair)
                }
            }
            // With no pairs, the TXT data is one zero-length string rather than empty.
            if (txtRecords.isEmpty()) write(0)
        }.toByteArray()
        message.writeShort(txt.size)
        message.write(txt)

        message.writeName(hostRecordName)
        message.writeShort(if (isIpv6) TYPE_AAAA else TYPE_A)
        message.writeShort(CLASS_IN or CACHE_FLUSH)
        message.writeInt(TTL_HOST)
        message.writeShort(addressBytes.size)
        message.write(addressBytes)
        return message.toByteArray()
    }

    /**
     * Empty labels are dropped and longer ones cut to 63 bytes; for example "a..b." encodes as 01
     * 'a' 01 'b' 00.
     */
    private fun ByteArrayOutputStream.writeName(name: String) {
        name.trimEnd('.').split('.').filter { it.isNotEmpty() }.forEach { label ->
            val labelBytes = label.toByteArray(Charsets.UTF_8)
            val length = minOf(labelBytes.size, 63)
            write(length)
            write(labelBytes, 0, length)
        }
        write(0)
    }

    /**
     * Writes the low 16 bits big-endian; 0x8400 becomes 0x84, 0x00.
     */
    private fun ByteArrayOutputStream.writeShort(value: Int) {
        write((value ushr 8) and 0xff)
        write(value and 0xff)
    }

    private fun ByteArrayOutputStream.writeInt(value: Int) {
        write((value ushr 24) and 0xff)
        write((value ushr 16) and 0xff)
        write((value ushr 8) and 0xff)
        write(value and 0xff)
    }

    /**
     * An interface whose address list can't be read counts as not matching; a failed enumeration
     * gives null.
     */
    private fun interfaceCarrying(target: InetAddress): NetworkInterface? {
        return runCatching {
            Collections.list(NetworkInterface.getNetworkInterfaces()).firstOrNull { iface ->
                runCatching {
                    Collections.list(iface.inetAddresses).any { it == target }
                }.getOrDefault(false)
            }
        }.getOrNull()
    }

    /**
     * label is used in thread names and diagnostic lines.
     */
    private class Endpoint(
        val socket: MulticastSocket,
        val group: InetAddress,
        val label: String,
    )

    private companion object {
        const val PORT = 5_353
        const val GROUP_V4 = "224.0.0.251"
        const val GROUP_V6 = "FF02::FB"
        const val SERVICE_TYPE = "_airplay._tcp.local"
        const val TYPE_A = 1
        const val TYPE_PTR = 12
        const val TYPE_TXT = 16
        const val TYPE_AAAA = 28
        const val TYPE_SRV = 33
        const val TYPE_ANY = 255
        const val CLASS_IN = 1
        const val CLASS_ANY = 255
        const val CACHE_FLUSH = 0x8000
        /**
         * Seconds: 120 for SRV and address records, 4,500 for PTR and TXT.
         */
        const val TTL_HOST = 120
        const val TTL_SERVICE = 4_500
        const val ANNOUNCE_INTERVAL_MILLIS = 3_000L
        const val MAX_LOGGED_PACKETS = 40
    }
}
