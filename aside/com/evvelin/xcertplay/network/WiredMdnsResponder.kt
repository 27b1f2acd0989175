/*
 * Answers mDNS questions about this device's AirPlay and RAOP services by parsing raw IPv6/UDP
 * packets and building the reply packets byte by byte. answerFrames checks the IPv6 and UDP
 * headers and hands the DNS payload to parseQuestions and readName. buildDnsPayload then picks the
 * PTR, SRV, TXT and AAAA records to return, and buildUdpIpv6 wraps the reply in a UDP/IPv6 header
 * with a checksum before EthernetIpv6Codec.build adds the link layer. The instance names, host
 * name and address are all computed once at construction and only read afterwards.
 */
package com.evvelin.xcertplay.network

import com.evvelin.xcertplay.transport.EthernetIpv6Codec
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.nio.charset.StandardCharsets

/**
 * Answers mDNS queries for the AirPlay and RAOP services that arrive as raw
 * IPv6/UDP frames on a wired link, building the reply frames directly.
 */
class WiredMdnsResponder(
    deviceName: String,
    hostLinkLocal: String,
    private val airPlayPort: Int,
    private val txtRecords: Map<String, String>,
) {
    /**
     * Parsed once and used both as the source address of every reply and as the AAAA record data.
     * An IPv4 literal yields 4 bytes, so the size check below rejects it.
     */
    private val hostAddressBytes = try {
        InetAddress.getByName(hostLinkLocal).address
    } catch (e: Exception) {
        throw IllegalArgumentException("Invalid hostLinkLocal: $hostLinkLocal", e)
    }.also {
        require(it.size == 16) { "hostLinkLocal must be an IPv6 literal" }
    }
    /**
     * The mixed-case names are what appear in answers. The lowercase copies are only for comparing
     * against question names, because buildDnsPayload lowercases each question name before
     * matching.
     */
    private val serviceInstance = "$deviceName.$AIRPLAY_SERVICE"
    private val serviceInstanceLower = serviceInstance.lowercase()
    private val raopInstance = "$deviceName.$RAOP_SERVICE"
    private val raopInstanceLower = raopInstance.lowercase()
    private val hostName = "${sanitizeHostName(deviceName)}.local"
    private val hostNameLower = hostName.lowercase()

    init {
        // Kotlin runs initializers in declaration order, so this check runs after hostAddressBytes
        // has already been validated.
        require(airPlayPort in 1..65535) { "airPlayPort must be in 1..65535" }
    }

    /**
     * Return zero, one, or two IPv6/UDP/Ethernet frames. The unicast answer is
     * sent to the querying station, and a multicast copy follows unless the
     * query set the QU bit.
     */
    fun answerFrames(
        frame: ByteArray,
        offset: Int,
        length: Int,
        hostMac: ByteArray,
        peerMac: ByteArray,
    ): List<ByteArray> {
        // Sixty bytes is the smallest packet that can hold a query: a 40-byte IPv6 header, an
        // 8-byte UDP header and a 12-byte DNS header. Here offset points at the IPv6 header, not
        // at an Ethernet header.
        if (length < 60 || offset < 0 || offset + length > frame.size) return emptyList()
        if ((frame[offset].toInt() ushr 4) != 6) return emptyList()
        // Only packets whose IPv6 next header is UDP are accepted, so a packet carrying extension
        // headers is dropped.
        if ((frame[offset + IPV6_NEXT_HEADER_OFFSET].toInt() and 0xff) != UDP_NEXT_HEADER) return emptyList()
        val udp = offset + IPV6_HEADER_BYTES
        if (u16(frame, udp + 2) != MDNS_PORT) return emptyList()
        val destOffset = offset + IPV6_DESTINATION_OFFSET
        // Any multicast destination (first byte 0xff) is accepted. Otherwise the destination must
        // equal this host's address.
        val destOk = ((frame[destOffset].toInt() and 0xff) == 0xff) ||
                (destOffset + 16 <= offset + length &&
                    frame.copyOfRange(destOffset, destOffset + 16).contentEquals(hostAddressBytes))
        if (!destOk) return emptyList()
        // Takes the smaller of the UDP length field and the captured bytes. Example: a UDP length
        // of 100 gives 92 DNS bytes, but if only 80 bytes were captured, 80 - 48 = 32 are used.
        val dnsLen = minOf(u16(frame, udp + 4) - UDP_HEADER_BYTES, length - IPV6_HEADER_BYTES - UDP_HEADER_BYTES)
        if (dnsLen < DNS_HEADER_BYTES) return emptyList()
        // The unicast reply goes back to the querier's own address and port, which may differ from
        // 5353.
        val sourcePort = u16(frame, udp)
        val sourceAddress = frame.copyOfRange(offset + IPV6_SOURCE_OFFSET, offset + IPV6_SOURCE_OFFSET + 16)
        val dns = frame.copyOfRange(udp + UDP_HEADER_BYTES, udp + UDP_HEADER_BYTES + dnsLen)
        val response = buildDnsPayload(dns) ?: return emptyList()
        val out = ArrayList<ByteArray>(2)
        out += EthernetIpv6Codec.build(
            hostMac,
            peerMac,
            buildUdpIpv6(response.first, sourceAddress, sourcePort),
        )
        // response.second is the QU flag collected by buildDnsPayload.
        if (!response.second) {
            // Without the QU bit the answer also goes to the mDNS multicast
            // group; QU mode is unicast-only.
            out += EthernetIpv6Codec.build(
                hostMac,
                MDNS_MULTICAST_MAC,
                buildUdpIpv6(response.first, MDNS_MULTICAST_IPV6, MDNS_PORT),
            )
        }
        return out
    }

    /** Return the first question name of an mDNS query frame, or null. */
    fun unmatchedQueryName(frame: ByteArray, offset: Int, length: Int): String? {
        if (length < 60 || offset < 0 || offset + length > frame.size) return null
        if ((frame[offset].toInt() ushr 4) != 6) return null
        if ((frame[offset + IPV6_NEXT_HEADER_OFFSET].toInt() and 0xff) != UDP_NEXT_HEADER) return null
        val udp = offset + IPV6_HEADER_BYTES
        if (u16(frame, udp + 2) != MDNS_PORT) return null
        val dnsLen = minOf(u16(frame, udp + 4) - UDP_HEADER_BYTES, length - IPV6_HEADER_BYTES - UDP_HEADER_BYTES)
        if (dnsLen < DNS_HEADER_BYTES) return null
        val dns = frame.copyOfRange(udp + UDP_HEADER_BYTES, udp + UDP_HEADER_BYTES + dnsLen)
        return parseQuestions(dns)?.questions?.firstOrNull()?.name
    }

    /**
     * Returns the DNS reply bytes paired with whether any question set the QU bit, or null when
     * the query is malformed or asks for nothing this responder owns.
     */
    private fun buildDnsPayload(query: ByteArray): Pair<ByteArray, Boolean>? {
        val parsed = parseQuestions(query) ?: return null
        var unicastRequested = false
        var enumerate = false
        var airPlayPtr = false
        var raopPtr = false
        val txtTargets = LinkedHashSet<String>()
        var address = false
        for (q in parsed.questions) {
            // The QU bit is the top bit of the question class, so the real class sits in the low
            // 15 bits.
            if ((q.qclass and QU_BIT) != 0) unicastRequested = true
            val name = q.name.lowercase()
            if (name == SERVICES_ENUM && (q.type == QTYPE_PTR || q.type == QTYPE_ANY)) {
                enumerate = true
            } else if (name == AIRPLAY_SERVICE && (q.type == QTYPE_PTR || q.type == QTYPE_ANY)) {
                // A PTR question for a service also triggers SRV, TXT and AAAA answers for the
                // instance. All of them go in the answer section, because this reply has no
                // additional section.
                airPlayPtr = true
                txtTargets += serviceInstance
                address = true
            } else if (name == RAOP_SERVICE && (q.type == QTYPE_PTR || q.type == QTYPE_ANY)) {
                raopPtr = true
                txtTargets += raopInstance
                address = true
            } else if ((name == serviceInstanceLower || name == raopInstanceLower) &&
                (q.type == QTYPE_SRV || q.type == QTYPE_TXT || q.type == QTYPE_ANY)
            ) {
                txtTargets += if (name == raopInstanceLower) raopInstance else serviceInstance
                address = true
            } else if (name == hostNameLower && (q.type == QTYPE_AAAA || q.type == QTYPE_ANY)) {
                address = true
            }
        }
        // Returning null here means answerFrames sends no frames at all.
        if (!(airPlayPtr || raopPtr || enumerate || txtTargets.isNotEmpty() || address)) return null

        val answers = ArrayList<ByteArray>(4)
        if (enumerate) {
            answers += dnsRecord(encodeName(SERVICES_ENUM), QTYPE_PTR, encodeName(AIRPLAY_SERVICE))
            answers += dnsRecord(encodeName(SERVICES_ENUM), QTYPE_PTR, encodeName(RAOP_SERVICE))
        }
        if (airPlayPtr) answers += dnsRecord(encodeName(AIRPLAY_SERVICE), QTYPE_PTR, encodeName(serviceInstance))
        if (raopPtr) answers += dnsRecord(encodeName(RAOP_SERVICE), QTYPE_PTR, encodeName(raopInstance))
        // txtTargets is a LinkedHashSet, so asking for both the PTR and the SRV of one instance
        // still yields a single SRV/TXT pair, in first-asked order. Example: a single PTR query
        // for the AirPlay service produces 4 answers: PTR, SRV, TXT and AAAA.
        for (target in txtTargets) {
            answers += dnsRecord(encodeName(target), QTYPE_SRV, srvRdata())
            answers += dnsRecord(encodeName(target), QTYPE_TXT, txtRdata())
        }
        if (address) answers += dnsRecord(encodeName(hostName), QTYPE_AAAA, hostAddressBytes)

        val response = ByteArrayOutputStream(1024)
        // The query ID and question count are copied unchanged, and the question bytes are echoed
        // from offset 12 up to questionsEnd, so the count and the section always agree.
        response.write(query[0].toInt() and 0xff)
        response.write(query[1].toInt() and 0xff)
        // Authoritative response; the recursion-desired bit is copied from the query.
        val flags = 0x8400 or (u16(query, 2) and 0x0100)
        response.write(flags ushr 8)
        response.write(flags)
        response.write(query[4].toInt() and 0xff)
        response.write(query[5].toInt() and 0xff)
        response.write(answers.size ushr 8)
        response.write(answers.size)
        // No authority or additional records.
        response.write(0); response.write(0)
        response.write(0); response.write(0)
        response.write(query, DNS_HEADER_BYTES, parsed.questionsEnd - DNS_HEADER_BYTES)
        answers.forEach { response.write(it) }
        return response.toByteArray() to unicastRequested
    }

    /**
     * Priority and weight are both zero. The target host name is written in full, without
     * compression.
     */
    private fun srvRdata(): ByteArray {
        val out = ByteArrayOutputStream(64)
        out.write(0); out.write(0)              // priority
        out.write(0); out.write(0)              // weight
        out.write(airPlayPort ushr 8); out.write(airPlayPort)
        out.write(encodeName(hostName))
        return out.toByteArray()
    }

    /**
     * Each entry becomes a length-prefixed "key=value" string. An entry longer than 255 bytes is
     * split into several strings; for example, 300 bytes becomes one 255-byte string and then one
     * 45-byte string. An empty map gives an empty TXT record.
     */
    private fun txtRdata(): ByteArray {
        val out = ByteArrayOutputStream(256)
        for ((key, value) in txtRecords) {
            var entry = "$key=$value".toByteArray(StandardCharsets.UTF_8)
            if (entry.isEmpty()) continue
            while (entry.size > 255) {
                out.write(255)
                out.write(entry, 0, 255)
                entry = entry.copyOfRange(255, entry.size)
            }
            out.write(entry.size)
            out.write(entry)
        }
        return out.toByteArray()
    }

    private fun buildUdpIpv6(dns: ByteArray, destination: ByteArray, destinationPort: Int): ByteArray {
        val udpLength = UDP_HEADER_BYTES + dns.size
        val ip = ByteArray(IPV6_HEADER_BYTES + udpLength)
        // 0x60 sets version 6 with a zero traffic class and flow label. Byte 7, the hop limit, is
        // set to 255, the value mDNS expects.
        ip[0] = 0x60
        ip[4] = (udpLength ushr 8).toByte(); ip[5] = udpLength.toByte()
        ip[6] = UDP_NEXT_HEADER.toByte()
        ip[7] = 0xff.toByte()
        hostAddressBytes.copyInto(ip, IPV6_SOURCE_OFFSET)
        destination.copyInto(ip, IPV6_DESTINATION_OFFSET)
        val udp = IPV6_HEADER_BYTES
        // The source port is always 5353. The destination port is either the querier's port or
        // 5353 for the multicast copy.
        ip[udp] = (MDNS_PORT ushr 8).toByte(); ip[udp + 1] = MDNS_PORT.toByte()
        ip[udp + 2] = (destinationPort ushr 8).toByte(); ip[udp + 3] = destinationPort.toByte()
        ip[udp + 4] = (udpLength ushr 8).toByte(); ip[udp + 5] = udpLength.toByte()
        dns.copyInto(ip, udp + UDP_HEADER_BYTES)
        // UDP checksum over the IPv6 pseudo-header.
        val checksum = udpChecksum(ip, destination, udpLength)
        ip[udp + 6] = (checksum ushr 8).toByte()
        ip[udp + 7] = checksum.toByte()
        return ip
    }

    /**
     * Sums the pseudo-header (source, destination, UDP length, next header 17) and then the UDP
     * header and payload as 16-bit words, folds the carries into 16 bits, and inverts the result.
     */
    private fun udpChecksum(packet: ByteArray, destination: ByteArray, udpLength: Int): Int {
        var sum = 0L
        sum = addWords(sum, packet, IPV6_SOURCE_OFFSET, 16)
        sum = addWords(sum, destination, 0, 16)
        sum += udpLength.toLong()
        sum += UDP_NEXT_HEADER.toLong()
        sum = addWords(sum, packet, IPV6_HEADER_BYTES, udpLength)
        // Example: a sum of 0x23456 folds to 0x3456 + 0x2 = 0x3458.
        while ((sum ushr 16) != 0L) sum = (sum and 0xffff) + (sum ushr 16)
        val value = sum.toInt().inv() and 0xffff
        // IPv6 does not allow a zero UDP checksum.
        return if (value == 0) 0xffff else value
    }
    /**
     * Adds big-endian 16-bit words. An odd trailing byte is treated as the high byte of a word
     * padded with zero; for example, with count 5, the words at offsets 0 and 2 are added, then
     * byte 4 shifted left by 8.
     */
    private fun addWords(sum: Long, bytes: ByteArray, offset: Int, count: Int): Long {
        var value = sum
        var index = offset
        val end = offset + count
        // The also block advances index only after u16 has read the word at the old position.
        while (index + 1 < end) value += u16(bytes, index).toLong().also { index += 2 }
        if (index < end) value += ((bytes[index].toInt() and 0xff) shl 8).toLong()
        return value
    }

    private data class Question(val name: String, val type: Int, val qclass: Int)
    private data class ParsedQuery(val questions: List<Question>, val questionsEnd: Int)

    /**
     * Rejects responses (QR bit set) and any count outside 1..16. It returns the decoded questions
     * plus the offset just past the last question, which buildDnsPayload uses to echo the question
     * section.
     */
    private fun parseQuestions(query: ByteArray): ParsedQuery? {
        if (query.size < DNS_HEADER_BYTES) return null
        val flags = u16(query, 2)
        if ((flags and 0x8000) != 0) return null
        val count = u16(query, 4)
        if (count == 0 || count > MAX_QUESTIONS) return null
        var pos = DNS_HEADER_BYTES
        val questions = ArrayList<Question>(count)
        repeat(count) {
            val name = readName(query, pos) ?: return null
            pos = name.second
            if (pos + 4 > query.size) return null
            questions += Question(name.first, u16(query, pos), u16(query, pos + 2))
            pos += 4
        }
        return ParsedQuery(questions, pos)
    }


    /**
     * Follows compression pointers. The returned offset is where the name ends in the original
     * byte stream: after the terminating zero when no jump occurred, or two bytes past the first
     * pointer otherwise. The step cap stops pointer loops, which would otherwise repeat forever.
     */
    private fun readName(packet: ByteArray, startOffset: Int): Pair<String, Int>? {
        val labels = ArrayList<String>(4)
        var pos = startOffset
        var after = startOffset
        var jumped = false
        var steps = 0
        while (true) {
            if (++steps > MAX_NAME_STEPS || pos >= packet.size) return null
            val length = packet[pos].toInt() and 0xff
            if (length == 0) {
                if (!jumped) after = pos + 1
                return labels.joinToString(".") to after
            }
            // The top two bits choose the kind of label: 11 is a pointer, 00 is a literal label,
            // and the other two patterns are rejected.
            when (length and 0xc0) {
                0xc0 -> {
                    if (pos + 1 >= packet.size) return null
                    if (!jumped) { after = pos + 2; jumped = true }
                    // The target is a 14-bit offset built from the low 6 bits of the first byte
                    // and the next byte. For example, c0 0c points to offset 12, the first
                    // question.
                    pos = ((length and 0x3f) shl 8) or (packet[pos + 1].toInt() and 0xff)
                }
                0 -> {
                    if (pos + 1 + length > packet.size) return null
                    labels += String(packet, pos + 1, length, StandardCharsets.UTF_8)
                    pos += 1 + length
                }
                else -> return null
            }
        }
    }

    /**
     * Every dot starts a new label and each label is cut to 63 bytes. No compression is used, so
     * each record repeats its names in full.
     */
    private fun encodeName(name: String): ByteArray {
        val out = ByteArrayOutputStream(name.length + 2)
        name.split('.').forEach { label ->
            val bytes = utf8Truncate(label, MAX_LABEL_BYTES)
            out.write(bytes.size)
            out.write(bytes)
        }
        out.write(0)
        return out.toByteArray()
    }

    // Keeps whole code points only, so a label never ends in a partial UTF-8 sequence.
    private fun utf8Truncate(value: String, maxBytes: Int): ByteArray {
        var end = 0
        var total = 0
        while (end < value.length) {
            val codePoint = value.codePointAt(end)
            total += String(Character.toChars(codePoint)).toByteArray(StandardCharsets.UTF_8).size
            if (total > maxBytes) break
            end += Character.charCount(codePoint)
        }
        return value.substring(0, end).toByteArray(StandardCharsets.UTF_8)
    }

    /**
     * The class is always IN (1) with no cache-flush bit. Only the low TTL byte is written, so
     * TTL_SECONDS must stay within 0..255.
     */
    private fun dnsRecord(name: ByteArray, type: Int, rdata: ByteArray): ByteArray {
        val out = ByteArrayOutputStream(name.size + rdata.size + 10)
        out.write(name)
        out.write(type ushr 8); out.write(type)
        out.write(0); out.write(1)
        out.write(0); out.write(0); out.write(0); out.write(TTL_SECONDS)
        out.write(rdata.size ushr 8); out.write(rdata.size)
        out.write(rdata)
        return out.toByteArray()
    }

    /**
     * Reads a big-endian unsigned 16-bit value; the caller must make sure offset + 1 is in range.
     */
    private fun u16(bytes: ByteArray, offset: Int) =
        ((bytes[offset].toInt() and 0xff) shl 8) or (bytes[offset + 1].toInt() and 0xff)

    companion object {
        private const val AIRPLAY_SERVICE = "_airplay._tcp.local"
        private const val RAOP_SERVICE = "_raop._tcp.local"
        private const val SERVICES_ENUM = "_services._dns-sd._udp.local"
        private const val TTL_SECONDS = 120
        private const val QTYPE_PTR = 12
        private const val QTYPE_TXT = 16
        private const val QTYPE_ANY = 255
        private const val QTYPE_SRV = 33
        private const val QTYPE_AAAA = 28
        private const val QU_BIT = 0x8000
        private const val MDNS_PORT = 5353
        private const val DNS_HEADER_BYTES = 12
        private const val MAX_QUESTIONS = 16
        private const val MAX_NAME_STEPS = 32
        private const val MAX_LABEL_BYTES = 63
        private const val IPV6_HEADER_BYTES = 40
        private const val IPV6_SOURCE_OFFSET = 8
        private const val IPV6_DESTINATION_OFFSET = 24
        private const val IPV6_NEXT_HEADER_OFFSET = 6
        private const val UDP_HEADER_BYTES = 8
        private const val UDP_NEXT_HEADER = 17
        private val MDNS_MULTICAST_IPV6 = byteArrayOf(
            0xff.toByte(), 0x02, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0xfb.toByte(),
        )
        // 33:33 and the group address's last four bytes (RFC 2464, 7).
        private val MDNS_MULTICAST_MAC = byteArrayOf(0x33, 0x33, 0, 0, 0, 0xfb.toByte())

        // Replaces every character other than a letter, digit or hyphen with a hyphen, trims
        // hyphens from both ends, and lowercases the result. For example, "Living Room TV" becomes
        // "living-room-tv", and a name made only of symbols falls back to the fixed default.
        private fun sanitizeHostName(deviceName: String): String =
            deviceName.map { if (it.isLetterOrDigit() || it == '-') it else '-' }
                .joinToString("").trim('-').ifEmpty { "diplay" }.lowercase()
    }
}
