package com.evvelin.xcertplay.network

import com.evvelin.xcertplay.orchestration.ConnectionFailureCause
import java.io.IOException

/**
 * An IOException that carries a startup failure category and, when known, the connection failure
 * cause for callers to report.
 */
class WirelessStartupException(
    val reason: WirelessStartupFailure,
    message: String,
    val knownCause: ConnectionFailureCause? = null,
) : IOException(message)
