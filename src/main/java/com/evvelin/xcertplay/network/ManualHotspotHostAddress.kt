/*
 * Picks a host address from a list in three tiers: an IPv4 address that is not loopback,
 * link-local, wildcard or multicast; otherwise a link-local IPv6 address; otherwise an IPv4
 * address that may be link-local.
 */
package com.evvelin.xcertplay.network

import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress

internal fun manualHotspotHostAddress(
    addresses: List<InetAddress>,
    interfaceIndex: Int,
): InetAddress? {
    addresses.firstOrNull { address ->
        address is Inet4Address &&
            !address.isLoopbackAddress &&
            !address.isLinkLocalAddress &&
            !address.isAnyLocalAddress &&
            !address.isMulticastAddress
    }?.let { return it }

    // A link-local IPv6 address is usable only with a scope, so this tier runs only for a positive
    // index, and the address is rebuilt carrying that index.
    if (interfaceIndex > 0) {
        addresses.filterIsInstance<Inet6Address>()
            .firstOrNull { it.isLinkLocalAddress }
            ?.let { return Inet6Address.getByAddress(null, it.address, interfaceIndex) }
    }

    return addresses.firstOrNull { address ->
        address is Inet4Address &&
            !address.isLoopbackAddress &&
            !address.isAnyLocalAddress &&
            !address.isMulticastAddress
    }
}
