/*
 * Helpers that classify network interfaces and addresses for a manually set up hotspot. They
 * decide which addresses are worth publishing, which tethered interfaces match known Wi-Fi
 * patterns, and whether a name looks like mobile data or wireless. None of them shares state; each
 * is a standalone predicate or filter.
 */
package com.evvelin.xcertplay.network

import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress

internal fun publishesHotspotAddress(address: InetAddress): Boolean =
    when (address) {
        is Inet4Address -> {
            // IPv4 passes unless it is loopback, wildcard, link-local (169.254/16) or multicast.
            // IPv6 works the other way round: only link-local addresses pass.
            !address.isLoopbackAddress &&
                !address.isAnyLocalAddress &&
                !address.isLinkLocalAddress &&
                !address.isMulticastAddress
        }
        is Inet6Address -> address.isLinkLocalAddress
        else -> false
    }

/** `null` when no Wi-Fi patterns are known or none of the tethered interfaces match them. */
internal fun legacyHotspotInterfaces(
    tethered: List<String>,
    wifiRegexes: List<String>,
): Set<String>? {
    if (wifiRegexes.isEmpty()) return null
    // Each pattern is compiled once, and an invalid pattern throws here. matches needs the whole
    // name to match, not just a part of it.
    val matchers = wifiRegexes.map { Regex(it) }
    val matched = tethered
        .filter { name -> matchers.any { it.matches(name) } }
        .toSet()
    // An empty tethered list gives an empty set, not null. For example, tethered [rndis0] with the
    // pattern wlan\d+ gives null.
    if (tethered.isNotEmpty() && matched.isEmpty()) return null
    return matched
}

internal fun mobileDataInterfaceName(name: String): Boolean =
    name.startsWith("rmnet") ||
        name.startsWith("r_rmnet") ||
        name.startsWith("ccmni")

/**
 * These are mostly prefix checks, so "ap" accepts any name starting with those letters. Only
 * softap is matched anywhere in the name and ignores case.
 */
internal fun wirelessInterfaceName(name: String): Boolean =
    name.startsWith("wlan") ||
        name.startsWith("swlan") ||
        name.startsWith("ap") ||
        name.contains("softap", ignoreCase = true) ||
        name.startsWith("wifi") ||
        name.startsWith("p2p")
