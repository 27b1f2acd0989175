/*
 * An IOException that pairs a message and an optional cause with one ConnectionFailureCause; it is
 * open, so it can be subclassed.
 */
package com.evvelin.xcertplay.orchestration

import java.io.IOException

open class ConnectionFailureException(
    val reason: ConnectionFailureCause,
    message: String,
    cause: Throwable? = null,
) : IOException(message, cause)
