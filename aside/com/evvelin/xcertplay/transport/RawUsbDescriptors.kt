/*
 * Reads a device's USB descriptors with standard GET_DESCRIPTOR control requests on a
 * SharedUsbConnection. readDeviceInfo decodes the device descriptor, and its configurationCount is
 * the value readConfigurations expects. Each configuration is fetched twice: first its 9-byte
 * header, to learn the total length, then the full blob, which KitKatUsbDescriptors turns into
 * CarPlayUsbConfiguration entries. Every failure is logged through the caller's callback and
 * either yields null or skips that configuration.
 */
package com.evvelin.xcertplay.transport

/**
 * Device and configuration descriptor reads over a [SharedUsbConnection]. Configuration
 * descriptor blobs are parsed by [KitKatUsbDescriptors].
 */
object RawUsbDescriptors {

    data class DeviceInfo(
        val vendorId: Int,
        val productId: Int,
        val configurationCount: Int
    )

    /** Device descriptor read + decode (vendor, product, configuration count), or null. */
    fun readDeviceInfo(
        connection: SharedUsbConnection,
        log: (String) -> Unit
    ): DeviceInfo? {
        /**
         * A standard device descriptor is 18 bytes long.
         */
        val buffer = ByteArray(18)
        val read = connection.controlTransfer(
            USB_DIR_IN,
            GET_DESCRIPTOR,
            DEVICE_DESCRIPTOR,
            0,
            buffer,
            buffer.size,
            TIMEOUT_MILLIS
        )
        /**
         * A negative error code also counts as a short read here.
         */
        if (read < 18) {
            log("direct step: device descriptor read=$read (expected 18)")
            return null
        }
        /**
         * These are the standard device-descriptor offsets: idVendor at 8 and idProduct at 10,
         * both little-endian, and bNumConfigurations at 17, read unsigned.
         */
        val info = DeviceInfo(
            vendorId = u16(buffer, 8),
            productId = u16(buffer, 10),
            configurationCount = buffer[17].toInt() and 0xff
        )
        log(
            "direct step: device descriptor vid=0x${info.vendorId.toString(16)} " +
                "pid=0x${info.productId.toString(16)} " +
                "configurations=${info.configurationCount}"
        )
        return info
    }

    /**
     * Reads and parses up to eight configurations. Per configuration: the 9-byte header
     * read for `wTotalLength`, then the whole blob; short reads and unparseable blobs are
     * logged and skipped.
     */
    fun readConfigurations(
        connection: SharedUsbConnection,
        configurationCount: Int,
        log: (String) -> Unit
    ): List<CarPlayUsbConfiguration> {
        val result = mutableListOf<CarPlayUsbConfiguration>()
        // At most eight configuration indices are tried, and a count of zero or below gives an
        // empty list.
        for (index in 0 until configurationCount.coerceAtMost(8)) {
            val header = ByteArray(9)
            val headerRead = connection.controlTransfer(
                USB_DIR_IN,
                GET_DESCRIPTOR,
                CONFIG_DESCRIPTOR_BASE or index,
                0,
                header,
                header.size,
                TIMEOUT_MILLIS
            )
            if (headerRead != 9) {
                log("direct step: config[$index] header read=$headerRead (expected 9); skipped")
                continue
            }
            // wTotalLength sits at bytes 2-3 of the header and covers the header plus every
            // descriptor that follows it.
            val totalLength = u16(header, 2)
            // The length must at least hold the header and stay below 64 KiB, so 9 through 65535
            // pass; for example, a header giving 0x0020 asks for a 32-byte blob.
            if (totalLength < 9 || totalLength >= 64 * 1024) {
                log("direct step: config[$index] total length $totalLength is implausible; skipped")
                continue
            }
            val blob = ByteArray(totalLength)
            val blobRead = connection.controlTransfer(
                USB_DIR_IN,
                GET_DESCRIPTOR,
                CONFIG_DESCRIPTOR_BASE or index,
                0,
                blob,
                blob.size,
                TIMEOUT_MILLIS
            )
            // Only an exact-length read is parsed.
            if (blobRead != totalLength) {
                log("direct step: config[$index] body read=$blobRead of $totalLength; skipped")
                continue
            }
            val parsed = KitKatUsbDescriptors.parse(blob)
            if (parsed.isEmpty()) {
                log("direct step: config[$index] descriptor blob (${totalLength}B) did not parse; skipped")
                continue
            }
            // One blob may yield several entries, and every one is kept, with each interface
            // converted through KitKatUsbDescriptors.platformInterface.
            for (minimal in parsed) {
                result += CarPlayUsbConfiguration(
                    minimal.id,
                    minimal.interfaces.map { KitKatUsbDescriptors.platformInterface(it) }
                )
                log(
                    "direct step: config[$index] parsed id=${minimal.id} " +
                        "interfaces=${minimal.interfaces.size}"
                )
            }
        }
        return result
    }

    /**
     * Reads 16 bits little-endian: bytes 0x34 and 0x12 give 0x1234.
     */
    private fun u16(bytes: ByteArray, offset: Int): Int =
        (bytes[offset].toInt() and 0xff) or ((bytes[offset + 1].toInt() and 0xff) shl 8)

    /**
     * These are standard request values: 128 sets the device-to-host bit, 6 is GET_DESCRIPTOR, and
     * 256 and 512 put descriptor types 1 (device) and 2 (configuration) in wValue's high byte.
     */
    private const val TIMEOUT_MILLIS = 2000
    private const val USB_DIR_IN = 128
    private const val GET_DESCRIPTOR = 6
    private const val DEVICE_DESCRIPTOR = 256
    private const val CONFIG_DESCRIPTOR_BASE = 512
}
