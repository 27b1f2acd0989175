/*
 * Tallies Ethernet frames exchanged with the iPhone. `received` walks each incoming frame's
 * EtherType, IP header and TCP flags to count initial SYNs per destination port and record when
 * each was seen. `sent` counts outgoing frames, while `summary` and `connectionAttemptSince` read
 * the tallies. Every method synchronizes on the instance, so the counters and both maps share one
 * lock.
 */
package com.evvelin.xcertplay.transport

/**
 * Counts NCM frames in each direction and TCP connection attempts (SYN without ACK) per
 * destination port of incoming frames.
 */
class NcmTrafficCounter(private val nanoTime: () -> Long = System::nanoTime) {
    private val synsByPort = LinkedHashMap<Int, Int>()
    private var ipv4 = 0L
    private var ipv6 = 0L
    private var fromIphone = 0L
    private var toIphone = 0L

    @Synchronized
    fun received(frame: ByteArray) {
        fromIphone++
        val etherType = u16(frame, ETHER_TYPE_OFFSET) ?: return
        val transportOffset = when (etherType) {
            ETHER_TYPE_IPV4 -> {
                ipv4++
                val ihl = ((u8(frame, ETHERNET_HEADER) ?: return) and 0x0f) * 4
                val protocol = u8(frame, ETHERNET_HEADER + IPV4_PROTOCOL_OFFSET)
                if (protocol == PROTOCOL_TCP) ETHERNET_HEADER + ihl else return
            }
            ETHER_TYPE_IPV6 -> {
                ipv6++
                val protocol = u8(frame, ETHERNET_HEADER + IPV6_NEXT_HEADER_OFFSET)
                // Counts TCP only when it directly follows the fixed 40-byte header; frames with
                // extension headers return here.
                if (protocol == PROTOCOL_TCP) ETHERNET_HEADER + IPV6_HEADER else return
            }
            else -> return
        }
        val flags = u8(frame, transportOffset + TCP_FLAGS_OFFSET) ?: return
        // Only a bare SYN counts: flags 0x02 passes, 0x12 (SYN+ACK) returns.
        if (flags and TCP_SYN == 0 || flags and TCP_ACK != 0) return
        val port = u16(frame, transportOffset + TCP_DESTINATION_PORT_OFFSET) ?: return
        // At most MAX_PORTS distinct ports are tracked; a ninth new port is ignored, while known
        // ports keep counting.
        if (synsByPort.containsKey(port) || synsByPort.size < MAX_PORTS) {
            synsByPort[port] = (synsByPort[port] ?: 0) + 1
            lastSynNanosByPort[port] = nanoTime()
        }
    }

    @Synchronized
    fun connectionAttemptSince(port: Int, sinceNanos: Long): Boolean {
        val observedAt = lastSynNanosByPort[port] ?: return false
        // Comparing the difference rather than the raw values stays correct if nanoTime wraps; an
        // equal time counts as since.
        return observedAt - sinceNanos >= 0
    }

    @Synchronized
    fun sent() { toIphone++ }

    @Synchronized
    fun summary(airPlayPort: Int?): String {
        val airPlay = airPlayPort?.let { synsByPort[it] } ?: 0
        val others = synsByPort
            .filterNot { (port, _) -> airPlayPort != null && port == airPlayPort }
            .entries.joinToString(",") { (port, count) -> "$port:$count" }
        return "fromIphone=$fromIphone ipv6=$ipv6 ipv4=$ipv4 " +
            "tcpConnectToAirPlay=$airPlay tcpConnectOther=${others.ifEmpty { "none" }} " +
            "toIphone=$toIphone"
    }

    /**
     * Yields null past the frame's end, so short frames stop parsing at the callers' `?: return`.
     */
    private fun u8(frame: ByteArray, offset: Int): Int? =
        frame.getOrNull(offset)?.toInt()?.and(0xff)
    private fun u16(frame: ByteArray, offset: Int): Int? {
        val hi = u8(frame, offset) ?: return null
        val lo = u8(frame, offset + 1) ?: return null
        // Big-endian: bytes 0x86, 0xdd give 0x86dd.
        return (hi shl 8) or lo
    }

    /**
     * Holds the latest counted SYN time per port, with keys matching synsByPort.
     */
    private val lastSynNanosByPort = HashMap<Int, Long>()

    private companion object {
        const val ETHERNET_HEADER = 14
        const val ETHER_TYPE_OFFSET = 12
        const val ETHER_TYPE_IPV4 = 0x0800
        const val ETHER_TYPE_IPV6 = 0x86dd
        const val IPV4_PROTOCOL_OFFSET = 9
        const val IPV6_HEADER = 40
        const val IPV6_NEXT_HEADER_OFFSET = 6
        const val PROTOCOL_TCP = 6
        const val TCP_DESTINATION_PORT_OFFSET = 2
        const val TCP_FLAGS_OFFSET = 13
        const val TCP_SYN = 0x02
        const val TCP_ACK = 0x10
        const val MAX_PORTS = 8
    }
}
