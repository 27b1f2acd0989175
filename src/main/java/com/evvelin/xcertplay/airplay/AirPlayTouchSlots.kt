package com.evvelin.xcertplay.airplay

/** Gives touch contacts stable slots. */
class AirPlayTouchSlots(private val slots: Int) {
    private val pointers = arrayOfNulls<Int>(slots)
    private val held = arrayOfNulls<AirPlayContact>(slots)

    fun assign(contacts: List<AirPlayContact>): List<AirPlayContact> {
        val result = arrayOfNulls<AirPlayContact>(slots)
        for (contact in contacts) {
            // A known id keeps its slot. An unknown id gets a free slot only if it is pressed.
            // Otherwise it is dropped, and when no slot is free new contacts are ignored.
            val slot = pointers.indexOf(contact.id).takeIf { it >= 0 }
                ?: pointers.indexOf(null).takeIf { it >= 0 && contact.down }
                ?: continue
            pointers[slot] = contact.id
            // The output id is the slot index, not the incoming id.
            result[slot] = contact.copy(id = slot)
        }
        for (slot in result.indices) {
            // A slot with no new contact sends its last held position as a release and is freed.
            result[slot] = result[slot] ?: held[slot]?.copy(down = false)
            val contact = result[slot]
            // Only a pressed contact stays held. A release frees the slot for the next new
            // contact.
            if (contact?.down == true) held[slot] = contact else {
                held[slot] = null
                pointers[slot] = null
            }
        }
        return result.filterNotNull()
    }
}
