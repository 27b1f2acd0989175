/*
 * Wraps native usbfs operations: control and bulk transfers, choosing a configuration, claiming
 * and releasing interfaces, selecting alternate settings and resetting the device. Each operation
 * takes an already-open usbfs file descriptor. The native library is loaded once, when the object
 * is first initialized. If loading fails, every public method returns ERRNO_UNAVAILABLE without
 * touching native code. Each wrapper also catches LinkageError from the call itself, so a library
 * that loaded but lacks a matching symbol degrades the same way, while other native results pass
 * through unchanged.
 */
package com.evvelin.xcertplay.transport

import java.nio.ByteBuffer

/**
 * Thin JNI bridge to a subset of Linux usbfs operations.
 * Every call returns ERRNO_UNAVAILABLE when the native library is not available.
 */
object UsbfsIoNative {
    /**
     * Evaluated once at object initialization. A LinkageError, such as UnsatisfiedLinkError when
     * the library is absent, is caught so the object still initializes and every wrapper returns
     * early.
     */
    private val libraryReady = try {
        System.loadLibrary("legacy_ncm_claim")
        true
    } catch (_: LinkageError) {
        false
    }

    const val ERRNO_UNAVAILABLE = -1

    /**
     * Run a USB control transfer on the usbfs device fd.
     *
     * @param buffer buffer used for the data stage
     * @param length number of bytes to transfer from buffer
     * @return the native result, or ERRNO_UNAVAILABLE if the library is missing.
     */
    fun control(
        fd: Int,
        requestType: Int,
        request: Int,
        value: Int,
        index: Int,
        buffer: ByteBuffer,
        length: Int,
        timeoutMillis: Int,
    ): Int {
        // Checking the flag first means an external method is never invoked when the library
        // failed to load.
        if (!libraryReady) return ERRNO_UNAVAILABLE
        return try {
            // A LinkageError here means the library loaded but this native symbol could not be
            // resolved.
            controlTransfer(fd, requestType, request, value, index, buffer, length, timeoutMillis)
        } catch (_: LinkageError) {
            ERRNO_UNAVAILABLE
        }
    }

    /**
     * Run a USB bulk transfer on the usbfs device fd.
     *
     * @param endpoint USB endpoint address (e.g. 0x81 for IN endpoint 1)
     * @param buffer buffer for the transferred data
     * @param length bytes to transfer
     * @return the native result, or ERRNO_UNAVAILABLE if the library is missing.
     */
    fun bulk(
        fd: Int,
        endpoint: Int,
        buffer: ByteBuffer,
        length: Int,
        timeoutMillis: Int,
    ): Int {
        // Same two-stage guard as control: the load flag first, then LinkageError from the call
        // itself.
        if (!libraryReady) return ERRNO_UNAVAILABLE
        return try {
            bulkTransfer(fd, endpoint, buffer, length, timeoutMillis)
        } catch (_: LinkageError) {
            ERRNO_UNAVAILABLE
        }
    }

    /**
     * Activate a configuration by value.
     * @return the native result, or ERRNO_UNAVAILABLE if the library is missing.
     */
    fun setConfiguration(fd: Int, configuration: Int): Int {
        // Any value other than the unavailable case comes straight from native code.
        if (!libraryReady) return ERRNO_UNAVAILABLE
        return try {
            nativeSetConfiguration(fd, configuration)
        } catch (_: LinkageError) {
            ERRNO_UNAVAILABLE
        }
    }

    /**
     * Release a previously claimed interface.
     * @return the native result, or ERRNO_UNAVAILABLE if the library is missing.
     */
    fun releaseInterface(fd: Int, interfaceId: Int): Int {
        if (!libraryReady) return ERRNO_UNAVAILABLE
        return try {
            nativeReleaseInterface(fd, interfaceId)
        } catch (_: LinkageError) {
            ERRNO_UNAVAILABLE
        }
    }

    /**
     * Claim a usbfs-visible interface.
     * @return the native result, or ERRNO_UNAVAILABLE if the library is missing.
     */
    fun claimInterface(fd: Int, interfaceId: Int): Int {
        // Claiming must precede setInterface, which per its contract works only on an
        // already-claimed interface.
        if (!libraryReady) return ERRNO_UNAVAILABLE
        return try {
            nativeClaimInterface(fd, interfaceId)
        } catch (_: LinkageError) {
            ERRNO_UNAVAILABLE
        }
    }

    /**
     * Select an alternate setting on an already-claimed interface.
     * @return the native result, or ERRNO_UNAVAILABLE if the library is missing.
     */
    fun setInterface(fd: Int, interfaceId: Int, altSetting: Int): Int {
        if (!libraryReady) return ERRNO_UNAVAILABLE
        return try {
            nativeSetInterface(fd, interfaceId, altSetting)
        } catch (_: LinkageError) {
            ERRNO_UNAVAILABLE
        }
    }

    /**
     * Reset the USB device.
     * @return the native result, or ERRNO_UNAVAILABLE if the library is missing.
     */
    fun resetDevice(fd: Int): Int {
        // Only the unavailable case is mapped here; the reset result is otherwise returned as the
        // native code gives it.
        if (!libraryReady) return ERRNO_UNAVAILABLE
        return try {
            nativeResetDevice(fd)
        } catch (_: LinkageError) {
            ERRNO_UNAVAILABLE
        }
    }

    /**
     * Kept private so callers always go through the guarded wrappers. Its JNI symbol name follows
     * from this object's package, class and method name.
     */
    private external fun controlTransfer(
        fd: Int,
        requestType: Int,
        request: Int,
        value: Int,
        index: Int,
        buffer: ByteBuffer,
        length: Int,
        timeoutMillis: Int,
    ): Int

    private external fun bulkTransfer(
        fd: Int,
        endpoint: Int,
        buffer: ByteBuffer,
        length: Int,
        timeoutMillis: Int,
    ): Int

    /**
     * Native counterparts of the remaining wrappers. JNI binds each one on its first call, which
     * is where an unresolved symbol surfaces as a LinkageError.
     */
    private external fun nativeSetConfiguration(fd: Int, configuration: Int): Int
    private external fun nativeReleaseInterface(fd: Int, interfaceId: Int): Int
    private external fun nativeClaimInterface(fd: Int, interfaceId: Int): Int
    private external fun nativeSetInterface(fd: Int, interfaceId: Int, altSetting: Int): Int
    private external fun nativeResetDevice(fd: Int): Int
}
