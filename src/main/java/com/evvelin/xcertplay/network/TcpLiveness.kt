/*
 * Turns on TCP keepalive for a socket and, on API 26 and later, sets probe timing and a user
 * timeout so that a silently gone peer gets dropped. configure reaches the raw descriptor in a
 * different way depending on the API level. It reports the outcome through the diagnostic callback
 * instead of throwing.
 */
package com.evvelin.xcertplay.network

import android.os.Build
import android.os.ParcelFileDescriptor
import android.system.Os
import android.system.OsConstants
import java.io.FileDescriptor
import java.net.Socket

/**
 * Tune Android TCP keepalive probing to detect a half-open peer. Does not set
 * `SO_RCVTIMEO`/`SO_SNDTIMEO`, so there is no idle timeout on the socket.
 */
object TcpLiveness {
    /**
     * These are Linux TCP option numbers, passed with IPPROTO_TCP in tune.
     */
    private const val TCP_KEEPIDLE = 4
    private const val TCP_KEEPINTVL = 5
    private const val TCP_KEEPCNT = 6

    fun configure(socket: Socket, diagnostic: (String) -> Unit) {
        // Keepalive is set on every API level; below API 26 the system's default probe timing
        // stays in place.
        socket.keepAlive = true
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            diagnostic("TCP peer health tuning unavailable: API ${Build.VERSION.SDK_INT}")
            return
        }
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // Hidden Socket method used to reach the descriptor on API 26-28.
                val method = socket.javaClass.getMethod("getFileDescriptor$")
                tune(method.invoke(socket) as FileDescriptor)
            } else {
                // fromSocket returns a duplicate descriptor. Options set on it apply to the same
                // socket, and use closes only the duplicate.
                ParcelFileDescriptor.fromSocket(socket).use { duplicate ->
                    tune(duplicate.fileDescriptor)
                }
            }
            // The figures in this text repeat the values in tune, so change both together.
            diagnostic(
                "TCP peer health enabled idle=10s interval=3s count=3 deadline=20000ms; no video-idle timeout",
            )
        } catch (e: Exception) {
            // Any reflection or setsockopt failure is logged and not thrown. Options applied
            // before the failure stay set.
            diagnostic("TCP peer health tuning unavailable: ${e.javaClass.simpleName}")
        }
    }

    private fun tune(fd: FileDescriptor) {
        // The first probe comes after 10 s idle, then one every 3 s; three missed probes give
        // about 10+3×3=19 s. The 20 s user timeout limits how long sent data can stay
        // unacknowledged.
        Os.setsockoptInt(fd, OsConstants.IPPROTO_TCP, TCP_KEEPIDLE, 10)
        Os.setsockoptInt(fd, OsConstants.IPPROTO_TCP, TCP_KEEPINTVL, 3)
        Os.setsockoptInt(fd, OsConstants.IPPROTO_TCP, TCP_KEEPCNT, 3)
        Os.setsockoptInt(fd, OsConstants.IPPROTO_TCP, OsConstants.TCP_USER_TIMEOUT, 20_000)
    }

}
