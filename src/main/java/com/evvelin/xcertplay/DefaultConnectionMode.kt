/*
 * Stores the default connection choice under a string key and resolves it to wireless or USB;
 * LAST_USED follows the previous connection.
 */
package com.evvelin.xcertplay

/** User preference for the next USB-vs-wireless choice. */
enum class DefaultConnectionMode(val key: String) {
    LAST_USED("last_used"),
    WIRELESS("wireless"),
    USB("usb");

    fun wireless(lastUsedWireless: Boolean): Boolean = when (this) {
        LAST_USED -> lastUsedWireless
        WIRELESS -> true
        USB -> false
    }

    companion object {
        /**
         * A null or unknown key falls back to LAST_USED.
         */
        fun fromKey(key: String?): DefaultConnectionMode =
            entries.firstOrNull { it.key == key } ?: LAST_USED
    }
}
