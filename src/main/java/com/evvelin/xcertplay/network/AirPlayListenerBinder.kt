/*
 * Binds a server socket to a preferred port, retrying for a bounded time while that port is busy,
 * and then falls back to a port the system picks. Each attempt uses a fresh socket with address
 * reuse requested, and a socket that fails to bind is closed before the next try.
 */
package com.evvelin.xcertplay.network

import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket

internal object AirPlayListenerBinder {
    const val DEFAULT_RETRY_WINDOW_MILLIS = 1_000L
    const val DEFAULT_RETRY_DELAY_MILLIS = 200L

    fun bind(
        address: InetAddress,
        preferredPort: Int,
        retryWindowMillis: Long = DEFAULT_RETRY_WINDOW_MILLIS,
        retryDelayMillis: Long = DEFAULT_RETRY_DELAY_MILLIS,
    ): ServerSocket {
        require(preferredPort in 0..65_535) { "preferredPort must be in 0..65535" }
        require(retryWindowMillis >= 0L) { "retryWindowMillis must not be negative" }
        require(retryDelayMillis >= 0L) { "retryDelayMillis must not be negative" }

        // Uses the monotonic clock, so wall-clock changes do not stretch the window; with the
        // defaults the port is retried about every 200 ms until roughly 1 s has passed.
        val deadline = System.nanoTime() + retryWindowMillis * 1_000_000L
        while (true) {
            val socket = newCandidate()
            try {
                socket.bind(InetSocketAddress(address, preferredPort))
                return socket
            } catch (stable: IOException) {
                closeQuietly(socket)
                // Port 0 already means any port, so it skips the wait and goes straight to the
                // fallback, as an expired window does; if the ephemeral bind also fails, the
                // original preferred-port exception is rethrown.
                if (preferredPort == 0 || System.nanoTime() >= deadline) {
                    val fallback = newCandidate()
                    try {
                        fallback.bind(InetSocketAddress(address, 0))
                        return fallback
                    } catch (_: IOException) {
                        closeQuietly(fallback)
                        throw stable
                    }
                }
                if (retryDelayMillis > 0L) Thread.sleep(retryDelayMillis)
            }
        }
    }

    private fun newCandidate(): ServerSocket =
        ServerSocket().apply {
            runCatching { reuseAddress = true }
        }

    private fun closeQuietly(socket: ServerSocket) {
        runCatching { socket.close() }
    }
}
