/*
 * Looks up the RFCOMM server channel that a remote device advertises for one service UUID, using
 * SDP over an L2CAP channel. findIap2RfcommChannel opens the SDP channel on first use, sends one
 * ServiceSearchAttributeRequest asking only for the ProtocolDescriptorList, and waits for replies
 * that the L2CAP data callback pushes into a bounded queue. Replies are matched by transaction id,
 * and the attribute lists of the matching reply go to the companion parsers. Those parsers try a
 * raw byte scan, a decoded element tree and a manual sequence walk, in that order. close ends any
 * pending wait and releases the channel.
 */
package com.evvelin.xcertplay.usbbt

import android.util.Log
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * targetUuidBytes follows a 0x1C header in the search pattern, which SDP defines as a 16-byte
 * UUID, so it should hold exactly 16 bytes.
 */
class SdpClient(
    private val l2cap: L2capLayer,
    private val aclHandle: Int,
    private val targetUuidBytes: ByteArray = HciProtocol.IAP2_UUID_BYTES,
) {
    /**
     * Ok carries the parsed value; Failed carries either a readable message or, for an SDP error
     * response, the error code in hex.
     */
    sealed class SdpResult<out T> {
        data class Ok<T>(val value: T) : SdpResult<T>()
        data class Failed(val reason: String) : SdpResult<Nothing>()
    }

    /**
     * Cached SDP channel, set only after its data handler is registered and cleared by close.
     */
    @Volatile private var channel: L2capLayer.Channel? = null
    private val nextTransactionId = AtomicInteger(1)
    /**
     * Capacity 8; offer drops any reply that arrives while eight are still waiting.
     */
    private val responses = LinkedBlockingQueue<ByteArray>(8)
    /**
     * Once set, ensureChannel refuses to reconnect and the wait loop stops at its next check.
     */
    @Volatile private var closed = false

    fun findIap2RfcommChannel(): SdpResult<Int> {
        val ch = ensureChannel() ?: return SdpResult.Failed("SDP L2CAP channel failed")
        // getAndUpdate returns the old value and wraps 0xFFFF back to 1, so ids stay in 1..0xFFFF
        // and never reach 0.
        val xid = nextTransactionId.getAndUpdate { if (it >= 0xFFFF) 1 else it + 1 }

        val req = buildSearchAttrRequest(xid)
        if (!l2cap.send(ch, req)) return SdpResult.Failed("failed to send SDP request")

        val deadline = System.currentTimeMillis() + QUERY_TIMEOUT_MS
        // Polls in slices of at most one second so that a close during the wait is noticed within
        // about a second rather than after the full eight seconds.
        while (System.currentTimeMillis() < deadline && !closed) {
            val remaining = deadline - System.currentTimeMillis()
            val resp = responses.poll(remaining.coerceAtMost(1000), TimeUnit.MILLISECONDS) ?: continue
            // SDP error response carrying our transaction id
            if (resp.size >= 7 && resp[0].toInt() == SdpCodec.ERROR_RESPONSE) {
                // Error PDU layout is id, a two-byte transaction id, a two-byte length, then a
                // two-byte error code, which is why seven bytes are required.
                val tid = ((resp[1].toInt() and 0xFF) shl 8) or (resp[2].toInt() and 0xFF)
                if (tid == xid) {
                    val ec = ((resp[5].toInt() and 0xFF) shl 8) or (resp[6].toInt() and 0xFF)
                    // For example, error code 0x0003 becomes the reason "3".
                    return SdpResult.Failed(ec.toString(16))
                }
            }
            // Replies for other transaction ids, or of other PDU types, are discarded and the wait
            // continues.
            val parsed = parseResponse(resp, xid) ?: continue
            val rfcomm = extractRfcommChannel(parsed)
                ?: return SdpResult.Failed("iAP2 service found but no RFCOMM channel in descriptor list")
            Log.i(TAG, "iAP2 RFCOMM channel=$rfcomm")
            return SdpResult.Ok(rfcomm)
        }
        return SdpResult.Failed("SDP query timeout")
    }

    /**
     * Returns the cached channel, or connects to the SDP PSM; it returns null after close or when
     * the connect fails.
     */
    private fun ensureChannel(): L2capLayer.Channel? {
        channel?.let { return it }
        if (closed) return null
        return when (val r = l2cap.connect(HciProtocol.L2CAP_PSM_SDP)) {
            is L2capLayer.L2capResult.Ok -> {
                // The handler is registered before the channel is published, so a reply that
                // arrives right after send is already queued.
                l2cap.onData(r.value) { payload -> onSdpPdu(payload) }
                channel = r.value; r.value
            }
            is L2capLayer.L2capResult.Failed -> {
                Log.w(TAG, "SDP L2CAP connect failed: ${r.reason}"); null
            }
        }
    }

    /**
     * Runs on whatever thread L2capLayer delivers data on; empty payloads are ignored.
     */
    private fun onSdpPdu(data: ByteArray) {
        if (data.isEmpty()) return
        responses.offer(data)
    }

    /**
     * Holds only the AttributeLists bytes, starting at their outer sequence header.
     */
    data class ParsedResponse(val attributeLists: ByteArray)

    /**
     * With a 16-byte UUID the pattern is 19 bytes, and adding 2 + 5 + 1 gives 27 parameter bytes
     * and a 32-byte PDU.
     */
    internal fun buildSearchAttrRequest(transactionId: Int): ByteArray {
        val svcPattern = byteArrayOf(0x35, (targetUuidBytes.size + 1).toByte(),
            0x1C) + targetUuidBytes
        /**
         * Fills the two bytes SDP reserves for the maximum attribute byte count with 0xFFFF.
         */
        val maxRecords = byteArrayOf(0xFF.toByte(), 0xFF.toByte())
        // attribute ID list: ProtocolDescriptorList (0x0004) only
        val attrRange = byteArrayOf(0x35, 0x03, 0x09, 0x00, 0x04)
        /**
         * The final 0x00 is an empty continuation state, so only a single reply is requested.
         */
        val params = svcPattern + maxRecords + attrRange + byteArrayOf(0x00)
        /**
         * PDU header: id 0x06, then the transaction id and the parameter length, both big-endian.
         */
        val pdu = byteArrayOf(
            0x06,
            ((transactionId shr 8) and 0xFF).toByte(),
            (transactionId and 0xFF).toByte(),
            ((params.size shr 8) and 0xFF).toByte(),
            (params.size and 0xFF).toByte(),
        )
        return pdu + params
    }

    fun close() {
        // Set before the disconnect so a concurrent wait loop stops polling.
        closed = true
        // Exceptions from disconnect are swallowed so the queue is still cleared and the channel
        // reference dropped.
        channel?.let { runCatching { l2cap.disconnect(it) } }
        channel = null
        responses.clear()
    }

    companion object {
        private const val TAG = "SdpClient"
        private const val QUERY_TIMEOUT_MS = 8000L
        private const val UUID_L2CAP = 0x0100
        private const val UUID_RFCOMM = 0x0003
        private const val ATTR_PROTOCOL_DESCRIPTOR_LIST = 0x0004
        /**
         * RFCOMM's 16-bit UUID 0x0003 expanded onto the Bluetooth base UUID.
         */
        private val UUID_RFCOMM_128 = UUID.fromString("00000003-0000-1000-8000-00805F9B34FB")

        /**
         * Returns null for a short PDU, another PDU type, another transaction id, or lengths that
         * overrun the buffer.
         */
        fun parseResponse(pdu: ByteArray, wantTid: Int): ParsedResponse? {
            if (pdu.size < 5) return null
            val pduId = pdu[0].toInt() and 0xFF
            if (pduId != HciProtocol.SDP_PDU_SERVICE_SEARCH_ATTR_RSP) return null
            val tid = ((pdu[1].toInt() and 0xFF) shl 8) or (pdu[2].toInt() and 0xFF)
            if (tid != wantTid) return null
            val paramLen = ((pdu[3].toInt() and 0xFF) shl 8) or (pdu[4].toInt() and 0xFF)
            val end = 5 + paramLen
            // paramLen must cover at least the two-byte AttributeListsByteCount at offsets 5 and
            // 6.
            if (end > pdu.size || paramLen < 2) return null
            val attrListByteCount = ((pdu[5].toInt() and 0xFF) shl 8) or (pdu[6].toInt() and 0xFF)
            val attrStart = 7
            val attrEnd = attrStart + attrListByteCount
            // Example: paramLen 0x20 gives end 37; a byte count of 0x1D gives attrEnd 36, leaving
            // one byte for the continuation state.
            if (attrEnd > end) return null
            return ParsedResponse(pdu.copyOfRange(attrStart, attrEnd))
        }

        /**
         * Tries three strategies and returns the first channel found; if a strategy finds nothing
         * or throws, the next one runs.
         */
        fun extractRfcommChannel(parsed: ParsedResponse): Int? {
            extractRfcommScanner(parsed.attributeLists)?.let { return it }
            runCatching { SdpCodec.decode(parsed.attributeLists).first }.getOrNull()?.let { root ->
                if (root is DataElement.Sequence) {
                    extractFromElement(root)?.let { return it }
                }
            }
            val data = parsed.attributeLists
            // Manual walk: the outer sequence holds one sequence per record, each made of pairs of
            // a uint16 attribute id (header 0x09) and its value.
            val outer = readDes(data, 0) ?: return null
            var pos = outer.contentStart
            val outerEnd = outer.contentStart + outer.contentLength
            while (pos < outerEnd) {
                val inner = readDes(data, pos) ?: return null
                val recordEnd = inner.contentStart + inner.contentLength
                var p = inner.contentStart
                while (p < recordEnd) {
                    if (p + 3 > recordEnd) break
                    val idHeader = (data[p].toInt() and 0xFF)
                    // Stops reading a record at the first entry that is not a uint16 attribute id.
                    if (idHeader != 0x09) break
                    val attrId = ((data[p + 1].toInt() and 0xFF) shl 8) or (data[p + 2].toInt() and 0xFF)
                    p += 3
                    // Every attribute value must itself be a sequence; any other value type ends
                    // the whole walk with null.
                    val valElem = readDes(data, p) ?: return null
                    if (attrId == ATTR_PROTOCOL_DESCRIPTOR_LIST) {
                        val ch = findRfcommInPdl(data, valElem)
                        if (ch != null) return ch
                    }
                    p = valElem.contentStart + valElem.contentLength
                }
                pos = inner.contentStart + inner.contentLength
            }
            return null
        }

        // byte scan for 19 00 03 08 (UUID16 RFCOMM, then a uint8) followed by a channel number in 1..30
        private fun extractRfcommScanner(data: ByteArray): Int? {
            // The range is empty for arrays shorter than four bytes, so no index goes out of
            // bounds.
            for (i in 0..data.size - 4) {
                val hit = data[i].toInt() == 0x19 && data[i + 1].toInt() == 0x00 &&
                    data[i + 2].toInt() == 0x03 && data[i + 3].toInt() == 0x08
                if (hit && i + 4 < data.size) {
                    val ch = data[i + 4].toInt() and 0xFF
                    // Values outside 1..30 are skipped and the scan moves on to the next offset.
                    if (ch in 1..30) return ch
                }
            }
            return null
        }

        /**
         * Depth-first: first looks for any UInt of value 4 directly followed by a protocol
         * descriptor list, then recurses into nested sequences.
         */
        private fun extractFromElement(el: DataElement): Int? {
            when (el) {
                is DataElement.Sequence -> {
                    val items = el.items
                    for (i in 0 until items.size - 1) {
                        val a = items[i]; val b = items[i + 1]
                        if (a is DataElement.UInt && a.value == 0x0004L) {
                            findChannelInPdlElement(b)?.let { return it }
                        }
                    }
                    for (item in items) {
                        if (item is DataElement.Sequence) {
                            extractFromElement(item)?.let { return it }
                        }
                    }
                }
                else -> {}
            }
            return null
        }

        /**
         * Scans each protocol entry for an RFCOMM UUID and returns that entry's first UInt as the
         * channel.
         */
        private fun findChannelInPdlElement(pdl: DataElement): Int? {
            if (pdl !is DataElement.Sequence) return null
            for (item in pdl.items) {
                if (item is DataElement.Sequence) {
                    for (sub in item.items) {
                        if (sub is DataElement.Uuid) {
                            // A 16-bit UUID placed on the base UUID sits in bits 32..47 of the
                            // most significant half, so those bits are compared with 0x0003.
                            if ((sub.bytes == 2 && ((sub.uuid.mostSignificantBits ushr 32) and 0xFFFFL) == 0x0003L)
                                || sub.uuid == UUID_RFCOMM_128) {
                                item.items.filterIsInstance<DataElement.UInt>()
                                    .firstOrNull()?.let { return it.value.toInt() }
                                // An RFCOMM entry without a UInt moves on to the next protocol
                                // entry.
                                break
                            }
                        }
                    }
                }
            }
            return null
        }

        /**
         * Offset and length of a sequence's content, not counting its header.
         */
        private data class Des(val contentStart: Int, val contentLength: Int)

        /**
         * Each layer must be a sequence that starts with a 16-bit UUID; non-RFCOMM layers are
         * skipped by jumping to their end.
         */
        private fun findRfcommInPdl(data: ByteArray, pdl: Des): Int? {
            var pos = pdl.contentStart
            val end = pdl.contentStart + pdl.contentLength
            while (pos < end) {
                val layer = readDes(data, pos) ?: return null
                val start = layer.contentStart
                val layerEnd = layer.contentStart + layer.contentLength
                val next = start + 3
                if (next <= layerEnd && (data[start].toInt() and 0xFF) == 0x19 &&
                    (((data[start + 1].toInt() and 0xFF) shl 8) or (data[start + 2].toInt() and 0xFF)) == UUID_RFCOMM) {
                    // Expects a uint8 right after the UUID, so the layer 35 05 19 00 03 08 0C
                    // gives channel 12; if the RFCOMM layer has no uint8, the result is null.
                    if (start + 5 <= layerEnd && (data[next].toInt() and 0xFF) == 0x08) {
                        return data[start + 4].toInt() and 0xFF
                    }
                    return null
                }
                pos = layerEnd
            }
            return null
        }

        // reads the header of a data element sequence (type 6) at the given offset
        private fun readDes(data: ByteArray, at: Int): Des? {
            if (at >= data.size) return null
            val header = data[at].toInt() and 0xFF
            // Top five bits give the element type and the low three bits the size index; 0x35 is
            // type 6 with a one-byte length, 0x36 with a two-byte one.
            val type = header shr 3
            if (type != 0x06) return null
            val sizeIdx = header and 0x07
            val (len, hdr) = when (sizeIdx) {
                5 -> if (at + 2 <= data.size) (data[at + 1].toInt() and 0xFF) to 2 else return null
                6 -> if (at + 3 <= data.size) (((data[at + 1].toInt() and 0xFF) shl 8) or (data[at + 2].toInt() and 0xFF)) to 3 else return null
                7 -> if (at + 5 <= data.size) {
                    ((data[at + 1].toLong() and 0xFF) shl 24 or
                        ((data[at + 2].toLong() and 0xFF) shl 16) or
                        ((data[at + 3].toLong() and 0xFF) shl 8) or
                        (data[at + 4].toLong() and 0xFF)).toInt() to 5
                } else return null
                else -> return null
            }
            // Rejects a sequence whose stated content runs past the end of the buffer.
            if (at + hdr + len > data.size) return null
            return Des(at + hdr, len)
        }

    }
}
