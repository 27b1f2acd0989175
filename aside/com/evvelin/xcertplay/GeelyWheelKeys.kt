package com.evvelin.xcertplay

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import com.geely.lib.oneosapi.input.IInputListener
import com.geely.lib.oneosapi.input.IInputManager
import com.evvelin.xcertplay.network.GeelyHeadUnit

/**
 * Listens for steering-wheel keys through the Geely input service and forwards them to CarPlay.
 *
 * Short presses of the media keys become CarPlay media keys; a long press of the Siri key requests Siri.
 * Armed only on a detected Geely head unit.
 */
object GeelyWheelKeys {
    private const val TAG = "DiPlay-GeelyWheel"
    private const val INPUT_PACKAGE = "com.geely.inputservice"
    private const val INPUT_CLASS = "com.geely.inputservice.InputService"

    /** Backoff before rebinding after the input service disconnects. */
    private const val RETRY_MILLIS = 3_000L

    private val handler = Handler(Looper.getMainLooper())

    private var appContext: Context? = null
    private var manager: IInputManager? = null
    private var listener: IInputListener? = null
    private var bound = false

    @Synchronized
    fun start(context: Context) {
        // Does nothing on other head units, so no bind is attempted there.
        if (!GeelyHeadUnit.detected) return
        // The context is stored even when already bound, and stop() keeps it.
        appContext = context.applicationContext
        // Prevents a second bind while a bind is in place.
        if (bound) return
        bindLocked()
    }

    @Synchronized
    fun stop() {
        // Unregistering needs both the listener and the package name; a failure here is ignored so
        // the rest of stop() still runs.
        listener?.let { l -> appContext?.packageName?.let { pkg -> runCatching { manager?.unregisterListener(l, pkg) } } }
        listener = null
        manager = null
        // Cancel a pending rebind so a stopped client is not bound again.
        handler.removeCallbacksAndMessages(null)
        // Unbinding is skipped unless a bind succeeded, since unbinding an unknown connection
        // throws.
        appContext?.let { ctx -> if (bound) runCatching { ctx.unbindService(connection) } }
        bound = false
    }

    private fun bindLocked() {
        val ctx = appContext ?: return
        val intent = Intent().setComponent(ComponentName(INPUT_PACKAGE, INPUT_CLASS))
        // A missing service makes bindService return false or throw; either way bound stays false,
        // so a later start() binds again.
        bound = runCatching {
            ctx.bindService(intent, connection, Context.BIND_AUTO_CREATE)
        }.getOrDefault(false)
        Log.i(TAG, "bind geely input service requested=$bound")
    }

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // Without a stored context no listener is registered.
            val ctx = appContext ?: return
            val inputManager = IInputManager.Stub.asInterface(service)
            val l = object : IInputListener.Stub() {
                // Only short clicks are forwarded; the other key events are ignored.
                override fun onShortClick(keyCode: Int, softKeyFunction: Int) = forward(keyCode)
                override fun onDoubleClick(keyCode: Int, softKeyFunction: Int) = Unit
                override fun onLongPressTriggered(keyCode: Int, softKeyFunction: Int) {
                    Log.i(TAG, "long press key=$keyCode func=$softKeyFunction")
                    // Wheel Siri key.
                    if (keyCode == 200231) {
                        val result = CarPlayMediaKeys.onExternalSiriKey()
                        Log.i(TAG, "Siri requested=$result")
                    }
                }
                override fun onKeyCodeEvent(keyCode: Int, event: Int, softKeyFunction: Int) = Unit
                override fun onHoldingPressStarted(keyCode: Int, softKeyFunction: Int) = Unit
                override fun onHoldingPressStopped(keyCode: Int, softKeyFunction: Int) = Unit
            }
            // Written under the object lock because start() and stop() read these fields under it.
            synchronized(this@GeelyWheelKeys) {
                manager = inputManager
                listener = l
            }
            // A failed registration is only logged; no retry happens until the service
            // disconnects.
            runCatching {
                // With car Bluetooth audio on, only the Siri key is registered; media keys stay with the head unit.
                val carBluetooth = AirPlayPersistence.loadCarBluetoothAudio(ctx)
                val codes = GeelyWheelKeyCodes.registeredCodes(carBluetooth)
                if (carBluetooth) {
                    Log.i(TAG, "car Bluetooth audio on: media keys pass to the head unit, only the Siri key is wired")
                }
                inputManager.registerListener(l, ctx.packageName, codes)
                codes
            }
                .onSuccess { codes -> Log.i(TAG, "registered for wheel key codes=${codes.joinToString()}") }
                .onFailure { Log.w(TAG, "registerListener failed", it) }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            val ctx = synchronized(this@GeelyWheelKeys) {
                manager = null
                listener = null
                appContext
            } ?: return
            // stop() cancels the delayed rebind; the state is checked again before binding.
            handler.postDelayed({
                synchronized(this@GeelyWheelKeys) {
                    // Skips the rebind when a reconnect already delivered a new manager.
                    if (appContext != null && manager == null) {
                        bound = false
                        bindLocked()
                    }
                }
            }, RETRY_MILLIS)
        }
    }

    /**
     * Key codes outside the table are dropped without sending anything.
     */
    private fun forward(keyCode: Int) {
        // Wheel media key codes mapped to CarPlay media keys.
        val key = when (keyCode) {
            200085 -> 3
            200087 -> 4
            200088 -> 5
            else -> return
        }
        CarPlayMediaKeys.onExternalMediaKey(key)
    }
}
