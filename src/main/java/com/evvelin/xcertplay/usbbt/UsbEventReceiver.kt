/*
 * Turns USB broadcasts into lifecycle calls on the owning adapter. A granted permission result or
 * an attach of a device the adapter's detector recognises starts enable() on a new daemon thread.
 * A detach that matches the active device calls shutdown(false). Each branch extracts the
 * UsbDevice with the typed getParcelableExtra on Android 13 and later, and with the deprecated
 * untyped form before that. The receiver holds no state of its own: it reads the adapter's
 * activeDevice under the adapter's lock and clears the adapter's awaitingPermission flag when
 * permission cannot be used.
 */
package com.evvelin.xcertplay.usbbt

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Parcelable
import android.util.Log
import com.evvelin.xcertplay.compat.realSdkInt

/**
 * Reacts to USB attach/detach and to the result of the USB-permission prompt, so USB Bluetooth
 * comes up and goes down on its own when a dongle is plugged in or removed.
 *
 * - ACTION_USB_DEVICE_ATTACHED: if the device is a recognised dongle, enable() is run off the
 *   broadcast thread.
 * - The permission-result action: if granted for a recognised dongle, enable() is retried off the
 *   broadcast thread; otherwise the awaiting-permission flag is cleared.
 * - ACTION_USB_DEVICE_DETACHED: if the detached device is the active dongle (or, with no active
 *   device recorded, any recognised dongle) the session is shut down; a detach of some other USB
 *   peripheral is ignored.
 */
internal class UsbEventReceiver(
    private val permissionAction: String,
    private val owner: UsbBtBluetoothAdapter,
) : BroadcastReceiver() {
    /**
     * This runs on the broadcast delivery thread, and enable() is always handed to a separate
     * thread rather than run here; actions other than the three matched are ignored.
     */
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            permissionAction -> {
                // The typed overload exists only from TIRAMISU on; older releases use the untyped
                // call with a safe cast, so an extra of another type yields null.
                val device =
                    if (realSdkInt() >= Build.VERSION_CODES.TIRAMISU) {
                        intent.getParcelableExtra(
                            UsbManager.EXTRA_DEVICE,
                            UsbDevice::class.java,
                        )
                    } else {
                        @Suppress("DEPRECATION")
                        (intent.getParcelableExtra<Parcelable>(UsbManager.EXTRA_DEVICE) as? UsbDevice)
                    }
                // A missing extra counts as denied.
                val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                Log.i(TAG, "USB permission result: granted=$granted device=$device")
                // A retry needs all three conditions: permission granted, a device present, and
                // the detector recognising it.
                if (granted && device != null && owner.detector.identify(device) != null) {
                    // Retry enable() now that permission is granted, off the broadcast thread.
                    val worker = Thread({
                        // runCatching stops an exception from escaping the worker thread, so a
                        // failure is only logged.
                        runCatching { owner.enable() }.onFailure { Log.w(TAG, "permission retry enable failed", it) }
                    }, "UsbBtPermissionRetry").apply { isDaemon = true }
                    worker.start()
                } else {
                    // The flag is cleared on denial, on a missing device or on an unrecognised
                    // one; the grant path leaves it alone here.
                    owner.awaitingPermission.set(false)
                }
            }
            UsbManager.ACTION_USB_DEVICE_ATTACHED -> {
                val device =
                    if (realSdkInt() >= Build.VERSION_CODES.TIRAMISU) {
                        intent.getParcelableExtra(
                            UsbManager.EXTRA_DEVICE,
                            UsbDevice::class.java,
                        )
                    } else {
                        @Suppress("DEPRECATION")
                        (intent.getParcelableExtra<Parcelable>(UsbManager.EXTRA_DEVICE) as? UsbDevice)
                    }
                // Attach of an absent or unrecognised device does nothing, and no check against a
                // running session is made here.
                if (device != null && owner.detector.identify(device) != null) {
                    Log.i(TAG, "dongle attached (device=${device.deviceName}); bringing up USB Bluetooth")
                    // Off the broadcast thread.
                    val worker = Thread({
                        runCatching { owner.enable() }.onFailure { Log.w(TAG, "attach enable failed", it) }
                    }, "UsbBtAttachEnable").apply { isDaemon = true }
                    worker.start()
                }
            }
            UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                val device =
                    if (realSdkInt() >= Build.VERSION_CODES.TIRAMISU) {
                        intent.getParcelableExtra(
                            UsbManager.EXTRA_DEVICE,
                            UsbDevice::class.java,
                        )
                    } else {
                        @Suppress("DEPRECATION")
                        (intent.getParcelableExtra<Parcelable>(UsbManager.EXTRA_DEVICE) as? UsbDevice)
                    }
                if (device != null) {
                    // Only the read of activeDevice is locked; the comparison below works on this
                    // snapshot.
                    val active = synchronized(owner.lock) { owner.activeDevice }
                    // Example: with the active device at vid 0x1234, pid 0x0001, deviceId 1002, a
                    // detached device with the same vid and pid but deviceId 1005 still matches if
                    // its deviceName is the same.
                    val isActive =
                        if (active != null) {
                            // Identity match on vid/pid plus deviceId or deviceName.
                            device.vendorId == active.vendorId &&
                                device.productId == active.productId &&
                                (device.deviceId == active.deviceId || device.deviceName == active.deviceName)
                        } else {
                            // No active device recorded: only shut down if this is a recognised dongle.
                            owner.detector.identify(device) != null
                        }
                    if (isActive) {
                        Log.i(TAG, "dongle detached (device=${device.deviceName}); shutting down USB Bluetooth")
                        // Unlike enable(), shutdown runs directly on the broadcast thread.
                        owner.shutdown(false)
                    } else {
                        Log.i(TAG, "non-active USB peripheral detached (device=${device.deviceName}); ignoring")
                    }
                }
            }
        }
    }

    companion object {
        /**
         * The tag names the adapter class, so this receiver's log lines are filed under that tag.
         */
        private const val TAG = "UsbBtBluetoothAdapter"
    }
}
