package com.evvelin.xcertplay.network

/** Wi-Fi Direct group creation was rejected with [reason] (a WifiP2pManager code) after [replyMillis]. */
class P2pCreateRejected(
    val reason: Int,
    val replyMillis: Long?,
) : Exception("Wi-Fi Direct group creation rejected: reason=$reason after ${replyMillis}ms")
