/*
 * Builds the launcher screen in code: a problem line, a button that opens the CarPlay screen and a
 * diagnostics text, stacked in a vertical layout inside a scroll view. onCreate only builds the
 * views. onResume fills them again each time the screen comes to the front and registers this
 * screen with UsbBtPairingUiRouter, and onPause undoes that registration.
 */
package com.evvelin.xcertplay

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.evvelin.xcertplay.host.R

/** The launcher screen: the last connection problem, the way to the CarPlay screen and diagnostics. */
class DiPlayActivity : Activity() {
    private lateinit var homeLine: TextView
    private lateinit var diagnostics: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        homeLine = TextView(this).apply { textSize = 18f }
        val open = Button(this).apply {
            setText(R.string.open_carplay)
            setOnClickListener {
                CarPlayScreen.closeIfElsewhere(this@DiPlayActivity)
                startActivity(CarPlayScreen.intent(this@DiPlayActivity))
            }
        }
        diagnostics = TextView(this).apply { textSize = 12f }
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 32, 32, 32)
            addView(homeLine)
            addView(open)
            addView(diagnostics)
        }
        setContentView(ScrollView(this).apply { addView(content) })
    }

    override fun onResume() {
        super.onResume()
        UsbBtPairingUiRouter.register(this)
        val line = LastConnectionProblem.homeLine(this)
        homeLine.text = line
        // A null problem line uses GONE, so the view takes no space, rather than showing an empty
        // line.
        homeLine.visibility = if (line == null) TextView.GONE else TextView.VISIBLE
        // Each report is built anew on every resume and joined in this fixed order, with a blank
        // line between reports.
        diagnostics.text = listOf(
            BluetoothDiagnosticSnapshot.report(this),
            CrashRecord.report(this),
            LastConnectionProblem.report(this),
            "CarPlay screen: " + CarPlayScreen.report(this),
            LegacyConnectionProbe.report(this),
        ).joinToString("\n\n")
    }

    override fun onPause() {
        UsbBtPairingUiRouter.unregister(this)
        super.onPause()
    }
}
