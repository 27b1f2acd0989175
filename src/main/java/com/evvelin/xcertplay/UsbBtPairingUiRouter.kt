package com.evvelin.xcertplay

import android.app.Activity
import android.util.Log
import com.evvelin.xcertplay.bluetooth.HybridBluetoothAdapter
import com.evvelin.xcertplay.usbbt.UsbBtPairingAgent
import java.lang.ref.WeakReference

/**
 * Routes [UsbBtPairingAgent] numeric-comparison callbacks to the registered foreground
 * activity. No activity registered, or the activity is finishing → auto-confirm
 * (Just Works fallback). Holds a WEAK reference so the activity isn't pinned.
 */
object UsbBtPairingUiRouter {

    private const val TAG = "UsbBtPairingUi"

    // Weak ref so the registered activity can be collected without leaking.
    @Volatile private var activityRef: WeakReference<Activity>? = null

    fun register(activity: Activity) {
        activityRef = WeakReference(activity)
    }

    fun unregister(activity: Activity) {
        if (activityRef?.get() === activity) activityRef = null
    }

    /** Dispatches one numeric-comparison request. */
    fun route(bdAddr: String, sixDigitNumber: Int, confirm: (Boolean) -> Unit) {
        val activity = activityRef?.get()
        if (activity == null || activity.isFinishing) {
            Log.w(TAG, "no foreground activity; auto-confirming pairing for $bdAddr " +
                "(Just Works fallback)")
            confirm(true)
            return
        }
        activity.runOnUiThread {
            if (activity.isFinishing) {
                Log.w(TAG, "activity finishing; auto-confirming pairing for $bdAddr")
                confirm(true)
                return@runOnUiThread
            }
            UsbBtPairingDialog.show(activity, bdAddr, sixDigitNumber, confirm)
        }
    }

    /** Installs the pairing UI callback on the hybrid adapter's USB dongle. A no-op
     *  when there is no dongle or it already has a pairing UI callback. */
    fun installOn(hybrid: HybridBluetoothAdapter) {
        val dongle = hybrid.usbDongle ?: return
        if (dongle.pairingUiCallback != null) return
        dongle.pairingUiCallback = object : UsbBtPairingAgent.PairingUiCallback {
            override fun onNumericComparison(
                bdAddr: String,
                sixDigitNumber: Int,
                confirm: (Boolean) -> Unit,
            ) {
                route(bdAddr, sixDigitNumber, confirm)
            }
        }
        Log.i(TAG, "USB-BT pairing UI installed")
    }
}
