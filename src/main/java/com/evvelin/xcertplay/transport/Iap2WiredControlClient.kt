/*
 * Reports a link reset only when the peer is silent and AirPlay data is not confirmed recent.
 */
package com.evvelin.xcertplay.transport

internal fun shouldResetLinkOnPeerSilence(
    peerSilent: Boolean,
    airPlayDataRecent: Boolean?,
): Boolean = peerSilent && airPlayDataRecent != true

/** The wired iAP2 control link. */
class Iap2WiredControlClient {
    /** Whether to send the wired StartSession request again: see WiredStartAgain. */
    enum class StartAgain { WAIT, SEND, DONE }
}
