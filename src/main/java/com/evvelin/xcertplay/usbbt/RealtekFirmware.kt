/*
 * Builds the byte image a Realtek USB Bluetooth controller receives as its patch download. A
 * 9-byte version reply is parsed into a Version, and match picks the first Profile whose
 * subversion and revision agree with it. image then checks the firmware container, uses the
 * profile's project ID, the ROM version and the key ID to pick the patch bytes, and appends any
 * config file. fragments cuts the result into indexed chunks for sending. The container formats
 * are checked only through require, so bad input throws IllegalArgumentException instead of
 * returning a partial image.
 */
package com.evvelin.xcertplay.usbbt

import java.io.ByteArrayOutputStream

object RealtekFirmware {
    const val READ_ROM_VERSION = 0xfc6d
    const val COMPANY_ID = 93
    const val FRAGMENT_SIZE = 252

    /**
     * Order matters because match returns the first hit. rtl8852bu and rtl8852btu share subversion
     * 0x8852 and differ only in revision. An hci of 0 (rtl8761cu) accepts any HCI version, and a
     * null project (rtl8723a) sends image down the raw-firmware path.
     */
    val profiles = listOf(
        Profile("rtl8723a", 0x1200, 0x0b, 6),
        Profile("rtl8723b", 0x8723, 0x0b, 6, 1),
        Profile("rtl8723d", 0x8723, 0x0d, 8, 9, true),
        Profile("rtl8761a", 0x8761, 0x0a, 6, 3),
        Profile("rtl8761bu", 0x8761, 0x0b, 10, 14),
        Profile("rtl8761cu", 0x8761, 0x0e, 0, 51),
        Profile("rtl8821a", 0x8821, 0x0a, 6, 2),
        Profile("rtl8821c", 0x8821, 0x0c, 8, 10),
        Profile("rtl8822b", 0x8822, 0x0b, 7, 8, true),
        Profile("rtl8822cu", 0x8822, 0x0c, 10, 13),
        Profile("rtl8852au", 0x8852, 0x0a, 11, 18),
        Profile("rtl8852bu", 0x8852, 0x0b, 11, 20),
        Profile("rtl8852cu", 0x8852, 0x0c, 12, 25),
        Profile("rtl8851bu", 0x8851, 0x0b, 12, 36),
        Profile("rtl8922au", 0x8922, 0x0a, 12, 44),
        Profile("rtl8852btu", 0x8852, 0x0087, 12, 47)
    )

    data class Profile(
        val name: String,
        val subversion: Int,
        val revision: Int,
        val hci: Int,
        val project: Int? = null,
        val configRequired: Boolean = false
    ) {
        // Only rtl8852cu gets the suffix, giving "usbbt_fw/rtl_bt/rtl8852cu_fw_v2.bin". The config
        // path is built for every profile even when the config is optional.
        val firmwareAsset: String =
            "usbbt_fw/rtl_bt/${name}_fw${if (name == "rtl8852cu") "_v2" else ""}.bin"
        val configAsset: String = "usbbt_fw/rtl_bt/${name}_config.bin"
    }

    data class Version(
        val hci: Int,
        val revision: Int,
        val manufacturer: Int,
        val subversion: Int
    ) {
        companion object {
            fun parse(reply: ByteArray): Version? {
                // Fields are little-endian: byte 0 must be status 0, hci is byte 1, revision bytes
                // 2–3, manufacturer bytes 5–6 and subversion bytes 7–8. Byte 4 is not read.
                if (reply.size != 9 || reply[0] != 0.toByte()) return null
                return Version(
                    hci = reply[1].u8(),
                    revision = reply.u16(2),
                    manufacturer = reply.u16(5),
                    subversion = reply.u16(7)
                )
            }
        }
    }

    fun match(version: Version): Profile? = profiles.firstOrNull {
        version.manufacturer == COMPANY_ID &&
            version.subversion == it.subversion &&
            version.revision == it.revision &&
            (it.hci == 0 || version.hci == it.hci)
    }

    fun image(
        firmware: ByteArray,
        config: ByteArray?,
        profile: Profile,
        romVersion: Int,
        keyId: Int = 0
    ): ByteArray {
        // The 8-byte minimum lets hasSignature read its fixed 8-byte prefix without going out of
        // bounds.
        require(firmware.size in 8..0x100000) { "invalid firmware size" }
        require(romVersion in 0..0xff && keyId in 0..0xff) {
            "invalid ROM or security key ID"
        }
        require(!profile.configRequired || config != null) {
            "missing mandatory config for ${profile.name}"
        }
        config?.let(::validateConfig)

        // Profiles with a project ID need an epatch container and yield one patch from it. Without
        // one, the firmware is used whole.
        val selected = profile.project?.let { expectedProject ->
            val v2 = isV2(firmware)
            require(v2 || firmware.hasSignature("Realtech")) { "unsupported epatch format" }
            val headerProjectSize = if (v2) 0x14 else 0x0e
            require(firmware.size >= headerProjectSize + 7) { "truncated epatch header" }
            require(firmware.takeLast(4).toByteArray().contentEquals(
                byteArrayOf(0x51, 0x04, 0xfd.toByte(), 0x77)
            )) { "bad epatch extension signature" }

            // A v1 header stores a patch count at 12, followed by three tables of 2, 2 and 4 bytes
            // per patch. The data therefore starts at 0x0e + 8n, so two patches give 30.
            val totalPatches = if (v2) 0 else firmware.u16(12)
            val dataSection = if (v2) headerProjectSize else 0x0e + totalPatches * 8
            require((v2 || totalPatches in 1..256) && dataSection <= firmware.size - 7) {
                "invalid epatch table"
            }

            // Walk the extension records backwards from the signature to find the project ID.
            var cursor = firmware.size - 4
            var projectId = -1
            while (cursor > dataSection) {
                cursor--
                val type = firmware[cursor].u8()
                if (type == 0xff) break
                require(cursor > dataSection) { "truncated extension record" }
                cursor--
                val length = firmware[cursor].u8()
                // Keeping the length at or below cursor - dataSection stops the walk from stepping
                // into the patch tables.
                require(length in 1..cursor - dataSection) { "invalid extension length" }
                cursor -= length
                if (type == 0 && length == 1) {
                    projectId = firmware[cursor].u8()
                    break
                }
            }
            require(projectId == expectedProject) {
                "firmware project $projectId does not match ${profile.name}"
            }

            if (v2) {
                v2Patch(firmware, cursor, romVersion, keyId)
            } else {
                val patches = (0 until totalPatches).filter {
                    // The chip-ID table holds ROM version + 1, so ROM version 1 selects the entry
                    // holding 2. Exactly one entry may match.
                    firmware.u16(0x0e + it * 2) == romVersion + 1
                }
                require(patches.size == 1) { "no unique patch for ROM ECO $romVersion" }
                val index = patches.single()
                val length = firmware.u16(0x0e + totalPatches * 2 + index * 2)
                val offset = firmware.u32(0x0e + totalPatches * 4 + index * 4)
                // offset is a Long from u32, so offset + length cannot overflow before the bound
                // check.
                require(length >= 4 && offset >= dataSection &&
                    offset + length <= cursor.toLong()) { "patch outside firmware data" }
                val patch = firmware.copyOfRange(offset.toInt(), offset.toInt() + length)
                // The last four bytes of the patch are replaced by header bytes 8..11 of the firmware.
                firmware.copyInto(patch, length - 4, 8, 12)
                patch
            }
        } ?: run {
            // Raw firmware must carry neither container signature, so an epatch given to a
            // project-less profile is rejected.
            require(!firmware.hasSignature("Realtech") && !firmware.hasSignature("RTBTCore")) {
                "unexpected container for raw RTL8723A firmware"
            }
            firmware.copyOf()
        }
        // Config bytes follow the patch unchanged.
        return selected + (config ?: byteArrayOf())
    }

    fun isV2(data: ByteArray): Boolean =
        data.size >= 8 && data.hasSignature("RTBTCore")

    /**
     * Sections start at offset 20, each with an 8-byte type/length header, and must all end before
     * end, the project-record position. Only types 1–3 are parsed and the rest are skipped.
     */
    private fun v2Patch(data: ByteArray, end: Int, rom: Int, key: Int): ByteArray {
        val sections = data.u32(16)
        require(sections in 1..1024) { "invalid v2 section count" }
        var cursor = 20
        val parts = mutableListOf<V2Part>()
        repeat(sections.toInt()) {
            require(end - cursor >= 8) { "truncated v2 section" }
            val type = data.u32(cursor)
            val length = data.u32(cursor + 4)
            val start = cursor + 8
            require(length <= end - start) { "v2 section exceeds firmware" }
            val sectionEnd = start + length.toInt()
            if (type in 1..3) {
                require(sectionEnd - start >= 4) { "truncated v2 subsection table" }
                val count = data.u16(start)
                // This skips the 8-byte section header plus a 4-byte table header whose first u16
                // is the subsection count. Subsections therefore begin at start + 4.
                cursor += 12
                repeat(count) {
                    require(sectionEnd - cursor >= 8) { "truncated v2 subsection" }
                    val headerRom = data[cursor].u8()
                    val priority = data[cursor + 1].u8()
                    val keyId = data[cursor + 2].u8()
                    val length2 = data.u32(cursor + 4)
                    cursor += 8
                    require(length2 <= sectionEnd - cursor) { "v2 subsection exceeds section" }
                    // A subsection needs ROM byte rom + 1. Type 3 also needs a nonzero key equal
                    // to its key byte, so the default keyId 0 never selects type 3.
                    if (headerRom == rom + 1 && (type != 3L || key != 0 && keyId == key)) {
                        parts.add(V2Part(priority, parts.size, cursor, length2.toInt()))
                    }
                    cursor += length2.toInt()
                }
                require(cursor == sectionEnd) { "invalid v2 section length" }
            }
            cursor = sectionEnd
        }
        require(parts.isNotEmpty() && parts.sumOf { it.length } > 0) {
            "no v2 patch for ROM ECO $rom key $key"
        }
        return ByteArrayOutputStream().use { output ->
            parts.sortedWith(compareBy({ it.priority }, { -it.order })).forEach {
                output.write(data, it.offset, it.length)
            }
            output.toByteArray()
        }
    }

    /**
     * Each fragment is prefixed with its index byte; the index wraps from 127 to 1
     * and the last fragment sets bit 0x80.
     */
    fun fragments(image: ByteArray): Sequence<ByteArray> {
        require(image.size in 1..0x100000) { "invalid download image size" }
        return sequence {
            // A 600-byte image gives lastIndex 2 and payloads of 252, 252 and 96 bytes with flag
            // bytes 0x00, 0x01 and 0x82. Because the counter never returns to 0, only the first
            // fragment carries index 0.
            val lastIndex = image.size / FRAGMENT_SIZE
            var wrappedIndex = 0
            for (index in 0..lastIndex) {
                val offset = index * FRAGMENT_SIZE
                val length = minOf(FRAGMENT_SIZE, image.size - offset)
                val flag = wrappedIndex or if (index == lastIndex) 0x80 else 0
                yield(byteArrayOf(flag.toByte()) + image.copyOfRange(offset, offset + length))
                wrappedIndex = if (wrappedIndex == 127) 1 else wrappedIndex + 1
            }
        }
    }

    private fun validateConfig(config: ByteArray) {
        // 0x10005 is 6 + 0xffff, the largest size the u16 length at offset 4 can describe. That
        // length must equal everything after the 6-byte header.
        require(config.size in 6..0x10005 && config.u32(0) == 0x8723ab55L &&
            config.u16(4) == config.size - 6) { "invalid Realtek config header" }
        var offset = 6
        // Each entry has a 3-byte header whose third byte is the payload length. The entries must
        // exactly fill the file, and a bare 6-byte header passes with none.
        while (offset < config.size) {
            require(config.size - offset >= 3) { "truncated config entry" }
            val length = config[offset + 2].u8()
            offset += 3
            require(length <= config.size - offset) { "truncated config payload" }
            offset += length
        }
    }

    /**
     * Both signatures are eight ASCII characters, so they are compared against the first 8 bytes.
     */
    private fun ByteArray.hasSignature(signature: String): Boolean =
        copyOfRange(0, 8).contentEquals(signature.toByteArray(Charsets.US_ASCII))

    private fun ByteArray.u16(offset: Int): Int =
        this[offset].u8() or (this[offset + 1].u8() shl 8)

    /**
     * The result is little-endian and returned as a Long, so values up to 0xffffffff stay
     * positive.
     */
    private fun ByteArray.u32(offset: Int): Long =
        (0..3).fold(0L) { value, i -> value or (this[offset + i].u8().toLong() shl (i * 8)) }

    private fun Byte.u8(): Int = toInt() and 0xff

    /**
     * order is the index at which the part was found and is used only to break priority ties.
     */
    private data class V2Part(
        val priority: Int,
        val order: Int,
        val offset: Int,
        val length: Int
    )
}
