/*
 * Defines the connection contract that both framework-backed connections and
 * RawSharedUsbConnection fulfil. Transport code can run transfers, claim interfaces and manage
 * lifetime without knowing which kind it holds. Callers must read supportsAsyncRequests before
 * using queue and await, and must pair every retain with a release.
 */
package com.evvelin.xcertplay.transport

import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbRequest
import java.io.IOException
import java.nio.ByteBuffer
import java.util.concurrent.TimeoutException

/**
 * USB connection operations shared by framework-backed and raw usbfs connections.
 * Raw connections have no framework object: [frameworkConnection] is null and
 * [supportsAsyncRequests] false. Lifetime is reference counted through [retain] and
 * [release].
 */
interface SharedUsbConnection {
    /** Non-null only for connections backed by a framework connection. */
    val frameworkConnection: UsbDeviceConnection?

    /** True when queue()/await() are real; false → callers read synchronously. */
    val supportsAsyncRequests: Boolean

    /**
     * Mirrors the parameters of UsbDeviceConnection.controlTransfer. The raw implementation
     * returns the native result, or -1 for a negative length.
     */
    fun controlTransfer(
        requestType: Int,
        request: Int,
        value: Int,
        index: Int,
        buffer: ByteArray?,
        length: Int,
        timeoutMillis: Int
    ): Int

    fun bulkTransfer(
        endpoint: UsbEndpoint,
        buffer: ByteArray,
        length: Int,
        timeoutMillis: Int
    ): Int

    /**
     * offset and length select the slice of buffer that is sent or filled.
     */
    fun bulkTransfer(
        endpoint: UsbEndpoint,
        buffer: ByteArray,
        offset: Int,
        length: Int,
        timeoutMillis: Int
    ): Int

    fun claimInterface(usbInterface: UsbInterface, force: Boolean): Boolean

    fun releaseInterface(usbInterface: UsbInterface): Boolean

    fun setInterface(usbInterface: UsbInterface): Boolean

    /**
     * The raw implementation exposes its usbfs fd here.
     */
    val fileDescriptor: Int

    fun queue(request: UsbRequest, buffer: ByteBuffer): Boolean

    @Throws(IOException::class, TimeoutException::class)
    fun await(request: UsbRequest, timeoutMillis: Long): UsbRequest

    fun forget(request: UsbRequest)

    /**
     * Adds a reference and returns the connection; every call needs a matching release.
     */
    fun retain(): SharedUsbConnection

    fun release()
}
