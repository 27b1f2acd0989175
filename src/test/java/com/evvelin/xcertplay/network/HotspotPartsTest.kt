/*
 * Tests the smaller hotspot pieces. `HotspotClientWatch` reads an ARP table from a temporary file
 * and records the first client. The address rules pick a host address and decide whether an
 * address is published. Interface names are filtered and classified as wireless or mobile data.
 * Two private helpers of ManualHotspotManager are reached by reflection, one mapping
 * `ManualHotspotSecurity` to `Iap2WirelessSecurity` and one building a `WirelessStartupException`.
 */
package com.evvelin.xcertplay.network

import com.evvelin.xcertplay.orchestration.ManualHotspotSecurity
import com.evvelin.xcertplay.transport.Iap2WirelessSecurity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.net.Inet6Address
import java.net.InetAddress

class HotspotPartsTest {
    /**
     * Gives each test a fresh folder that is removed afterwards.
     */
    @get:Rule
    val temp = TemporaryFolder()

    private fun ip(text: String): InetAddress = InetAddress.getByName(text)

    @Test
    fun clientWatchFindsFirstClientInArpTable() {
        val arp = temp.root.resolve("arp")
        val watch = HotspotClientWatch("192.168.4.1", arp)
        // No table yet: nothing found, and the next poll tries again.
        assertFalse(watch.poll())
        arp.writeText(
            """
            IP address       HW type     Flags       HW address            Mask     Device
            192.168.4.1      0x1         0x2         02:00:00:00:00:01     *        wlan0
            192.168.43.7     0x1         0x2         02:00:00:00:00:02     *        wlan0
            192.168.4.9      0x1         0x0         00:00:00:00:00:00     *        wlan0
            192.168.4.23     0x1         0x2         02:00:00:00:00:03     *        wlan0
            192.168.4.24     0x1         0x2         02:00:00:00:00:04     *        wlan0
            """.trimIndent(),
        )
        // Writing the file alone changes nothing; the watch only learns of clients through `poll`.
        assertFalse(watch.hasClient)
        assertTrue(watch.poll())
        assertEquals("192.168.4.23", watch.firstClientAddress)
        assertTrue(watch.hasClient && watch.firstClientMillis > 0)
        // Recorded once: later polls report nothing new.
        assertFalse(watch.poll())
        // With the host "nodots" and an empty third argument, no client is parsed, even though the
        // data row has flags 0x2.
        assertNull(HotspotClientWatch.parseClient("header\n10.0.0.2 0x1 0x2 aa * wlan0", "nodots", ""))
    }

    @Test
    fun hostAddressAndPublishedAddressRules() {
        val linkLocal6 = ip("fe80::1")
        // A routable IPv4 address wins over everything else.
        assertEquals(
            ip("192.168.4.1"),
            manualHotspotHostAddress(listOf(ip("127.0.0.1"), linkLocal6, ip("169.254.3.4"), ip("192.168.4.1")), 7),
        )
        // Otherwise the IPv6 link-local address, scoped to the interface.
        val scoped = manualHotspotHostAddress(listOf(ip("169.254.3.4"), linkLocal6), 7) as Inet6Address
        assertEquals(7, scoped.scopeId)
        // Without an interface index, IPv4 link-local is the last resort; then nothing.
        assertEquals(ip("169.254.3.4"), manualHotspotHostAddress(listOf(linkLocal6, ip("169.254.3.4")), 0))
        // Loopback and multicast are never chosen, so with nothing else left the result is null.
        assertNull(manualHotspotHostAddress(listOf(ip("127.0.0.1"), ip("224.0.0.251")), 0))

        // Only a routable IPv4 address or an IPv6 link-local address is published. Loopback, the
        // any-address, IPv4 link-local, multicast and the global IPv6 address 2001:db8::1 are not.
        assertTrue(publishesHotspotAddress(ip("192.168.4.1")))
        assertTrue(publishesHotspotAddress(linkLocal6))
        for (address in listOf("127.0.0.1", "0.0.0.0", "169.254.1.1", "224.0.0.251", "2001:db8::1")) {
            assertFalse(address, publishesHotspotAddress(ip(address)))
        }

        // An empty pattern list gives null, while matching gives a set. `rndis0` is left out
        // because no pattern matches it.
        assertNull(legacyHotspotInterfaces(listOf("wlan1"), emptyList()))
        assertEquals(setOf("wlan1"), legacyHotspotInterfaces(listOf("rndis0", "wlan1"), listOf("wlan\\d")))
        // Patterns with no interfaces give an empty set, not null.
        assertEquals(emptySet<String>(), legacyHotspotInterfaces(emptyList(), listOf("wlan\\d")))
        // The whole name must fit a pattern.
        assertNull(legacyHotspotInterfaces(listOf("wlan1x"), listOf("wlan\\d")))

        // Each of these names, from `wlan0` to `p2p-wlan0-0`, counts as wireless. `rmnet0` counts
        // as mobile data and not as wireless.
        assertTrue(listOf("wlan0", "swlan0", "ap0", "mySoftAp", "wifi1", "p2p-wlan0-0").all(::wirelessInterfaceName))
        assertFalse(wirelessInterfaceName("rmnet0"))
        assertTrue(listOf("rmnet0", "r_rmnet1", "ccmni2").all(::mobileDataInterfaceName))
        assertFalse(mobileDataInterfaceName("wlan0"))
    }

    @Test
    fun manualHotspotManagerHelpers() {
        // ManualHotspotManager's private helpers, reached the way its file compiles them.
        val manager = Class.forName("com.evvelin.xcertplay.network.ManualHotspotManagerKt")
        // The helper is private, so `isAccessible` must be set before `invoke`.
        val toIap2 = manager.getDeclaredMethod("toIap2Security", ManualHotspotSecurity::class.java)
            .apply { isAccessible = true }
        assertEquals(
            listOf(
                Iap2WirelessSecurity.NONE,
                Iap2WirelessSecurity.WPA_WPA2,
                Iap2WirelessSecurity.WPA3_TRANSITION,
                Iap2WirelessSecurity.WPA3_ONLY,
            ),
            ManualHotspotSecurity.entries.map { toIap2.invoke(null, it) },
        )
        val differ = manager.getDeclaredMethod("detailsDiffer", String::class.java).apply { isAccessible = true }
        // `detailsDiffer` returns the exception rather than throwing it. The exception carries the
        // message as given.
        val failure = differ.invoke(null, "SSID differs") as WirelessStartupException
        assertEquals(WirelessStartupFailure.HOTSPOT_CONFIGURATION, failure.reason)
        assertEquals("SSID differs", failure.message)
        assertEquals(
            com.evvelin.xcertplay.orchestration.ConnectionFailureCause.CAR_HOTSPOT_DETAILS_DIFFER,
            failure.knownCause,
        )
    }
}
