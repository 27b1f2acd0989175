/*
 * Builds random hotspot credentials: the SSID is a fixed prefix plus four random characters, and
 * the passphrase is sixteen random characters, each drawn from its own alphabet.
 */
package com.evvelin.xcertplay.orchestration

import java.security.SecureRandom
import java.util.Random

/** Generates a random SSID and passphrase for a manually configured hotspot. */
object ManualHotspotProvisioning {
    private const val SSID_PREFIX = "DiPlay-"
    /**
     * I, L, O, 0 and 1 are left out, which leaves 31 symbols, so there are 31^4 = 923,521 possible
     * suffixes.
     */
    private const val SSID_ALPHABET = "ABCDEFGHJKMNPQRSTUVWXYZ23456789"
    private const val SSID_SUFFIX_LENGTH = 4
    private const val PASSPHRASE_ALPHABET =
        "abcdefghijkmnpqrstuvwxyzABCDEFGHJKMNPQRSTUVWXYZ23456789"
    private const val PASSPHRASE_LENGTH = 16

    data class Generated(val ssid: String, val passphrase: String)

    fun generate(random: Random = SecureRandom()): Generated =
        Generated(
            ssid = SSID_PREFIX + random.string(SSID_ALPHABET, SSID_SUFFIX_LENGTH),
            passphrase = random.string(PASSPHRASE_ALPHABET, PASSPHRASE_LENGTH),
        )

    /**
     * Each position is an independent pick through nextInt(alphabet.length), so characters can
     * repeat; passing a seeded Random gives repeatable output.
     */
    private fun Random.string(alphabet: String, length: Int): String =
        (1..length).map { alphabet[nextInt(alphabet.length)] }.joinToString("")
}
