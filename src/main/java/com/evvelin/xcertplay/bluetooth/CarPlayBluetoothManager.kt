/*
 * Hands out the application's one HybridBluetoothAdapter.
 */
package com.evvelin.xcertplay.bluetooth

import android.content.Context

object CarPlayBluetoothManager {
    @Volatile private var instance: HybridBluetoothAdapter? = null

    fun get(context: Context): HybridBluetoothAdapter {
        val app = context.applicationContext ?: context
        // This check runs without the lock and reads the volatile field. A held adapter made for a
        // different application context is replaced, not reused.
        instance?.takeIf { it.appContext === app }?.let { return it }
        return synchronized(this) {
            // This repeats the check under the lock, so two threads that both missed above don't
            // each create an adapter.
            instance?.takeIf { it.appContext === app } ?: HybridBluetoothAdapter(app).also { instance = it }
        }
    }
}
