package com.evvelin.xcertplay

import android.app.Activity
import android.os.Bundle
import android.view.Gravity
import android.widget.TextView
import com.evvelin.xcertplay.bluetooth.CarPlayBluetoothManager

/**
 * The CarPlay screen. The phone's projected picture is drawn by the head unit's projection, which is
 * not part of this build: the screen shows a plain view in its place.
 */
open class CarPlayHostActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Forwarded screens finish themselves and show nothing.
        if (CarPlayScreen.forwarded(this)) return
        // The phone's Bluetooth side comes up with the screen: pairing questions go to the
        // foreground screen, and enable() blocks, so it runs off the main thread.
        val bluetooth = CarPlayBluetoothManager.get(this)
        UsbBtPairingUiRouter.installOn(bluetooth)
        Thread({ runCatching { bluetooth.enable() } }, "CarPlayBluetoothEnable").start()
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
