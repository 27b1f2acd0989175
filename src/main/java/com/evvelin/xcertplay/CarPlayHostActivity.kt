package com.evvelin.xcertplay

import android.app.Activity
import android.os.Bundle
import android.view.Gravity
import android.widget.TextView

/**
 * The CarPlay screen. The phone's projected picture is drawn by the head unit's projection, which is
 * not part of this build: the screen shows a plain view in its place.
 */
open class CarPlayHostActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Forwarded screens finish themselves and show nothing.
        if (CarPlayScreen.forwarded(this)) return
        setContentView(TextView(this).apply {
            text = "CarPlay"
            gravity = Gravity.CENTER
            textSize = 24f
        })
    }

    override fun onResume() {
        super.onResume()
        UsbBtPairingUiRouter.register(this)
    }

    override fun onPause() {
        UsbBtPairingUiRouter.unregister(this)
        super.onPause()
    }

    override fun onDestroy() {
        CarPlayScreen.destroyed(this)
        super.onDestroy()
    }
}
