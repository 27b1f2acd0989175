/*
 * Decides which attached USB devices are Bluetooth controllers and gets access to them.
 * findDongles reads the device list, runs each device through identify, and returns the matches
 * with already-permitted devices first. identify tests in a fixed order: it excludes vendor
 * 0x05AC, accepts class 224/1/1 on the device or any interface, rejects devices with clearly
 * non-Bluetooth classes, and finally checks a vendor/product table. ensurePermission is then
 * called per dongle; any broadcast receiver must listen on the exact string from permissionAction.
 * The only shared mutable state is lastCandidateInfo, which suppresses repeated log lines.
 */
package com.evvelin.xcertplay.usbbt

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.util.Log
import com.evvelin.xcertplay.compat.realSdkInt

/**
 * Identifies USB Bluetooth dongles among attached devices and requests
 * USB permission for them via a [PendingIntent] broadcast.
 */
class UsbBtDongleDetector(private val appContext: Context) {

    /**
     * Volatile so a call on another thread sees the last logged line; only one line is kept, so a
     * repeat is skipped only when it equals the immediately previous logged line.
     */
    @Volatile
    private var lastCandidateInfo: String? = null

    /**
     * @param usbManager used to list attached devices and check permission.
     * @return candidate Bluetooth dongles, those with permission first, then those matched by class code.
     */
    fun findDongles(usbManager: UsbManager): List<Dongle> {
        // Any exception while reading the device list ends the call with an empty list instead of
        // propagating.
        val devices = runCatching { usbManager.deviceList.values.toList() }
            .onFailure {
                Log.w(TAG, "USB device list unavailable", it)
            }
            .getOrElse { return emptyList() }

        // The sort is stable, so devices with equal keys keep deviceList order; hasPermission is
        // queried again during sorting rather than reused from the log line.
        return devices.mapNotNull { d ->
            identify(d)?.also {
                // Hex ids are unpadded here, so vendor 0x0BDA prints as 0xbda; because permission
                // is part of the string, a permission change produces a new line and is logged.
                val info = "Bluetooth dongle candidate: vid=0x${it.device.vendorId.toString(16)} " +
                    "pid=0x${it.device.productId.toString(16)} vendor=${it.vendorLabel} " +
                    "viaClassCode=${it.viaClassCode} hasPermission=${usbManager.hasPermission(it.device)}"
                if (info != lastCandidateInfo) {
                    lastCandidateInfo = info
                    UsbBtLog.log(appContext, TAG, info)
                }
            }
        }.sortedWith(
            compareByDescending<Dongle> { usbManager.hasPermission(it.device) }
                .thenByDescending { it.viaClassCode },
        )
    }

    /** Returns a [Dongle] if [device] looks like a Bluetooth controller, otherwise null. */
    fun identify(device: UsbDevice): Dongle? {
        if (device.vendorId == APPLE_VENDOR_ID) return null // Apple devices are never treated as dongles
        // Class code is checked before the denylist, so a composite device whose class is 239 but
        // which has one 224/1/1 interface is accepted even if another interface is a hub or video
        // class.
        if (hasBluetoothClassCode(device)) return Dongle(device, resolveVendorLabel(device.vendorId, viaClassCode = true), true)
        // Runs before the table lookup, so a listed vendor/product pair is still rejected if it
        // has, for example, a mass storage interface.
        if (hasNonBluetoothClass(device)) return null
        // Pair equality, so both vendor and product id must match one entry exactly.
        if (device.vendorId to device.productId in KNOWN_BT_DEVICE_PIDS) {
            return Dongle(device, resolveVendorLabel(device.vendorId, viaClassCode = false, productId = device.productId), false)
        }
        return null
    }

    /** Device or interface classes that can never be a Bluetooth controller. */
    private fun hasNonBluetoothClass(device: UsbDevice): Boolean {
        // Device class 0, 224, 239, 254 and 255 are not in the set and fall through to the
        // interface check.
        if (device.deviceClass in NON_BLUETOOTH_DEVICE_CLASSES) return true
        for (i in 0 until device.interfaceCount) {
            if (device.getInterface(i).interfaceClass in NON_BLUETOOTH_INTERFACE_CLASSES) return true
        }
        return false
    }

    /**
     * A single matching descriptor, device-level or any interface, is enough.
     */
    private fun hasBluetoothClassCode(device: UsbDevice): Boolean {
        if (isBluetoothClass(device.deviceClass, device.deviceSubclass, device.deviceProtocol)) return true
        for (i in 0 until device.interfaceCount) {
            val intf = device.getInterface(i)
            if (isBluetoothClass(intf.interfaceClass, intf.interfaceSubclass, intf.interfaceProtocol)) return true
        }
        return false
    }

    /**
     * If we don't have permission yet, request it. The framework will show the
     * USB-permission UI which the user must allow; the response is delivered
     * as a broadcast with the action from [permissionAction].
     *
     * @return [PermissionState.Granted] if we already have permission or a root grant succeeded,
     *         otherwise [PermissionState.RequestSent].
     */
    fun ensurePermission(usbManager: UsbManager, dongle: Dongle): PermissionState {
        if (usbManager.hasPermission(dongle.device)) return PermissionState.Granted

        // Try a root grant before falling back to the system permission dialog.
        if (UsbDefaultGrant.tryGrantWithRoot(appContext, dongle.device) &&
            usbManager.hasPermission(dongle.device)
        ) {
            // Permission is checked again, so a successful root grant counts only if the system
            // now reports access.
            return PermissionState.Granted
        }

        val action = permissionAction(appContext.packageName)
        // setPackage keeps the broadcast inside this app.
        val intent = Intent(action).setPackage(appContext.packageName)
        // With request code 0 and FLAG_UPDATE_CURRENT, every request reuses one PendingIntent
        // identity for all dongles, replacing its extras.
        var flags = PendingIntent.FLAG_UPDATE_CURRENT
        // Mutable on API 31+ so the system can add the permission result extras.
        if (realSdkInt() >= Build.VERSION_CODES.S) {
            flags = flags or PendingIntent.FLAG_MUTABLE
        }
        val pi = PendingIntent.getBroadcast(appContext, 0, intent, flags)
        // Returns at once; the user's answer arrives later as the broadcast.
        usbManager.requestPermission(dongle.device, pi)
        return PermissionState.RequestSent
    }

    /**
     * Example: class 224, subclass 1, protocol 1 matches; 224/1/2 does not.
     */
    private fun isBluetoothClass(classCode: Int, subClass: Int, protocol: Int): Boolean =
        classCode == USB_CLASS_WIRELESS_CONTROLLER &&
            subClass == HciProtocol.USB_SUBCLASS_RF && protocol == HciProtocol.USB_PROTOCOL_BLUETOOTH

    /**
     * viaClassCode is true when matched by class code and false when matched by the vendor/product
     * table.
     */
    data class Dongle(val device: UsbDevice, val vendorLabel: String, val viaClassCode: Boolean)

    /**
     * There is no denied state; a refusal reaches the app only through the broadcast.
     */
    sealed class PermissionState {
        data object Granted : PermissionState()
        data object RequestSent : PermissionState()
    }

    companion object {
        private const val TAG = "UsbBtDongleDetector"
        private const val PERMISSION_ACTION_SUFFIX = ".USB_BT_PERMISSION"

        const val APPLE_VENDOR_ID = 0x05AC

        const val USB_CLASS_PER_INTERFACE = 0
        const val USB_CLASS_AUDIO = 1
        const val USB_CLASS_COMM = 2
        const val USB_CLASS_HID = 3
        const val USB_CLASS_PHYSICAL = 5
        const val USB_CLASS_STILL_IMAGE = 6
        const val USB_CLASS_PRINTER = 7
        const val USB_CLASS_MASS_STORAGE = 8
        const val USB_CLASS_HUB = 9
        const val USB_CLASS_CDC_DATA = 10
        const val USB_CLASS_CSCID = 11
        const val USB_CLASS_CONTENT_SEC = 12
        const val USB_CLASS_VIDEO = 14
        const val USB_CLASS_WIRELESS_CONTROLLER = 224
        const val USB_CLASS_MISC = 239
        const val USB_CLASS_APP_SPEC = 254
        const val USB_CLASS_VENDOR_SPEC = 255

        /**
         * Used only for labels; a vendor missing here is still accepted by class code, labelled
         * Generic Bluetooth.
         */
        val KNOWN_BT_VENDORS: Map<Int, String> = mapOf(
            0x0A12 to "CSR / Qualcomm",
            0x0A5C to "Broadcom",
            0x0BDA to "Realtek",
            0x8087 to "Intel",
            0x0CF3 to "Qualcomm Atheros",
            0x1286 to "Marvell",
            0x2B89 to "UGREEN / Haylou",
            0x2357 to "TP-Link",
            0x0B05 to "ASUS",
            0x7392 to "Edimax",
            0x2001 to "D-Link",
            0x050D to "Belkin",
            0x13D3 to "AzureWave",
            0x17EF to "Lenovo",
            0x413C to "Dell",
            0x03F0 to "HP",
            0x10D6 to "Actions Semiconductor",
            0x10D7 to "UGREEN / Actions Semiconductor",
            0x0489 to "Foxconn",
        )

        /**
         * Applied to the device class only; it is broader than the interface set, so an interface
         * of class 3 alone does not cause rejection.
         */
        val NON_BLUETOOTH_DEVICE_CLASSES: Set<Int> = setOf(
            USB_CLASS_AUDIO,
            USB_CLASS_COMM,
            USB_CLASS_HID,
            USB_CLASS_PHYSICAL,
            USB_CLASS_STILL_IMAGE,
            USB_CLASS_PRINTER,
            USB_CLASS_MASS_STORAGE,
            USB_CLASS_HUB,
            USB_CLASS_CDC_DATA,
            USB_CLASS_VIDEO,
        )

        /**
         * A single interface of these classes rejects the whole device, unless a Bluetooth class
         * code already matched.
         */
        val NON_BLUETOOTH_INTERFACE_CLASSES: Set<Int> = setOf(
            USB_CLASS_VIDEO,
            USB_CLASS_MASS_STORAGE,
            USB_CLASS_HUB,
            USB_CLASS_PRINTER,
            USB_CLASS_STILL_IMAGE,
        )

        /** Vendor/product id pairs of dongles that don't report the Bluetooth class code. */
        val KNOWN_BT_DEVICE_PIDS: Set<Pair<Int, Int>> = setOf(
            0x2B89 to 0x8771,
            0x2B89 to 0x6275,
            0x2357 to 0x0604,
            0x0B05 to 0x190E,
            0x7392 to 0xC611,
            0x0BDA to 0x8771,
            0x0BDA to 0x8772,
            0x0BDA to 0xB761,
            0x0BDA to 0x8761,
            0x0BDA to 0xA761,
            0x0BDA to 0x8763,
            0x0BDA to 0x8821,
            0x0BDA to 0xB822,
            0x0BDA to 0xC821,
            0x0BDA to 0x8852,
            0x0BDA to 0x885B,
            0x0BDA to 0xB85B,
            0x0BDA to 0xA85B,
            0x0A12 to 0x0001,
            0x0A5C to 0x21E8,
            0x0A5C to 0x21EC,
            0x0A5C to 0x21E1,
            0x0A5C to 0x21F3,
            0x8087 to 0x0025,
            0x8087 to 0x0026,
            0x8087 to 0x0029,
            0x8087 to 0x0032,
            0x8087 to 0x0AAA,
            0x10D7 to 0xB012,
            0x10D7 to 0xB011,
            0x10D6 to 0x1101,
            0x10D6 to 0x2851,
            0x2B89 to 0x3599,
        )

        /**
         * Ids are padded to four lowercase hex digits. Examples: vendor 0x0BDA, product 0x8771,
         * via table gives "Realtek (0x0bda:0x8771)"; vendor 0x1234 via class code gives "Generic
         * Bluetooth (0x1234)". The product id is shown only when viaClassCode is false and
         * productId is non-null.
         */
        fun resolveVendorLabel(vendorId: Int, viaClassCode: Boolean, productId: Int? = null): String {
            val vid = "%04x".format(vendorId)
            val name = KNOWN_BT_VENDORS[vendorId]
            if (viaClassCode) {
                return name?.let { "$it (0x$vid)" } ?: "Generic Bluetooth (0x$vid)"
            }
            val pid = productId?.let { ":0x" + "%04x".format(it) } ?: ""
            return name?.let { "$it (0x$vid$pid)" } ?: "Unknown (0x$vid$pid)"
        }

        /**
         * Appends the fixed suffix to the package name; ensurePermission uses this as the
         * broadcast action, so the receiver's filter must use the same result.
         */
        fun permissionAction(packageName: String): String = packageName + PERMISSION_ACTION_SUFFIX
    }
}
