package com.evvelin.xcertplay

import android.app.Activity
import android.app.AlertDialog
import android.os.CountDownTimer
import android.util.Log
import android.widget.LinearLayout
import android.widget.TextView
import com.evvelin.xcertplay.host.R
import java.util.Locale

/**
 * Numeric-comparison confirmation dialog for USB-BT pairing, shown on the host.
 *
 * Blocks nothing: the caller hands us a [confirm] callback which fires exactly once —
 * with OK, Cancel, dismiss-by-backnavigation, or auto-confirm when the 30 s countdown
 * runs out.
 */
object UsbBtPairingDialog {

    private const val TAG = "UsbBtPairingDialog"

    // How long the dialog waits for a choice before confirming on its own.
    const val COUNTDOWN_MS = 30_000L

    /**
     * Must be called on the UI thread with an activity that is still alive.
     */
    fun show(
        activity: Activity,
        bdAddr: String,
        sixDigitNumber: Int,
        confirm: (Boolean) -> Unit,
    ) {
        val number = String.format(Locale.US, "%06d", sixDigitNumber)
        var decided = false
        // Fires `confirm` exactly once no matter which path decides the outcome
        // (OK / Cancel / dismiss-by-backnavigation / 30 s timeout auto-confirm).
        fun decide(value: Boolean) {
            if (decided) return
            decided = true
            runCatching { confirm(value) }
                .onFailure { Log.w(TAG, "pairing confirm callback failed", it) }
        }

        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 32, 48, 16)
        }
        val label = TextView(activity).apply {
            text = activity.getString(R.string.settings_usb_pairing_message, bdAddr)
            textSize = 15f
        }
        val numberView = TextView(activity).apply {
            text = number
            textSize = 40f
            setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER)
            setPadding(0, 24, 0, 8)
        }
        val countdown = TextView(activity).apply {
            textSize = 13f
            setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER)
        }
        content.addView(label)
        content.addView(numberView)
        content.addView(countdown)

        var dialog: AlertDialog? = null  // forward-declared so the timer can dismiss it
        val countdownTimer = object : CountDownTimer(COUNTDOWN_MS, 1_000) {
            override fun onTick(millisUntilFinished: Long) {
                countdown.text = activity.getString(
                    R.string.settings_usb_pairing_countdown,
                    millisUntilFinished / 1_000,
                )
            }

            override fun onFinish() {
                decide(true)  // timeout confirms the pairing
                runCatching { dialog?.dismiss() }
            }
        }

        dialog = AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.settings_usb_pairing_title))
            .setView(content)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                countdownTimer.cancel()
                decide(true)
            }
            .setNegativeButton(android.R.string.cancel) { _, _ ->
                countdownTimer.cancel()
                decide(false)
            }
            // Back-navigation / any other non-button dismiss counts as Cancel.
            .setOnCancelListener {
                countdownTimer.cancel()
                decide(false)
            }
            .create()
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
        countdownTimer.start()
        Log.i(TAG, "pairing dialog shown for $bdAddr number=$number")
    }
}
