/*
 * Saves one 16-byte Link Key per peer in private SharedPreferences, stored as lowercase hex under
 * "lk_" plus the uppercased BD_ADDR. store, load and forget all uppercase the address, so lookups
 * ignore case. load returns null when a value is missing, has the wrong length or is not valid
 * hex. peers() reads the addresses back out of the stored key names.
 */
package com.evvelin.xcertplay.usbbt

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

/**
 * Persists the 128-bit Link Key negotiated with each paired peer, keyed by its BD_ADDR string,
 * as hex text in private app storage ([SharedPreferences]).
 *
 * Key material is never written to logs.
 */
class LinkKeyStore(appContext: Context) {

    private val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Store the 16-byte Link Key for [bdAddr]; keys of any other length are refused. */
    fun store(bdAddr: String, linkKey: ByteArray) {
        // Rejects any key that is not 16 bytes, so every stored value is exactly 32 hex
        // characters.
        if (linkKey.size != 16) {
            Log.w(TAG, "refusing to store malformed link key (${linkKey.size} bytes)")
            return
        }
        // Each byte becomes two hex digits, and a negative byte such as -1 is written as "ff".
        val hex = linkKey.joinToString("") { "%02x".format(it) }
        // apply() writes to storage asynchronously.
        prefs.edit().putString(KEY_PREFIX + bdAddr.uppercase(), hex).apply()
        Log.i(TAG, "link key stored for $bdAddr")
    }

    /** The stored Link Key for [bdAddr], or null if none/corrupt. */
    fun load(bdAddr: String): ByteArray? {
        val hex = prefs.getString(KEY_PREFIX + bdAddr.uppercase(), null) ?: return null
        if (hex.length != 32) return null
        // Non-hex characters make toInt throw, and the load then returns null.
        return runCatching {
            // "ff" parses to 255, which toByte turns back into -1.
            ByteArray(16) { i -> hex.substring(i * 2, i * 2 + 2).toInt(16).toByte() }
        }.getOrNull()
    }

    /** Forget a peer's Link Key. */
    fun forget(bdAddr: String) {
        prefs.edit().remove(KEY_PREFIX + bdAddr.uppercase()).apply()
    }

    /** All BD_ADDRs we hold a Link Key for. */
    fun peers(): Set<String> = prefs.all.keys
        .filter { it.startsWith(KEY_PREFIX) }
        .map { it.removePrefix(KEY_PREFIX) }
        .toSet()

    companion object {
        private const val TAG = "LinkKeyStore"
        private const val PREFS = "usbbt_linkkeys"
        private const val KEY_PREFIX = "lk_"
    }
}
