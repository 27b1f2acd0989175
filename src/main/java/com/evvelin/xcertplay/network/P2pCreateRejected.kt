package com.evvelin.xcertplay.network

/**
 * Wi-Fi Direct group creation was rejected with [reason] (a WifiP2pManager code) after [replyMillis];
 * the message leaves the time out when it is not known.
 */
class P2pCreateRejected(
    val reason: Int,
    val replyMillis: Long?,
) : Exception("Wi-Fi Direct group creation rejected: reason=$reason${replyMillis?.let { " after ${it}ms" } ?: ""}")
