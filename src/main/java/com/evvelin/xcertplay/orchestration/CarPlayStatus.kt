package com.evvelin.xcertplay.orchestration

import com.evvelin.xcertplay.network.WirelessStartupFailure

/** A CarPlay connection status; the ones that describe a problem are kept by LastConnectionProblem. */
sealed class CarPlayStatus {
    /** The connection failed; [knownCause] and [startupFailure] say why when that is known. */
    data class Failed(
        val message: String,
        val knownCause: ConnectionFailureCause? = null,
        val startupFailure: WirelessStartupFailure? = null,
        val wifiResetRequired: Boolean = false,
    ) : CarPlayStatus()

    /** The car lists no iPhone on USB; [nonHubDeviceListed] says whether another device is listed. */
    data class IphoneNotListed(val nonHubDeviceListed: Boolean) : CarPlayStatus()
}
