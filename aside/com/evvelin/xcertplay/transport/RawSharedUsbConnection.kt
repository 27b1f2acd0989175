/*
 * Wraps an already opened usbfs file descriptor as a SharedUsbConnection and sends every transfer
 * and interface call straight to UsbfsIoNative. The companion's open is the only way to build one.
 * It asks DirectUsbAccess for the node, reports the outcome through the diagnostic callback and
 * returns a connection that holds one reference. Each transfer copies between the caller's array
 * and a fresh direct ByteBuffer and runs under transferLock. retain and release share a count, and
 * the descriptor is closed when that count reaches zero.
 */
package com.evvelin.xcertplay.transport

import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbRequest
import android.os.ParcelFileDescriptor
import android.util.Log
import java.nio.ByteBuffer
import kotlin.math.max

/**
 * [SharedUsbConnection] over a raw usbfs descriptor. Every operation dispatches to a
 * synchronous [UsbfsIoNative] ioctl on [fileDescriptor]; there is no UsbRequest path,
 * so [queue] and [await] throw.
 *
 * [open] opens a device's usbfs node directly. Null means the node is absent or access
 * was denied.
 */
class RawSharedUsbConnection private constructor(
    private val descriptor: ParcelFileDescriptor,
    private val nodePath: String,
    private val onDiagnostic: (String) -> Unit
) : SharedUsbConnection {

    /**
     * Starts at 1 for the reference owned by whoever called open; retain adds one and release
     * removes one.
     */
    private var references = 1
    /**
     * Set once the count reaches zero. After that, release does nothing and retain fails its
     * check.
     */
    private var closed = false

    override val frameworkConnection: UsbDeviceConnection? = null // raw fd, no framework object
    override val supportsAsyncRequests: Boolean = false // no UsbRequest path
    override val fileDescriptor: Int = descriptor.fd

    // One transfer in flight per fd.
    private val transferLock = Any()

    override fun controlTransfer(
        requestType: Int, request: Int, value: Int, index: Int,
        buffer: ByteArray?, length: Int, timeoutMillis: Int
    ): Int {
        // A negative length fails with -1 before any buffer is allocated or any native call is
        // made.
        if (length < 0) return -1
        // The direct buffer always has at least one byte, so a zero-length request still gets a
        // buffer; a request of 18 bytes gets exactly 18.
        val data = ByteBuffer.allocateDirect(max(length, 1))
        // Bit 7 of bmRequestType is the USB direction bit, so requestType 0x80 is device-to-host
        // (IN) and 0x00 is host-to-device (OUT).
        val deviceToHost = (requestType and 0x80) != 0
        // Only OUT transfers carry caller data, and at most buffer.size bytes are copied. flip
        // sets the limit to the bytes written and moves the position back to zero.
        if (!deviceToHost && buffer != null && length > 0) {
            data.put(buffer, 0, minOf(length, buffer.size))
            data.flip()
        }
        val result = synchronized(transferLock) {
            UsbfsIoNative.control(
                fileDescriptor, requestType, request, value, index, data, length, timeoutMillis
            )
        }
        // Only a positive result copies back, so an error or a zero-byte reply leaves buffer
        // untouched. The copy is capped at buffer.size, so a 64-byte result into an 18-byte array
        // copies 18.
        if (result > 0 && deviceToHost && buffer != null) {
            data.rewind()
            data.get(buffer, 0, minOf(result, buffer.size))
        }
        return result
    }

    override fun bulkTransfer(
        endpoint: UsbEndpoint,
        buffer: ByteArray,
        length: Int,
        timeoutMillis: Int
    ): Int = bulkTransfer(endpoint, buffer, 0, length, timeoutMillis)

    override fun bulkTransfer(
        endpoint: UsbEndpoint,
        buffer: ByteArray,
        offset: Int,
        length: Int,
        timeoutMillis: Int
    ): Int {
        // An out-of-range slice fails with -1 without a native call; for example, buffer size 512,
        // offset 500 and length 20 gives 520 > 512.
        if (offset < 0 || length < 0 || offset + length > buffer.size) return -1
        // The endpoint address carries the same direction bit as bmRequestType.
        val deviceToHost = (endpoint.address and 0x80) != 0
        val data = ByteBuffer.allocateDirect(max(length, 1))
        if (!deviceToHost && length > 0) {
            data.put(buffer, offset, length)
            data.flip()
        }
        val result = synchronized(transferLock) {
            UsbfsIoNative.bulk(
                fileDescriptor, endpoint.address, data, length, timeoutMillis
            )
        }
        // Received bytes land at offset and are capped at length, so the copy stays inside the
        // requested slice.
        if (result > 0 && deviceToHost) {
            data.rewind()
            data.get(buffer, offset, minOf(result, length))
        }
        return result
    }

    /**
     * Each interface call succeeds only when the native call returns 0. force is not used here,
     * and these calls do not take transferLock.
     */
    override fun claimInterface(usbInterface: UsbInterface, force: Boolean): Boolean =
        UsbfsIoNative.claimInterface(fileDescriptor, usbInterface.id) == 0

    override fun releaseInterface(usbInterface: UsbInterface): Boolean =
        UsbfsIoNative.releaseInterface(fileDescriptor, usbInterface.id) == 0

    /**
     * The alternate setting passed is whatever IphoneCarPlayConfiguration.alternateSetting returns
     * for this interface.
     */
    override fun setInterface(usbInterface: UsbInterface): Boolean =
        UsbfsIoNative.setInterface(
            fileDescriptor,
            usbInterface.id,
            IphoneCarPlayConfiguration.alternateSetting(usbInterface)
        ) == 0

    /**
     * Both request calls always throw, so callers must check supportsAsyncRequests before using
     * them.
     */
    override fun queue(request: UsbRequest, buffer: ByteBuffer): Boolean =
        throw UnsupportedOperationException(
            "raw usbfs connection has no UsbRequest path; use synchronous reads"
        )

    override fun await(request: UsbRequest, timeoutMillis: Long): UsbRequest =
        throw UnsupportedOperationException(
            "raw usbfs connection has no UsbRequest path; use synchronous reads"
        )

    /**
     * Nothing is ever queued, so there is nothing to forget.
     */
    override fun forget(request: UsbRequest) = Unit

    /**
     * Shares this object's monitor with release, so the count and closed always change together.
     */
    @Synchronized
    override fun retain(): RawSharedUsbConnection {
        check(!closed) { "raw USB connection is already closed" }
        references++
        return this
    }

    @Synchronized
    override fun release() {
        // A release after close is ignored rather than counted, so the check below can only fire
        // while the connection is still open.
        if (closed) return
        references--
        check(references >= 0) { "raw USB connection released too many times" }
        if (references == 0) {
            closed = true
            Log.i(TAG, "direct usbfs: closing node $nodePath fd=${fileDescriptor}")
            onDiagnostic("direct usbfs: closing node $nodePath")
            // A close failure is swallowed; closed is already set, so the connection stays
            // unusable either way.
            runCatching { descriptor.close() }
        }
    }

    companion object {
        private const val TAG = "xcertplay-usb"

        /**
         * Opens [device]'s usbfs node through [DirectUsbAccess.open]; null when the node is
         * not present or access is denied. Every outcome is reported to [onDiagnostic].
         */
        fun open(
            device: SysfsUsbDevice,
            onDiagnostic: (String) -> Unit
        ): RawSharedUsbConnection? {
            // Each of the three outcomes sends a diagnostic message, and only Opened yields a
            // connection.
            when (val result = DirectUsbAccess.open(device, true)) {
                is DirectUsbAccess.OpenResult.Opened -> {
                    onDiagnostic(
                        "direct usbfs: node ${device.usbfsPath} opened " +
                            "fd=${result.descriptor.fd} rootGrant=${result.viaRootGrant}"
                    )
                    return RawSharedUsbConnection(
                        descriptor = result.descriptor,
                        nodePath = device.usbfsPath,
                        onDiagnostic = onDiagnostic
                    )
                }
                is DirectUsbAccess.OpenResult.Denied -> {
                    onDiagnostic("direct usbfs: open denied: ${result.reason}")
                    return null
                }
                DirectUsbAccess.OpenResult.NotPresent -> {
                    onDiagnostic("direct usbfs: node ${device.usbfsPath} not present")
                    return null
                }
            }
        }
    }
}
