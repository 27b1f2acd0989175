package com.evvelin.xcertplay.airplay

/** One touch contact: its id and whether it is pressed. */
data class AirPlayContact(val id: Int, val down: Boolean)
