/*
 * Polls the ARP table until a completed entry from another host on the hotspot subnet appears,
 * then records its address and time once. poll fills the two volatile fields, hasClient reads
 * them, and parseClient matches rows without touching the file.
 */
package com.evvelin.xcertplay.network

import java.io.File

/**
 * Watches the ARP table for the first client on the head unit hotspot's
 * subnet and records when it was first seen.
 */
class HotspotClientWatch(
    /** The hotspot's own address; clients share everything before its last dot. */
    private val hostAddress: String,
    private val arpFile: File = File("/proc/net/arp"),
) {
    private val prefix = hostAddress.substringBeforeLast('.', missingDelimiterValue = "")

    /** First neighbour seen, as an IP, or null. */
    @Volatile
    var firstClientAddress: String? = null
        private set

    @Volatile
    var firstClientMillis: Long = 0L
        private set

    val hasClient: Boolean get() = firstClientMillis > 0L

    /** Checks once. Returns true only on the poll that detected the first client. */
    fun poll(): Boolean {
        if (hasClient) return false
        // A read or parse failure is swallowed and counts as no client, so the next poll simply
        // tries again.
        val client = runCatching { parseClient(arpFile.readText(), hostAddress, prefix) }
            .getOrNull() ?: return false
        firstClientAddress = client
        // Written after the address. Because hasClient reads this field, a reader who sees it set
        // also sees the address.
        firstClientMillis = System.currentTimeMillis()
        return true
    }

    companion object {
        private val WHITESPACE = "\\s+".toRegex()

        /**
         * Returns the first ARP row on the hotspot's subnet that is not the host
         * itself and whose flags column is 0x2 (a completed entry).
         */
        internal fun parseClient(arpTable: String, hostAddress: String, prefix: String): String? {
            if (prefix.isEmpty()) return null
            return arpTable.lineSequence()
                .drop(1)
                .firstNotNullOfOrNull { row ->
                    val fields = row.trim().split(WHITESPACE)
                    if (fields.size < 6) return@firstNotNullOfOrNull null
                    val address = fields[0]
                    if (address == hostAddress) return@firstNotNullOfOrNull null
                    // The trailing dot stops prefix 192.168.4 from matching 192.168.43.7.
                    if (!address.startsWith("$prefix.")) return@firstNotNullOfOrNull null
                    if (fields[2] != "0x2") return@firstNotNullOfOrNull null
                    address
                }
        }
    }
}
