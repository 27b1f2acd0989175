/*
 * Turns a Classic Bluetooth identity into an Extended Inquiry Response byte block for the phone.
 * extendedInquiryResponse first collects the fixed UUID fields and the optional TX power and
 * Device ID fields into one buffer and measures it. It then writes the local name field in front
 * and appends that buffer, so the name gets only the space left over. The top-level UUID helpers
 * supply the 16-byte forms the fields embed, and the private extensions handle length-tag-data
 * framing and little-endian packing; no state is kept between calls.
 */
package com.evvelin.xcertplay.usbbt

import java.io.ByteArrayOutputStream
import java.util.UUID

/**
 * Classic-BT identity advertised to the phone: local name, class of device,
 * the iAP2 RFCOMM channel, the pairing I/O capability and an optional
 * Device ID record.
 *
 * The iAP2 accessory UUID `00000000-deca-fade-deca-deafdecacaff`, the iPhone
 * peer UUID `…decacafe` and the CarPlay UUID
 * `ec884348-cd41-40a2-9727-575d50bf1fd3` are exposed through the companion.
 */
data class UsbBtIdentity(
    val name: String,
    val classOfDevice: Int = CLASS_OF_DEVICE_HANDS_FREE,
    val iap2RfcommChannel: Int = IAP2_RFCOMM_CHANNEL,
    /**
     * I/O capability this dock presents on pairing (HCI IO capability value).
     */
    val ioCapability: Int = HciProtocol.IO_CAP_DISPLAY_YES_NO,
    /**
     * Optional Device ID record, written into the EIR when set.
     * Null leaves the field out.
     */
    val deviceId: DeviceId? = null,
) {
    /**
     * Builds the Extended Inquiry Response: the local name first, followed by
     * the 16-bit service class list, the iAP2 accessory UUID (big- and
     * little-endian), the CarPlay UUID, the optional TX power level and the
     * optional Device ID.
     */
    fun extendedInquiryResponse(txPowerLevel: Int? = null): ByteArray {
        // The non-name fields are gathered here first because their total size decides how long
        // the name may be.
        val fields = ByteArrayOutputStream()
        // 16-bit service class list: Handsfree, Generic Audio.
        val serviceUuids16 = ByteArrayOutputStream()
        serviceUuids16.writeLe16(SdpCodec.UUID_HANDSFREE)
        serviceUuids16.writeLe16(SdpCodec.UUID_GENERIC_AUDIO)
        fields.writeEirField(EIR_INCOMPLETE_16_BIT_UUIDS, serviceUuids16.toByteArray())
        // The accessory UUID is written in both byte orders inside one field, so this field holds
        // 32 data bytes and takes 34 bytes in total.
        fields.writeEirField(
            EIR_INCOMPLETE_128_BIT_UUIDS,
            uuidBigEndian(IAP2_ACCESSORY_UUID) + uuidLittleEndian(IAP2_ACCESSORY_UUID),
        )
        fields.writeEirField(EIR_COMPLETE_128_BIT_UUIDS, uuidLittleEndian(CARPLAY_UUID))
        if (txPowerLevel != null) {
            fields.writeEirField(EIR_TX_POWER_LEVEL, byteArrayOf(txPowerLevel.toByte()))
        }
        deviceId?.let {
            val payload = ByteArrayOutputStream()
            payload.writeLe16(it.vendorIdSource)
            payload.writeLe16(it.vendorId)
            payload.writeLe16(it.productId)
            payload.writeLe16(it.version)
            fields.writeEirField(EIR_DEVICE_ID, payload.toByteArray())
        }
        // The name goes first; it gets whatever is left of the 240-byte EIR
        // after the other fields and its own 2-byte header. A name that does not
        // fit is shortened on a UTF-8 character boundary.
        val fieldBytes = fields.toByteArray()
        // Without TX power or Device ID the fields take 6 + 34 + 18 = 58 bytes, leaving 180 bytes
        // for the name; with both (3 and 10 more bytes), 167 are left.
        val maxNameBytes = 238 - fieldBytes.size
        // Keeps the truncation length non-negative when the other fields already use more than 238
        // bytes.
        val maxLen = maxNameBytes.coerceAtLeast(0)
        val nameField = ByteArrayOutputStream()
        val nameRaw = name.toByteArray(Charsets.UTF_8)
        // A name that fits exactly is still sent under the complete-name tag; only longer names
        // switch to the shortened-name tag.
        if (nameRaw.size <= maxNameBytes) {
            nameField.writeEirField(EIR_COMPLETE_LOCAL_NAME, nameRaw)
        } else {
            nameField.writeEirField(EIR_SHORTENED_LOCAL_NAME, nameRaw.truncateUtf8(maxLen))
        }
        // The other fields follow the name in the same order they were written above.
        nameField.write(fieldBytes)
        return nameField.toByteArray()
    }

    private fun ByteArrayOutputStream.writeEirField(tag: Int, data: ByteArray) {
        // The length byte counts the tag plus the data but not itself, so a 4-byte payload is
        // framed as 05, the tag, then the four bytes.
        write((data.size + 1) and 0xFF)
        write(tag and 0xFF)
        write(data)
    }

    /**
     * Writes the low byte first, so 0x111E becomes 1E 11.
     */
    private fun ByteArrayOutputStream.writeLe16(value: Int) {
        write(value and 0xFF)
        write((value ushr 8) and 0xFF)
    }

    private fun ByteArray.truncateUtf8(maxLen: Int): ByteArray {
        // Returns the receiver itself, not a copy, when nothing needs cutting.
        if (size <= maxLen) return this
        // Index maxLen is the first byte that would be cut. If it is a continuation byte, the
        // whole character it belongs to is dropped. For C3 A9 with maxLen 1, end backs up to 0 and
        // the result is empty.
        var end = maxLen
        // Step back over UTF-8 continuation bytes so no character is split.
        while (end > 0 && (this[end].toInt() and 0xC0) == 0x80) end--
        return copyOfRange(0, end)
    }

    companion object {
        // Class of Device: Audio service, Audio/Video major class, Hands-free minor class.
        const val CLASS_OF_DEVICE_HANDS_FREE = 0x200408

        /** iAP2 accessory UUID ("…decacaff"). */
        val IAP2_ACCESSORY_UUID: UUID = UUID.fromString("00000000-deca-fade-deca-deafdecacaff")

        /** iPhone peer UUID ("…decacafe"). */
        val IAP2_IPHONE_UUID: UUID = UUID.fromString("00000000-deca-fade-deca-deafdecacafe")

        /** CarPlay UUID. */
        val CARPLAY_UUID: UUID = UUID.fromString("ec884348-cd41-40a2-9727-575d50bf1fd3")

        /** RFCOMM channel for iAP2. */
        const val IAP2_RFCOMM_CHANNEL = 1

        /**
         * These are the type values that writeEirField puts in the second byte of each field.
         */
        const val EIR_INCOMPLETE_16_BIT_UUIDS = 0x02
        const val EIR_COMPLETE_16_BIT_UUIDS = 0x03
        const val EIR_INCOMPLETE_128_BIT_UUIDS = 0x06
        const val EIR_COMPLETE_128_BIT_UUIDS = 0x07
        const val EIR_SHORTENED_LOCAL_NAME = 0x08
        const val EIR_COMPLETE_LOCAL_NAME = 0x09
        const val EIR_TX_POWER_LEVEL = 0x0A
        const val EIR_DEVICE_ID = 0x10
    }

    /** Device ID fields, written little-endian into the EIR Device ID field. */
    data class DeviceId(
        val vendorIdSource: Int,
        val vendorId: Int,
        val productId: Int,
        val version: Int,
    )
}

/** RFC 4122 big-endian bytes of a UUID. */
fun uuidBigEndian(uuid: UUID): ByteArray {
    val msb = uuid.mostSignificantBits
    val lsb = uuid.leastSignificantBits
    val out = ByteArray(16)
    // Byte i takes the 8 bits starting at position (7 - i) * 8, so byte 0 is the top byte of the
    // high half. The low half fills bytes 8 to 15 the same way.
    for (i in 0 until 8) out[i] = (msb ushr ((7 - i) * 8) and 0xFF).toByte()
    for (i in 0 until 8) out[8 + i] = (lsb ushr ((7 - i) * 8) and 0xFF).toByte()
    return out
}

/** Little-endian UUID bytes: the big-endian form reversed. */
fun uuidLittleEndian(uuid: UUID): ByteArray = uuidBigEndian(uuid).let { big ->
    ByteArray(16) { i -> big[15 - i] }
}
