/*
 * Uploads firmware patches to a USB Bluetooth controller over HCI commands, choosing the procedure
 * from the USB vendor/product IDs and, for the REALTEK path, from the manufacturer field of the
 * controller's local version reply. All controller I/O goes through the injected command function,
 * and all file data comes through readAsset. loadForDevice is the only entry point: it picks a
 * family, runs loadRealtek or loadBroadcom (both funnel every command through send), and maps the
 * outcome to a LoadResult. IOException and IllegalArgumentException raised anywhere on that path
 * end up as LoadResult.Failed rather than escaping.
 */
package com.evvelin.xcertplay.usbbt

import android.content.res.AssetManager
import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.util.Locale

/**
 * USB Bluetooth 控制器固件 patch, 经 HCI 命令通道下发.
 *
 * - Realtek: 读本地版本 -> 取 `usbbt_fw/vvvv_pppp.bin` 固件 (或 profile 内置固件)
 *   -> 按需取 `usbbt_fw/vvvv_pppp_config.bin` (或 profile 的 config) -> 逐片下载.
 *   调用方可把已读到的本地版本交给 [loadForDevice], 省一次版本读取.
 * - Broadcom: DOWNLOAD_MINIDRIVER -> 逐条 .hcd 记录 -> HCI_RESET.
 * - CSR: ROM 控制器, 不上传补丁.
 * - 其他控制器: 返回 [LoadResult.Skipped] 并附原因.
 *
 * IO 经注入的命令收发函数与 asset 读取函数.
 */
class UsbBtFirmwareLoader(
    private val command: (opcode: Int, payload: ByteArray, timeoutMs: Int) -> UsbBtHci.HciResult<ByteArray>,
    /** 按 asset 路径取固件字节; null = 不存在. */
    private val readAsset: (String) -> ByteArray?,
) {
    /**
     * Wires the loader to a real UsbBtHci and AssetManager. A missing asset becomes null through
     * FileNotFoundException, while any other IOException from the stream propagates to the caller
     * of readAsset.
     */
    constructor(hci: UsbBtHci, assets: AssetManager) : this(
        command = { op, payload, timeout -> hci.sendCommand(op, payload, timeout) },
        readAsset = { path ->
            try {
                assets.open(path).use { input ->
                    val out = ByteArrayOutputStream()
                    val buf = ByteArray(8192)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        // The size check runs before each write, so an asset of exactly 1 shl 20 =
                        // 1048576 bytes passes and one byte more throws IllegalArgumentException,
                        // which loadForDevice reports as Failed.
                        require(out.size() + n <= 1 shl 20) { "firmware asset exceeds 1 MiB: $path" }
                        out.write(buf, 0, n)
                    }
                    out.toByteArray()
                }
            } catch (_: FileNotFoundException) {
                null
            }
        },
    )

    /**
     * The outcomes loadForDevice can return. Uploaded is produced only after every command in the
     * upload sequence was accepted.
     */
    sealed class LoadResult {
        /** 固件已下载, 且下载后控制器报出了新版本. */
        data class Uploaded(val bytes: Int, val detail: String) : LoadResult()

        /** 未发送补丁; detail 说明原因. */
        data class Skipped(val detail: String) : LoadResult()

        /** 控制器为 ROM 固件, 不上传补丁. */
        data class NoFirmwareNeeded(val detail: String) : LoadResult()

        /** 缺少该设备的固件 asset. */
        data class NoFirmware(val assetName: String) : LoadResult()

        data class Failed(val reason: String) : LoadResult()
    }

    /**
     * 入口. 读版本 -> 定位 patch 协议 -> 下载. [localVersion] 已知时传入, 省一次版本读取.
     */
    fun loadForDevice(vendorId: Int, productId: Int, localVersion: ByteArray? = null): LoadResult {
        // Errors thrown by send, readAsset, require or the parsers inside this block all become
        // Failed, with the exception message as the reason.
        return try {
            val family = detectChipFamily(vendorId, productId)
            // A caller-supplied version is parsed for every family. If it fails to parse, a
            // REALTEK family device is queried again, while other families continue with null.
            val version = localVersion?.let { RealtekFirmware.Version.parse(it) }
                ?: if (family == ChipFamily.REALTEK) {
                    RealtekFirmware.Version.parse(send(HciProtocol.OP_READ_LOCAL_VERSION))
                        ?: return LoadResult.Failed("malformed Realtek Read_Local_Version reply")
                } else {
                    null
                }
            when {
                // 按读到的身份判族: manufacturer=93 (Realtek) -> Realtek patch.
                version?.manufacturer == RealtekFirmware.COMPANY_ID ->
                    loadRealtek(vendorId, productId, version)
                // The manufacturer test above runs first, so a supplied version with manufacturer
                // 93 selects loadRealtek even when the IDs map to another family. This branch is
                // reached only when a REALTEK family device reports a different manufacturer.
                family == ChipFamily.REALTEK ->
                    LoadResult.Skipped("controller manufacturer is not Realtek; no patch sent")
                family == ChipFamily.BROADCOM -> loadBroadcom(vendorId, productId)
                family == ChipFamily.CSR_NO_FW ->
                    LoadResult.NoFirmwareNeeded("CSR ROM controller; no patch uploaded")
                else -> LoadResult.Skipped("no supported firmware protocol for this controller")
            }
        } catch (e: IOException) {
            LoadResult.Failed(e.message ?: "firmware I/O failed")
        } catch (e: IllegalArgumentException) {
            LoadResult.Failed(e.message ?: "invalid firmware")
        }
    }

    /**
     * Returns the whole reply, with the status byte still at index 0, which is why callers read
     * their data from index 1. An empty reply, a nonzero status or a transport failure all throw
     * IOException, for example "opcode 0xfc6d rejected".
     */
    private fun send(opcode: Int, payload: ByteArray = ByteArray(0), timeoutMs: Int = 3_000): ByteArray = when (
        val result = command(opcode, payload, timeoutMs)
    ) {
        is UsbBtHci.HciResult.Ok -> result.value.also { reply ->
            if (reply.isEmpty() || reply[0].toInt() != 0) {
                throw IOException("opcode 0x${opcode.toString(16)} rejected")
            }
        }
        is UsbBtHci.HciResult.Failed -> throw IOException("opcode 0x${opcode.toString(16)}: ${result.reason}")
    }

    // ----- Realtek -----

    private fun loadRealtek(
        vendorId: Int,
        productId: Int,
        version: RealtekFirmware.Version,
    ): LoadResult {
        // Skipped when RealtekFirmware.match finds no profile for this version.
        val profile = RealtekFirmware.match(version)
            ?: return LoadResult.Skipped(
                "unsupported or already patched Realtek identity: $version; no patch sent",
            )
        // A per-device asset named after the USB IDs overrides the profile's firmware.
        // firmwareAsset records which name was actually used, for the error message and for the
        // Uploaded detail.
        val deviceAssetName = assetNameFor(vendorId, productId, ".bin")
        val deviceFirmware = readAsset(deviceAssetName)
        val firmwareAsset = if (deviceFirmware != null) deviceAssetName else profile.firmwareAsset
        val firmware = deviceFirmware ?: readAsset(firmwareAsset)
            ?: throw IOException("missing required firmware: $firmwareAsset")
        // Only images that RealtekFirmware.isV2 accepts trigger the key query. The reply must be
        // exactly 3 bytes, and byte 1 is read as unsigned 0..255.
        val hasEpatchMarker = RealtekFirmware.isV2(firmware)
        val epatchSecurityKey = if (hasEpatchMarker) {
            val r = send(0xFC61, byteArrayOf(0x10, 0xA4.toByte(), 0xAD.toByte(), 0x00, 0xB0.toByte()))
            if (r.size != 3) throw IllegalArgumentException("malformed Realtek security key reply")
            r[1].toInt() and 0xFF
        } else {
            0
        }
        // A config is looked up only when the key is 0, which covers every non-V2 image. The
        // per-device config is tried before the profile's, and both may be missing, leaving null.
        val explicitConfig = if (epatchSecurityKey == 0) {
            readAsset(assetNameFor(vendorId, productId, "_config.bin"))
                ?: readAsset(profile.configAsset)
        } else {
            null
        }
        // The ROM query is sent only when the profile names a project. Its reply must be exactly 2
        // bytes, and byte 1 is used unsigned.
        val romVersion = if (profile.project == null) {
            0
        } else {
            val r = send(RealtekFirmware.READ_ROM_VERSION)
            if (r.size != 2) throw IllegalArgumentException("malformed Realtek ROM version reply")
            r[1].toInt() and 0xFF
        }
        val image = RealtekFirmware.image(
            firmware,
            explicitConfig,
            profile,
            romVersion,
            epatchSecurityKey,
        )
        val frags = RealtekFirmware.fragments(image).toList()
        // Fragments are sent strictly in order and each one must be acknowledged before the next.
        // The low 7 bits of ack byte 1 must equal those of fragment byte 0, so a fragment starting
        // 0x85 needs an ack byte of 0x05 or 0x85.
        for ((index, frag) in frags.withIndex()) {
            val ack = send(HciProtocol.OP_RTL_DOWNLOAD_COMMAND, frag)
            if (ack.size != 2 || (ack[1].toInt() and 0x7F) != (frag[0].toInt() and 0x7F)) {
                throw IllegalArgumentException("Realtek fragment $index acknowledgement mismatch")
            }
        }
        // 下载后控制器应报出新版本; 版本不变视为失败.
        val post = RealtekFirmware.Version.parse(send(HciProtocol.OP_READ_LOCAL_VERSION))
            ?: throw IOException("malformed post-upload version reply")
        // After the download the controller must still report manufacturer 93 and a version
        // different from the one read before, otherwise the upload is treated as not taking
        // effect.
        if (post.manufacturer != RealtekFirmware.COMPANY_ID) {
            throw IllegalArgumentException("post-upload controller identity mismatch")
        }
        if (post == version) {
            throw IllegalArgumentException("controller still reports the unpatched ROM identity after download")
        }
        // The byte count is the built image size, not the raw asset size.
        return LoadResult.Uploaded(
            image.size,
            "${profile.name} ROM=$romVersion key=$epatchSecurityKey " +
                "asset=$firmwareAsset config=${explicitConfig?.size ?: 0} bytes " +
                "fragments=${frags.size} running=$post",
        )
    }

    // ----- Broadcom -----

    private fun loadBroadcom(vendorId: Int, productId: Int): LoadResult {
        // Unlike the REALTEK path, a missing asset returns NoFirmware here instead of throwing.
        val assetName = assetNameFor(vendorId, productId, ".hcd")
        val data = readAsset(assetName) ?: return LoadResult.NoFirmware(assetName)
        val records = HcdParser.parse(data)
            ?: throw IOException("malformed .hcd file: $assetName")
        // A file that parses to zero records is rejected, so the minidriver command is never sent
        // for it.
        require(records.isNotEmpty()) { "empty .hcd file: $assetName" }
        // DOWNLOAD_MINIDRIVER 后逐条下发 .hcd 命令, 最后 HCI_RESET.
        send(HciProtocol.OP_BCM_DOWNLOAD_MINIDRIVER)
        // Each record's stored opcode is sent as the HCI opcode, with its payload passed through
        // unchanged, in file order.
        for ((opcode16, payload) in records) send(opcode16, payload)
        // The reset is given 5000 ms instead of the default 3000 ms.
        send(HciProtocol.OP_RESET, timeoutMs = 5_000)
        // Reports the raw .hcd file size.
        return LoadResult.Uploaded(data.size, "loaded $assetName (${records.size} hcd records)")
    }

    companion object {
        /**
         * Directory prefix for every asset name built by assetNameFor.
         */
        const val FW_ASSET_DIR = "usbbt_fw"

        /** Realtek 下载单片最大 252 字节. */
        const val RTL_FRAGMENT_SIZE = 252

        /**
         * IDs are formatted as four lowercase hex digits under Locale.ROOT, so vendorId 0x0BDA,
         * productId 0x1234 and ext ".bin" give "usbbt_fw/0bda_1234.bin".
         */
        fun assetNameFor(vendorId: Int, productId: Int, ext: String): String =
            "$FW_ASSET_DIR/" + String.format(Locale.ROOT, "%04x_%04x", vendorId, productId) + ext

        /**
         * USB vendor IDs matched by detectChipFamily.
         */
        const val VID_REALTEK = 0x0BDA
        const val VID_BROADCOM = 0x0A5C
        const val VID_DLINK = 0x2001
        const val VID_TPLINK = 0x2357
        const val VID_UGREEN_HAYLOU = 0x2B89
        const val VID_EDIMAX = 0x7392
        const val VID_AZUREWAVE = 0x13D3
        const val VID_ASUS = 0x0B05
        const val VID_DELL = 0x413C
        const val VID_LENOVO = 0x17EF
        const val VID_BELKIN = 0x050D
        const val VID_CSR = 0x0A12

        /** 厂商控制器族 (VID/PID 粗判). */
        enum class ChipFamily { REALTEK, BROADCOM, CSR_NO_FW, OTHER }

        /**
         * The first matching branch wins. Some vendor IDs appear under several families and are
         * told apart only by product ID. Unlisted combinations fall to OTHER.
         */
        fun detectChipFamily(vendorId: Int, productId: Int): ChipFamily = when {
            vendorId == VID_REALTEK -> ChipFamily.REALTEK
            vendorId == VID_UGREEN_HAYLOU && productId in intArrayOf(0x6275, 0x8771) -> ChipFamily.REALTEK
            vendorId == VID_TPLINK && productId in intArrayOf(0x0604, 0x0605) -> ChipFamily.REALTEK
            vendorId == VID_ASUS && productId == 0x190E -> ChipFamily.REALTEK
            vendorId == VID_EDIMAX && productId == 0xC611 -> ChipFamily.REALTEK
            vendorId == VID_DLINK && productId == 0x6511 -> ChipFamily.REALTEK
            vendorId == VID_AZUREWAVE &&
                productId in intArrayOf(0x3563, 0x3564, 0x3567, 0x3578, 0x3584) -> ChipFamily.REALTEK
            vendorId == VID_LENOVO && productId == 0xA318 -> ChipFamily.REALTEK
            vendorId == VID_BROADCOM -> ChipFamily.BROADCOM
            vendorId == VID_ASUS && productId == 0x17CB -> ChipFamily.BROADCOM
            vendorId == VID_BELKIN && productId in intArrayOf(0x065A, 0x0018) -> ChipFamily.BROADCOM
            vendorId == VID_DELL && productId == 0x8143 -> ChipFamily.BROADCOM
            vendorId == VID_LENOVO && productId == 0x7205 -> ChipFamily.BROADCOM
            vendorId == VID_CSR -> ChipFamily.CSR_NO_FW
            vendorId == VID_TPLINK && productId == 0x0600 -> ChipFamily.CSR_NO_FW
            else -> ChipFamily.OTHER
        }

        /**
         * Returns a single name: ".hcd" for BROADCOM, and ".bin" for every other family, including
         * CSR_NO_FW and OTHER.
         */
        fun getCandidateFirmwareAssets(vendorId: Int, productId: Int): List<String> {
            val fam = detectChipFamily(vendorId, productId)
            val ext = if (fam == ChipFamily.BROADCOM) ".hcd" else ".bin"
            return listOf(assetNameFor(vendorId, productId, ext))
        }
    }

    /** 一条 .hcd 命令: opcode 与原样下发的 payload. */
    data class HcdRecord(val opcode: Int, val payload: ByteArray) {
        /**
         * Payloads are compared by content, because the generated data-class equality would
         * compare the ByteArray references.
         */
        override fun equals(other: Any?): Boolean =
            other is HcdRecord && opcode == other.opcode && payload.contentEquals(other.payload)

        /**
         * Kept consistent with equals by hashing the payload contents.
         */
        override fun hashCode(): Int = opcode * 31 + payload.contentHashCode()
    }

    /** .hcd = 一串 [opcode16 LE][len][payload] 命令, 原样回放; 格式错误返回 null. */
    object HcdParser {
        /**
         * Each record is a 3-byte header (opcode low byte, opcode high byte, payload length)
         * followed by that many payload bytes, so 0x34 0x12 0x01 0xAA yields opcode 0x1234 with
         * payload [0xAA].
         */
        fun parse(bytes: ByteArray): List<HcdRecord>? {
            val out = ArrayList<HcdRecord>()
            var offset = 0
            while (offset < bytes.size) {
                // A trailing header shorter than 3 bytes, or a length running past the end of the
                // data, makes the whole file invalid.
                if (bytes.size - offset < 3) return null
                val opcode = (bytes[offset].toInt() and 0xFF) or ((bytes[offset + 1].toInt() and 0xFF) shl 8)
                val length = bytes[offset + 2].toInt() and 0xFF
                offset += 3
                if (length > bytes.size - offset) return null
                out += HcdRecord(opcode, bytes.copyOfRange(offset, offset + length))
                offset += length
            }
            // Empty input returns an empty list, not null.
            return out
        }
    }
}
