/*
 * A Bluetooth peer as the CarPlay side lists it: its display name, its colon-separated address and
 * whether an ACL link to it is up.
 */
package com.evvelin.xcertplay.bluetooth

data class CarPlayBluetoothDevice(
    val name: String,
    val address: String,
    val connected: Boolean,
)
