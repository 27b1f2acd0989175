/*
 * A two-way byte stream whose reads block for a bounded time. recv returns null when nothing
 * arrived within the timeout and an empty array once the stream is closed.
 */
package com.evvelin.xcertplay.transport

import java.io.Closeable
import java.io.IOException

interface BlockingDuplexByteStream : Closeable {
    /** Sends all of [data]; throws when the stream is closed or the link refuses it. */
    @Throws(IOException::class)
    fun send(data: ByteArray)

    /**
     * Returns at most [maxBytes] received bytes, waiting up to [timeoutMillis] for the first; null
     * after a timeout, and an empty array once the stream is closed.
     */
    @Throws(IOException::class, InterruptedException::class)
    fun recv(maxBytes: Int, timeoutMillis: Long): ByteArray?

    override fun close()
}
