/*
 * Builds the SDP service records the responder advertises and converts SDP data elements to and
 * from bytes. The record builders put together nested DataElement trees keyed by attribute id.
 * encodeTo walks such a tree depth-first, writing each header and then its payload, and it encodes
 * containers into a scratch buffer first so their length is known before their header is written.
 * decode reverses this from a byte offset, recursing into sequences and alternatives and returning
 * the next offset so reads can be chained. All multi-byte values are big-endian, and truncated
 * input raises Malformed.
 */
package com.evvelin.xcertplay.usbbt

import java.io.ByteArrayOutputStream
import java.util.UUID

/**
 * Encoder/decoder for the subset of Bluetooth SDP Data Element serialization
 * the responder needs, plus fixed protocol constants.
 *
 * A data element is encoded as a 1-byte header `(type << 3) | sizeIndex`
 * followed by type-specific payload. Unsigned ints and UUIDs use the
 * power-of-two sizeIndex values; Text/Sequence/Alternative use explicit
 * length bytes (see decodeVarLength).
 */
object SdpCodec {

    // --- SDP PDU IDs -------------------------------------------------------------

    const val ERROR_RESPONSE = 0x01
    /**
     * Request and response IDs pair up: each response ID is its request ID plus one.
     */
    const val SERVICE_SEARCH_REQUEST = 0x02
    const val SERVICE_SEARCH_RESPONSE = 0x03
    const val SERVICE_ATTRIBUTE_REQUEST = 0x04
    const val SERVICE_ATTRIBUTE_RESPONSE = 0x05
    const val SERVICE_SEARCH_ATTRIBUTE_REQUEST = 0x06
    const val SERVICE_SEARCH_ATTRIBUTE_RESPONSE = 0x07

    // --- SDP PDU error codes (subset) --------------------------------------------

    const val ERR_INVALID_RECORD_HANDLE = 0x0002
    const val ERR_INVALID_SYNTAX = 0x0003
    const val ERR_INVALID_PDU_SIZE = 0x0004
    const val ERR_INVALID_CONTINUATION = 0x0005

    // --- Attribute IDs -----------------------------------------------------------

    const val ATTR_SERVICE_RECORD_HANDLE = 0x0000
    const val ATTR_SERVICE_CLASS_ID_LIST = 0x0001
    const val ATTR_PROTOCOL_DESCRIPTOR_LIST = 0x0004
    const val ATTR_BROWSE_GROUP_LIST = 0x0005
    const val ATTR_PROFILE_DESCRIPTOR_LIST = 0x0009
    const val ATTR_SERVICE_NAME = 0x0100

    // --- Well-known UUID16 values ------------------------------------------------

    const val UUID_SDP = 0x0001
    const val UUID_RFCOMM = 0x0003
    const val UUID_L2CAP = 0x0100
    const val UUID_PUBLIC_BROWSE_ROOT = 0x1002
    const val UUID_SERIAL_PORT = 0x1101
    const val UUID_HANDSFREE = 0x111E
    const val UUID_GENERIC_AUDIO = 0x1203
    const val UUID_PNP_INFORMATION = 0x1200

    /** L2CAP PSM for SDP itself (protocol descriptor list references this). */
    const val PSM = 0x0001

    /**
     * `bluetooth_base_uuid`, from which all 16-bit UUIDs are derived
     * (`uuid128 = 0000xxxx-0000-1000-8000-00805F9B34FB`).
     */
    private const val BASE_UUID_LSB = 0x800000805F9B34FBuL

    /** The fixed [SdpRecord.handle] each built-in service is registered under. */
    const val HANDLE_IAP2: Long = 0x00010000L
    /**
     * Handles run on from HANDLE_IAP2, and each becomes its record's ATTR_SERVICE_RECORD_HANDLE
     * value, so the records built here never share a handle.
     */
    const val HANDLE_DEVICE_ID: Long = 0x00010001L
    const val HANDLE_HANDSFREE: Long = 0x00010002L

    /** 128-bit UUID corresponding to a 16-bit service-class UUID. */
    fun baseUuid(shortUuid: Long): UUID = UUID((shortUuid shl 32) or 0x1000L, BASE_UUID_LSB.toLong())

    // --- Built-in service records ------------------------------------------------

    /**
     * The iAP2 service record. Its service class is derived from
     * [UsbBtIdentity.IAP2_ACCESSORY_UUID].
     */
    fun iap2Record(rfcommChannel: Int = 1, serviceName: String = "Wireless iAPv2"): SdpRecord =
        SdpRecord(
            handle = HANDLE_IAP2,
            attributes = mapOf(
                ATTR_SERVICE_CLASS_ID_LIST to DataElement.Sequence(
                    DataElement.Uuid.of128(UsbBtIdentity.IAP2_ACCESSORY_UUID),
                ),
                ATTR_PROTOCOL_DESCRIPTOR_LIST to DataElement.Sequence(
                    DataElement.Sequence(DataElement.Uuid.of16(UUID_L2CAP)),
                    DataElement.Sequence(
                        DataElement.Uuid.of16(UUID_RFCOMM),
                        DataElement.UInt(1, rfcommChannel.toLong()),
                    ),
                ),
                ATTR_BROWSE_GROUP_LIST to DataElement.Sequence(
                    DataElement.Uuid.of16(UUID_PUBLIC_BROWSE_ROOT),
                ),
                ATTR_PROFILE_DESCRIPTOR_LIST to DataElement.Sequence(
                    DataElement.Sequence(
                        DataElement.Uuid.of16(UUID_SERIAL_PORT),
                        DataElement.UInt(2, 0x0100L), // version 1.0
                    ),
                ),
                ATTR_SERVICE_NAME to DataElement.Text(serviceName),
            ),
        )

    /**
     * A Handsfree audio service record.
     */
    fun handsfreeRecord(
        rfcommChannel: Int = 2,
        serviceName: String = "Handsfree Audio",
    ): SdpRecord = SdpRecord(
        handle = HANDLE_HANDSFREE,
        attributes = mapOf(
            ATTR_SERVICE_CLASS_ID_LIST to DataElement.Sequence(
                DataElement.Uuid.of16(UUID_HANDSFREE),
                DataElement.Uuid.of16(UUID_GENERIC_AUDIO),
            ),
            ATTR_PROTOCOL_DESCRIPTOR_LIST to DataElement.Sequence(
                DataElement.Sequence(DataElement.Uuid.of16(UUID_L2CAP)),
                DataElement.Sequence(
                    DataElement.Uuid.of16(UUID_RFCOMM),
                    DataElement.UInt(1, rfcommChannel.toLong()),
                ),
            ),
            ATTR_BROWSE_GROUP_LIST to DataElement.Sequence(
                DataElement.Uuid.of16(UUID_PUBLIC_BROWSE_ROOT),
            ),
            ATTR_PROFILE_DESCRIPTOR_LIST to DataElement.Sequence(
                DataElement.Sequence(
                    DataElement.Uuid.of16(UUID_HANDSFREE),
                    DataElement.UInt(2, 0x0107L), // version 1.7
                ),
            ),
            ATTR_SERVICE_NAME to DataElement.Text(serviceName),
            // Supported features (0x0311): feature bits 0-5 set.
            0x0311 to DataElement.UInt(
                2,
                0x1L or 0x2L or 0x4L or 0x8L or 0x10L or 0x20L,
            ),
        ),
    )

    /**
     * The built-in records: the iAP2 record, plus a Device ID (PnP Information)
     * record when [UsbBtIdentity.deviceId] is set.
     */
    fun defaultRecords(identity: UsbBtIdentity): List<SdpRecord> = buildList {
        // The iAP2 record always comes first; only its RFCOMM channel is taken from the identity,
        // and the service name keeps its default.
        add(iap2Record(identity.iap2RfcommChannel))
        val deviceId = identity.deviceId
        // Without a deviceId the list holds just the iAP2 record; the Device ID record is either
        // built whole or not at all.
        if (deviceId != null) {
            // This record's protocol list is L2CAP carrying PSM as a 2-byte unsigned int, followed
            // by SDP.
            add(
                SdpRecord(
                    handle = HANDLE_DEVICE_ID,
                    attributes = mapOf(
                        ATTR_SERVICE_CLASS_ID_LIST to DataElement.Sequence(
                            DataElement.Uuid.of16(UUID_PNP_INFORMATION),
                        ),
                        ATTR_PROTOCOL_DESCRIPTOR_LIST to DataElement.Sequence(
                            DataElement.Sequence(
                                DataElement.Uuid.of16(UUID_L2CAP),
                                DataElement.UInt(2, PSM.toLong()),
                            ),
                            DataElement.Sequence(DataElement.Uuid.of16(UUID_SDP)),
                        ),
                        ATTR_BROWSE_GROUP_LIST to DataElement.Sequence(
                            DataElement.Uuid.of16(UUID_PUBLIC_BROWSE_ROOT),
                        ),
                        ATTR_PROFILE_DESCRIPTOR_LIST to DataElement.Sequence(
                            DataElement.Sequence(
                                DataElement.Uuid.of16(UUID_PNP_INFORMATION),
                                DataElement.UInt(2, 0x0103L), // version 1.3
                            ),
                        ),
                        // PnP Information attributes (0x02xx): specification id,
                        // vendor id, product id, version, primary record, vendor id source.
                        0x0200 to DataElement.UInt(2, 0x0103L),
                        0x0201 to DataElement.UInt(2, deviceId.vendorId.toLong()),
                        0x0202 to DataElement.UInt(2, deviceId.productId.toLong()),
                        0x0203 to DataElement.UInt(2, deviceId.version.toLong()),
                        0x0204 to DataElement.Bool(true),
                        0x0205 to DataElement.UInt(2, deviceId.vendorIdSource.toLong()),
                    ),
                ),
            )
        }
    }

    // --- Encoding ----------------------------------------------------------------

    fun encodeTo(e: DataElement, out: ByteArrayOutputStream) {
        // Writes one element as header then payload; containers recurse through encodeContainer,
        // so a single call on the root emits the whole tree.
        when (e) {
            DataElement.Nil -> out.write(0) // type 0, size index 0
            is DataElement.UInt -> {
                // Only widths 1, 2, 4 and 8 have a size index; any other width throws
                // IllegalStateException through error(), not Malformed.
                val sizeIndex = when (e.bytes) {
                    1 -> 0
                    2 -> 1
                    4 -> 2
                    8 -> 3
                    else -> error("uint size ${e.bytes}")
                }
                // Type 1 is unsigned integer; for example, a 2-byte UInt gets header (1 shl 3) or
                // 1 = 0x09.
                out.write((1 shl 3) or sizeIndex)
                // Writes the low e.bytes bytes of value, most significant first; higher bits are
                // dropped, so UInt(1, 0x1FF) encodes as 0xFF.
                for (i in e.bytes - 1 downTo 0) {
                    out.write(((e.value ushr (8 * i)) and 0xFFL).toInt())
                }
            }
            is DataElement.Uuid -> {
                // The 16- and 32-bit forms take the short value from bit 32 upward of the most
                // significant half, which is where baseUuid puts it; any other width is written as
                // the full 16 bytes.
                when (e.bytes) {
                    2 -> {
                        out.write((3 shl 3) or 1)
                        // For baseUuid(0x1101), mostSignificantBits is 0x0000110100001000, so
                        // shifting right by 32 and masking gives 0x1101, and the bytes written are
                        // 0x19 0x11 0x01.
                        writeBe(out, (e.uuid.mostSignificantBits ushr 32) and 0xFFFFL, 2)
                    }
                    4 -> {
                        out.write((3 shl 3) or 2)
                        writeBe(out, (e.uuid.mostSignificantBits ushr 32) and 0xFFFFFFFFL, 4)
                    }
                    else -> {
                        out.write((3 shl 3) or 4)
                        out.write(uuidBigEndian(e.uuid))
                    }
                }
            }
            is DataElement.Text -> {
                // Text uses the smallest length header that fits, so a 10-byte value gets header
                // 0x25 followed by 0x0A.
                writeHeader(out, 4, e.value.size)
                out.write(e.value)
            }
            is DataElement.Bool -> {
                out.write((5 shl 3) or 0) // fixed 1-byte width
                out.write(if (e.value) 1 else 0)
            }
            is DataElement.Sequence -> encodeContainer(out, 6, e.items)
            is DataElement.Alternative -> encodeContainer(out, 7, e.items)
        }
    }

    private fun encodeContainer(
        out: ByteArrayOutputStream,
        type: Int,
        items: List<DataElement>,
    ) {
        // Children go into a separate buffer because the header must carry the payload's byte
        // length, which is known only after every child is encoded.
        val inner = ByteArrayOutputStream()
        for (item in items) encodeTo(item, inner)
        val payload = inner.toByteArray()
        writeHeader(out, type, payload.size)
        out.write(payload)
    }

    /**
     * Picks size index 5, 6 or 7 for a 1-, 2- or 4-byte length; for example, a 300-byte Sequence
     * payload exceeds 0xFF, so its header is 0x36 followed by 0x01 0x2C.
     */
    private fun writeHeader(out: ByteArrayOutputStream, type: Int, payloadLength: Int) {
        when {
            payloadLength <= 0xFF -> {
                out.write((type shl 3) or 5)
                out.write(payloadLength and 0xFF)
            }
            payloadLength <= 0xFFFF -> {
                out.write((type shl 3) or 6)
                writeBe(out, payloadLength.toLong(), 2)
            }
            else -> {
                out.write((type shl 3) or 7)
                writeBe(out, payloadLength.toLong(), 4)
            }
        }
    }

    /**
     * Big-endian write of the low bytes of value, using the same loop as the UInt case.
     */
    private fun writeBe(out: ByteArrayOutputStream, value: Long, bytes: Int) {
        for (i in bytes - 1 downTo 0) {
            out.write(((value ushr (8 * i)) and 0xFFL).toInt())
        }
    }

    // --- Decoding ----------------------------------------------------------------

    /** Thrown on truncated or otherwise malformed input. */
    class Malformed(message: String) : Exception(message)

    /**
     * Decode one data element starting at [offset]. Returns the element and
     * the offset immediately past it.
     */
    fun decode(data: ByteArray, offset: Int = 0): Pair<DataElement, Int> {
        /**
         * Checked before the header is read, so an offset at or past the end throws Malformed.
         */
        if (offset >= data.size) throw Malformed("empty")
        val header = data[offset].toInt() and 0xFF
        /**
         * The top five bits are the type and the low three are the size index; for example, header
         * 0x35 splits into type 6 and size index 5.
         */
        val type = header ushr 3
        val sizeIndex = header and 0x07
        var pos = offset + 1

        // Types: 0 nil, 1/2 integer, 3 UUID, 4 text, 5 bool, 6 sequence,
        // 7 alternative, 8 URL.
        when (type) {
            // Nil has no payload, so its size index is not checked and the next element starts one
            // byte later.
            0 -> return DataElement.Nil to pos
            // Types 1 and 2 are read the same way into a UInt holding the raw bytes; decodeBe does
            // the bounds check.
            1, 2 -> {
                val bytes = when (sizeIndex) {
                    0 -> 1; 1 -> 2; 2 -> 4; 3 -> 8
                    else -> throw Malformed("int size index $sizeIndex")
                }
                val value = decodeBe(data, pos, bytes)
                return DataElement.UInt(bytes, value) to (pos + bytes)
            }
            // Only size indices 1, 2 and 4 are accepted, matching the 2-, 4- and 16-byte forms
            // that encodeTo writes.
            3 -> return when (sizeIndex) {
                1 -> {
                    val v = decodeBe(data, pos, 2)
                    DataElement.Uuid.of16(v.toInt()) to (pos + 2)
                }
                2 -> {
                    val v = decodeBe(data, pos, 4)
                    DataElement.Uuid.of32(v) to (pos + 4)
                }
                4 -> {
                    // Checked up front so a short 128-bit UUID reports "uuid truncated" rather
                    // than the general message from decodeBe.
                    if (pos + 16 > data.size) throw Malformed("uuid truncated")
                    val hi = decodeBe(data, pos, 8)
                    val lo = decodeBe(data, pos + 8, 8)
                    DataElement.Uuid.of128(UUID(hi, lo)) to (pos + 16)
                }
                else -> throw Malformed("uuid size index $sizeIndex")
            }
            // Types 4 and 8 both come back as Text holding the raw bytes; a header of 0x25 0x02 at
            // offset 0 followed by two payload bytes gives a 2-byte Text and a next offset of 4.
            4, 8 -> {
                val length = decodeVarLength(sizeIndex, data, pos)
                // The length field has to be skipped before the payload; sizeLengthBytes returns 0
                // only for indices that decodeVarLength has already rejected.
                pos += sizeLengthBytes(sizeIndex)
                // Comparing length with the remaining byte count, rather than computing pos +
                // length, keeps a large 4-byte length from overflowing the sum.
                if (length > data.size - pos) throw Malformed("text truncated")
                return DataElement.Text(data.copyOfRange(pos, pos + length)) to (pos + length)
            }
            5 -> {
                if (pos >= data.size) throw Malformed("bool truncated")
                // Any nonzero byte reads as true, although encodeTo writes only 0 or 1.
                val v = data[pos].toInt() != 0
                return DataElement.Bool(v) to (pos + 1)
            }
            6, 7 -> {
                val length = decodeVarLength(sizeIndex, data, pos)
                pos += sizeLengthBytes(sizeIndex)
                if (length > data.size - pos) throw Malformed("container truncated")
                val end = pos + length
                val items = mutableListOf<DataElement>()
                // Children are decoded until pos reaches end, each recursive call returning the
                // offset the loop continues from; a zero length yields an empty list.
                while (pos < end) {
                    val (item, next) = decode(data, pos)
                    items += item
                    pos = next
                }
                // Type 6 is Sequence and type 7 is Alternative, the same numbers encodeContainer
                // writes.
                val container = if (type == 6) DataElement.Sequence(items)
                else DataElement.Alternative(items)
                return container to pos
            }
            else -> throw Malformed("unknown type $type")
        }
    }

    /**
     * Variable-length (Text/Sequence/Alternative) sizeIndex to its decoded
     * length: `5` = 1 length byte, `6` = 2, `7` = 4 (big-endian). Other
     * indices are fixed-size encodings and are rejected here.
     */
    private fun decodeVarLength(sizeIndex: Int, data: ByteArray, pos: Int): Int =
        when (sizeIndex) {
            5 -> {
                if (pos >= data.size) throw Malformed("length truncated")
                data[pos].toInt() and 0xFF
            }
            6 -> {
                if (pos + 2 > data.size) throw Malformed("length truncated")
                decodeBe(data, pos, 2).toInt()
            }
            7 -> {
                if (pos + 4 > data.size) throw Malformed("length truncated")
                val length = decodeBe(data, pos, 4)
                // A 4-byte length up to 0xFFFFFFFF fits in the Long from decodeBe, but only values
                // up to Int.MAX_VALUE are accepted because the length is then used as an Int
                // offset.
                if (length > Int.MAX_VALUE) throw Malformed("length too large")
                length.toInt()
            }
            else -> throw Malformed("invalid var length index $sizeIndex")
        }

    /**
     * Gives the count of length bytes after the header; it is called only after decodeVarLength
     * has accepted the index.
     */
    private fun sizeLengthBytes(sizeIndex: Int): Int = when (sizeIndex) {
        5 -> 1
        6 -> 2
        7 -> 4
        else -> 0
    }

    /**
     * The bounds are checked once, then bytes are gathered most significant first, each masked
     * with 0xFF so a negative byte does not sign-extend; 0x01 0x2C gives 300.
     */
    private fun decodeBe(data: ByteArray, offset: Int, length: Int): Long {
        if (offset + length > data.size) throw Malformed("bytes truncated")
        var result = 0L
        for (i in 0 until length) {
            result = (result shl 8) or (data[offset + i].toLong() and 0xFFL)
        }
        return result
    }
}
