package com.evvelin.xcertplay.transport

/** Matches USB devices by vendor ID. */
class IphoneUsbMatcher(private val vendorId: Int) {
    fun matches(vendorId: Int, productId: Int): Boolean = vendorId == this.vendorId

    companion object {
        private const val APPLE_VENDOR_ID = 0x05AC

        /** Every Apple device. */
        fun appleVendor() = IphoneUsbMatcher(APPLE_VENDOR_ID)
    }
}
