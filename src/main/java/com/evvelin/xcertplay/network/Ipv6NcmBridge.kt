package com.evvelin.xcertplay.network

/**
 * Builds a short one-line description of the IPv6 packet starting at [offset]:
 * its length, the next-header value and, for TCP, UDP and ICMPv6, the destination
 * port or message type.
 */
fun ByteArray.diagnosticSummary(offset: Int): String {
    val packetLength = size - offset
    // 44 bytes covers the 40-byte IPv6 header plus the first four transport bytes, which hold the
    // destination port at offset+42. A 30-byte packet yields just "bytes=30".
    if (packetLength < 44) return "bytes=$packetLength"
    // Byte 6 is the next-header field. Extension headers are not walked, so their values fall to
    // the empty branch.
    val next = this[offset + 6].toInt() and 0xff
    val extra = when (next) {
        17 -> {
            val dstPort = u16(this, offset + 42)
            // The high bit of the DNS flags byte marks an mDNS response
            val mdnsResponse = dstPort == 5353 && packetLength >= 52 &&
                this[offset + 50].toInt() and 0x80 != 0
            val mdnsQuery = dstPort == 5353 && packetLength >= 52 &&
                this[offset + 50].toInt() and 0x80 == 0
            val suffix = when {
                mdnsResponse -> "(mdns-resp)"
                mdnsQuery -> "(mdns-query)"
                else -> ""
            }
            " udp=->$dstPort$suffix"
        }
        6 -> {
            // The TCP flags byte sits at offset+53 (header byte 13). Shorter packets count as
            // flags 0, so no SYN mark.
            val flags = if (packetLength >= 54) this[offset + 53].toInt() and 0xff else 0
            val syn = flags and 0x02 != 0
            " tcp=->${u16(this, offset + 42)}${if (syn) "[SYN]" else ""}"
        }
        58 -> {
            val type = this[offset + 40].toInt() and 0xff
            val suffix = when {
                // Names are added only when the packet meets each type's length check; otherwise
                // just the number shows.
                packetLength >= 64 && type == 135 -> "(NS)"
                packetLength >= 48 && type == 133 -> "(RS)"
                packetLength >= 64 && type == 136 -> "(NA)"
                else -> ""
            }
            " icmp6=$type$suffix"
        }
        else -> ""
    }
    // A 60-byte mDNS query gives "bytes=60 next=17 udp=->5353(mdns-query)".
    return "bytes=$packetLength next=$next$extra"
}

/**
 * This is a big-endian read, so callers must keep offset+1 in bounds.
 */
private fun u16(packet: ByteArray, offset: Int): Int =
    ((packet[offset].toInt() and 0xff) shl 8) or (packet[offset + 1].toInt() and 0xff)
