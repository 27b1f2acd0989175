/*
 * Answers SDP requests from a peer over a fixed list of records. handle parses the five-byte
 * header (PDU id, transaction id, parameter length), dispatches to one of three request handlers,
 * and turns decoding or continuation failures into error PDUs. The handlers decode a UUID pattern
 * and attribute ranges, pick the matching records and encode a reply. Attribute replies go through
 * chunked, which splits long replies into MTU-sized pieces. The only mutable state is the single
 * pending reply, which the first request and the follow-up pulls that resume it share.
 */
package com.evvelin.xcertplay.usbbt

import java.io.ByteArrayOutputStream
import java.util.UUID

/**
 * A local SDP server over a fixed set of [records].
 *
 * Stateless across continuation beyond a single pending multi-packet reply. Answers
 * `ServiceSearch` (0x02), `ServiceAttribute` (0x04) and `ServiceSearchAttribute` (0x06);
 * anything else gets `InvalidRequestSyntax` (0x0003).
 */
class SdpServer(private val records: List<SdpRecord>) {

    /** Handle a full SDP PDU from the peer, returning the response PDU (header + params). */
    fun handle(request: ByteArray, peerMtu: Int): ByteArray {
        // A header needs five bytes, and anything shorter has no readable transaction id, so this
        // error carries tid 0.
        if (request.size < 5) return error(0, SdpCodec.ERR_INVALID_PDU_SIZE)
        val pduId = request[0].toInt() and 0xFF
        val tid = ((request[1].toInt() and 0xFF) shl 8) or (request[2].toInt() and 0xFF)
        val paramLen = ((request[3].toInt() and 0xFF) shl 8) or (request[4].toInt() and 0xFF)
        // Only a declared length larger than the data is rejected; any bytes after 5 + paramLen
        // are ignored.
        if (request.size < 5 + paramLen) return error(tid, SdpCodec.ERR_INVALID_PDU_SIZE)
        val p = request.copyOfRange(5, 5 + paramLen)
        return try {
            when (pduId) {
                SdpCodec.SERVICE_SEARCH_REQUEST -> serviceSearch(tid, p)
                SdpCodec.SERVICE_ATTRIBUTE_REQUEST -> serviceAttribute(tid, p, peerMtu)
                SdpCodec.SERVICE_SEARCH_ATTRIBUTE_REQUEST -> serviceSearchAttribute(tid, p, peerMtu)
                else -> error(tid, SdpCodec.ERR_INVALID_SYNTAX)
            }
        } catch (_: SdpCodec.Malformed) {
            // Any decoding failure inside a handler, including a short read in u16, becomes
            // InvalidRequestSyntax with the request's tid.
            error(tid, SdpCodec.ERR_INVALID_SYNTAX)
        } catch (e: ContinuationError) {
            // Raised by chunked for an unknown, mismatched, out-of-range or wrongly sized
            // continuation state.
            error(tid, SdpCodec.ERR_INVALID_CONTINUATION)
        }
    }

    /** The records matching every UUID in [pattern]. */
    private fun matching(pattern: List<UUID>): List<SdpRecord> =
        records.filter { rec -> pattern.all { rec.contains(it) } }

    private fun serviceSearch(tid: Int, p: ByteArray): ByteArray {
        val (pattern, off) = searchPattern(p, 0)
        // After the pattern, three bytes must remain: the two-byte maximum record count and at
        // least the continuation length byte.
        if (p.size < off + 3) throw SdpCodec.Malformed("short")
        val maxRec = u16(p, off)
        // Continuation state follows but is ignored.
        val handles = matching(pattern).take(maxRec)
        val body = ByteArrayOutputStream().apply {
            writeU16(this, handles.size) // TotalServiceRecordCount
            writeU16(this, handles.size) // CurrentServiceRecordCount
            for (h in handles) {
                // Each handle goes out as four big-endian bytes, so only the low 32 bits of the
                // Long are sent; for example, 0x10001 becomes 00 01 00 01.
                for (s in 24 downTo 0 step 8) write(((h.handle ushr s) and 0xFFL).toInt())
            }
            write(0) // no continuation
        }.toByteArray()
        return pdu(SdpCodec.SERVICE_SEARCH_RESPONSE, tid, body)
    }

    private fun serviceAttribute(tid: Int, p: ByteArray, mtu: Int): ByteArray {
        if (p.size < 6) throw SdpCodec.Malformed("short")
        // The 32-bit handle is read as two u16 halves; for example, bytes 00 01 00 02 give
        // 0x00010002.
        val handle = (u16(p, 0).toLong() shl 16) or u16(p, 2).toLong()
        val maxBytes = u16(p, 4)
        val (ranges, off) = attributeRanges(p, 6)
        // An unknown handle returns before chunked runs, so any pending reply is left untouched.
        val rec = records.firstOrNull { it.handle == handle }
            ?: return error(tid, SdpCodec.ERR_INVALID_RECORD_HANDLE)
        return chunked(
            SdpCodec.SERVICE_ATTRIBUTE_RESPONSE, tid, p, off,
            rec.attributeList(ranges).encode(), maxBytes, mtu,
        )
    }

    private fun serviceSearchAttribute(tid: Int, p: ByteArray, mtu: Int): ByteArray {
        val (pattern, off) = searchPattern(p, 0)
        var o = off
        if (p.size < o + 2) throw SdpCodec.Malformed("short")
        val maxBytes = u16(p, o); o += 2
        val (ranges, off2) = attributeRanges(p, o)
        // Each matching record adds one attribute list to an outer sequence; with no match, an
        // empty sequence is still served through chunked.
        val lists = matching(pattern).map { it.attributeList(ranges) }
        return chunked(
            SdpCodec.SERVICE_SEARCH_ATTRIBUTE_RESPONSE, tid, p, off2,
            DataElement.Sequence(lists).encode(), maxBytes, mtu,
        )
    }

    /**
     * Emit [full] honouring continuation. If the request's continuation field (at [contOffset])
     * is empty this is the first chunk: cache [full] and serve a chunk. If it carries a state the
     * peer is pulling a following chunk: resume. Builds `[u16 len][chunk][ContinuationInfo]`.
     */
    private fun chunked(
        pduId: Int, tid: Int, p: ByteArray, contOffset: Int, full: ByteArray, maxBytes: Int, mtu: Int,
    ): ByteArray {
        if (p.size <= contOffset) throw SdpCodec.Malformed("no continuation state")
        val cLen = p[contOffset].toInt() and 0xFF
        if (p.size < contOffset + 1 + cLen) throw SdpCodec.Malformed("continuation truncated")
        // The key is the hex of every parameter byte before the continuation field plus the PDU
        // id, so a pull resumes only when it repeats the original request byte for byte.
        val key = p.take(contOffset).joinToString("") { "%02x".format(it) } + "/$pduId"
        val start: Int
        if (cLen == 0) {
            // A fresh request replaces any pending reply, so only one multi-packet reply can be
            // resumed at a time.
            pending = Pending(key, full)
            start = 0
        } else if (cLen == 2) {
            val st = pending ?: throw ContinuationError()
            if (st.requestKey != key) throw ContinuationError()
            // The two-byte state is the offset into the cached reply where the next chunk starts,
            // the same value this method writes as its continuation state.
            start = u16(p, contOffset + 1)
            if (start >= st.full.size) throw ContinuationError()
        } else {
            throw ContinuationError()
        }
        // On a pull, the cached bytes are served, not the freshly encoded full.
        val st = pending ?: throw ContinuationError()
        val room = (mtu - 10).coerceAtLeast(1) // headroom for the PDU header and continuation fields
        // Example: mtu 48 gives room 38; with maxBytes 100 the chunk is 38. A 90-byte reply goes
        // out as 38 bytes with state 38, then 38 bytes with state 76, then 14 bytes marked
        // complete. An mtu below 11 or a maxBytes of 0 still yields 1 byte per chunk.
        val mtuChunk = minOf(maxBytes, room).coerceAtLeast(1)
        val n = minOf(st.full.size, start + mtuChunk) - start
        val body = ByteArrayOutputStream().apply {
            writeU16(this, n)
            write(st.full, start, n)
            if (start + n < st.full.size) {
                write(0x02) // continuation follows
                writeU16(this, start + n)
            } else {
                write(0x00) // complete
                // Once the last chunk is out, a further pull of this reply fails with
                // InvalidContinuationState.
                pending = null
            }
        }.toByteArray()
        return pdu(pduId, tid, body)
    }

    private fun searchPattern(p: ByteArray, off: Int): Pair<List<UUID>, Int> {
        val (el, n) = SdpCodec.decode(p, off)
        val pattern =
            (el as? DataElement.Sequence)?.items?.map {
                (it as? DataElement.Uuid)?.uuid ?: throw SdpCodec.Malformed("pattern not uuid")
            } ?: throw SdpCodec.Malformed("pattern not sequence")
        // The pattern must hold between 1 and 12 UUIDs.
        if (pattern.isEmpty() || pattern.size > 12) throw SdpCodec.Malformed("pattern size")
        return pattern to n
    }

    private fun attributeRanges(p: ByteArray, off: Int): Pair<List<IntRange>, Int> {
        val (el, n) = SdpCodec.decode(p, off)
        val ranges =
            (el as? DataElement.Sequence)?.items?.map { item ->
                val u = item as? DataElement.UInt ?: throw SdpCodec.Malformed("range not uint")
                when (u.bytes) {
                    // A two-byte item is a single attribute id, and a four-byte item packs start
                    // and end ids; for example, 0x0000FFFF gives 0..65535.
                    2 -> u.value.toInt().let { it..it }
                    4 -> u.value.ushr(16).toInt()..(u.value and 0xFFFFL).toInt()
                    else -> throw SdpCodec.Malformed("range uint size")
                }
            } ?: throw SdpCodec.Malformed("ranges not sequence")
        if (ranges.isEmpty()) throw SdpCodec.Malformed("empty ranges")
        return ranges to n
    }

    private fun error(tid: Int, code: Int): ByteArray =
        pdu(SdpCodec.ERROR_RESPONSE, tid, byteArrayOf((code ushr 8).toByte(), code.toByte()))

    /**
     * The parameter length is written as 16 bits, so params longer than 65535 bytes would have a
     * wrapped length.
     */
    private fun pdu(id: Int, tid: Int, params: ByteArray): ByteArray =
        ByteArray(5 + params.size).also {
            it[0] = id.toByte()
            it[1] = ((tid ushr 8) and 0xFF).toByte()
            it[2] = (tid and 0xFF).toByte()
            it[3] = ((params.size ushr 8) and 0xFF).toByte()
            it[4] = (params.size and 0xFF).toByte()
            params.copyInto(it, 5)
        }

    /**
     * A short read throws Malformed, which handle turns into InvalidRequestSyntax.
     */
    private fun u16(b: ByteArray, at: Int): Int {
        if (at + 2 > b.size) throw SdpCodec.Malformed("short")
        return ((b[at].toInt() and 0xFF) shl 8) or (b[at + 1].toInt() and 0xFF)
    }

    private fun writeU16(o: ByteArrayOutputStream, v: Int) {
        o.write((v ushr 8) and 0xFF); o.write(v and 0xFF)
    }

    /** A pull is malformed or references a response we no longer have. */
    private class ContinuationError : Exception()

    /**
     * Holds the full encoded reply alongside the request key that a pull must match.
     */
    private class Pending(val requestKey: String, val full: ByteArray)

    private var pending: Pending? = null
}
