package com.evvelin.xcertplay.transport

/** The selected gear, with the letter shown for it. */
enum class VehicleGear(val letter: String) {
    PARK("P"),
    REVERSE("R"),
    NEUTRAL("N"),
    DRIVE("D"),
}
