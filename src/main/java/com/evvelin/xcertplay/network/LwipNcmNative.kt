/*
 * Wraps a native relay behind one handle: create allocates it, inputFrame and registerPort forward
 * to it, destroy releases it, and getSnapshot reports on it. Every call except onTxFrame is
 * synchronized on the instance, so the handle check and the native call cannot interleave with
 * destroy. Calls made before create succeeds, or after destroy, do nothing.
 */
package com.evvelin.xcertplay.network

class LwipNcmNative(
    private val onTxFrameCallback: (ByteArray) -> Unit,
) {
    private var nativeHandle: Long = 0

    init {
        // A failed load is swallowed, so the native calls throw UnsatisfiedLinkError instead.
        // create and getSnapshot catch that. The other methods need a nonzero handle, which only a
        // successful nativeCreate gives.
        try {
            System.loadLibrary("lwip_ncm_relay")
        } catch (_: UnsatisfiedLinkError) {
        }
    }

    @Synchronized
    fun create(
        hostMac: ByteArray,
        linkLocal: String,
    ): Boolean {
        // Repeated calls keep the existing handle and ignore the new arguments.
        if (nativeHandle != 0L) {
            return true
        }
        return try {
            nativeHandle = nativeCreate(hostMac, linkLocal)
            nativeHandle != 0L
        } catch (_: UnsatisfiedLinkError) {
            false
        }
    }

    @Synchronized
    fun inputFrame(
        frame: ByteArray,
        length: Int = frame.size,
    ) {
        if (nativeHandle != 0L) {
            nativeInputFrame(nativeHandle, frame, length)
        }
    }

    @Synchronized
    fun registerPort(
        port: Int,
        isTcp: Boolean,
    ) {
        if (nativeHandle != 0L) {
            nativeRegisterPort(nativeHandle, port, isTcp)
        }
    }

    @Synchronized
    fun destroy() {
        val handle = nativeHandle
        if (handle != 0L) {
            // The handle is cleared before release, so no later call can reuse a freed handle.
            nativeHandle = 0L
            nativeDestroy(handle)
        }
    }

    @Synchronized
    fun getSnapshot(): String {
        val handle = nativeHandle
        if (handle == 0L) {
            return "lwip uninitialized"
        }
        return try {
            nativeGetSnapshot(handle)
        } catch (_: UnsatisfiedLinkError) {
            "lwip native unavailable"
        }
    }

    /**
     * Passes each outgoing frame to the constructor callback.
     */
    fun onTxFrame(frame: ByteArray) {
        onTxFrameCallback(frame)
    }

    private external fun nativeCreate(
        hostMac: ByteArray,
        linkLocal: String,
    ): Long

    private external fun nativeInputFrame(
        handle: Long,
        frame: ByteArray,
        length: Int,
    )

    private external fun nativeRegisterPort(
        handle: Long,
        port: Int,
        isTcp: Boolean,
    )

    private external fun nativeDestroy(handle: Long)

    private external fun nativeGetSnapshot(handle: Long): String
}
