/*
 * Reads the Bluetooth adapter, its state, its enabled flag and the connect permission, and folds
 * them into one classification; report prints the same snapshot as text. Each system query is
 * wrapped in runCatching, so an exception becomes a missing or false value instead of escaping.
 * The manager's adapter is preferred, and the static default adapter is the fallback.
 */
package com.evvelin.xcertplay

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Build

/**
 * Side-effect-free Bluetooth topology diagnostic.
 */
object BluetoothDiagnosticSnapshot {

    enum class Classification {
        ABSENT,
        TURNING_ON,
        TURNING_OFF,
        DISABLED,
        PERMISSION_ERROR,
        READY
    }

    /**
     * The three presence flags record which lookup path returned an adapter, separately from the
     * adapter the other fields were read from.
     */
    data class Snapshot(
        val apiLevel: Int,
        val hasBluetoothManager: Boolean,
        val hasManagerAdapter: Boolean,
        val hasDefaultAdapterFallback: Boolean,
        val adapterStateName: String,
        val adapterStateCode: Int?,
        val isEnabled: Boolean,
        val connectPermissionStatus: String,
        val classification: Classification
    )

    fun capture(context: Context): Snapshot {
        val apiLevel = Build.VERSION.SDK_INT
        val manager = runCatching {
            context.getSystemService(BluetoothManager::class.java)
        }.getOrNull()
        
        val hasBluetoothManager = manager != null
        val managerAdapter = runCatching {
            manager?.adapter
        }.getOrNull()
        
        val hasManagerAdapter = managerAdapter != null
        val defaultAdapter = runCatching {
            BluetoothAdapter.getDefaultAdapter()
        }.getOrNull()
        
        val hasDefaultAdapterFallback = defaultAdapter != null
        /**
         * The default adapter is used only when the manager, or its adapter, came back null.
         */
        val adapter = managerAdapter ?: defaultAdapter
        
        val stateCode = runCatching {
            adapter?.state
        }.getOrNull()
        
        val stateName = when (stateCode) {
            BluetoothAdapter.STATE_OFF -> "STATE_OFF"
            BluetoothAdapter.STATE_ON -> "STATE_ON"
            BluetoothAdapter.STATE_TURNING_ON -> "STATE_TURNING_ON"
            BluetoothAdapter.STATE_TURNING_OFF -> "STATE_TURNING_OFF"
            // For a non-null adapter a null state can only come from an exception, so it is shown
            // as UNAVAILABLE rather than ABSENT.
            null -> if (adapter == null) "ABSENT" else "UNAVAILABLE"
            else -> "UNKNOWN($stateCode)"
        }

        /**
         * An exception while reading the flag counts as disabled.
         */
        val isEnabled = runCatching { adapter?.isEnabled == true }.getOrDefault(false)
        
        /**
         * The runtime BLUETOOTH_CONNECT check exists only from API S; lower levels report
         * NOT_REQUIRED with their API number and can never yield PERMISSION_ERROR.
         */
        val permissionStatus = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val granted = android.content.pm.PackageManager.PERMISSION_GRANTED == context.checkSelfPermission(
                Manifest.permission.BLUETOOTH_CONNECT
            )
            if (granted) "GRANTED" else "DENIED"
        } else {
            "NOT_REQUIRED(API $apiLevel)"
        }

        /**
         * The first matching rule wins, so a denied permission hides the adapter state. For
         * example, an adapter in STATE_TURNING_ON with the permission denied classifies as
         * PERMISSION_ERROR, and TURNING_ON or TURNING_OFF are reported before the enabled check.
         */
        val classification = when {
            adapter == null -> Classification.ABSENT
            permissionStatus == "DENIED" -> Classification.PERMISSION_ERROR
            stateCode == BluetoothAdapter.STATE_TURNING_ON -> Classification.TURNING_ON
            stateCode == BluetoothAdapter.STATE_TURNING_OFF -> Classification.TURNING_OFF
            !isEnabled -> Classification.DISABLED
            else -> Classification.READY
        }

        return Snapshot(
            apiLevel = apiLevel,
            hasBluetoothManager = hasBluetoothManager,
            hasManagerAdapter = hasManagerAdapter,
            hasDefaultAdapterFallback = hasDefaultAdapterFallback,
            adapterStateName = stateName,
            adapterStateCode = stateCode,
            isEnabled = isEnabled,
            connectPermissionStatus = permissionStatus,
            classification = classification
        )
    }

    fun report(context: Context): String {
        val snapshot = capture(context)
        // Only ABSENT gets an explanation; every other classification prints PRESENT.
        val presence = if (snapshot.classification == Classification.ABSENT) {
            "ABSENT (Standard Bluetooth adapter is unavailable; separate OEM Bluetooth module is a possibility requiring device evidence)"
        } else {
            "PRESENT"
        }
        // The report is built from a single capture, so every line reflects the same moment.
        return buildString {
            append("--- Bluetooth Diagnostic Snapshot ---\n")
            append("Android API level: ${snapshot.apiLevel}\n")
            append("BluetoothManager service: ${if (snapshot.hasBluetoothManager) "exists" else "null"}\n")
            append("BluetoothManager adapter: ${if (snapshot.hasManagerAdapter) "exists" else "null"}\n")
            append("BluetoothAdapter.getDefaultAdapter(): ${if (snapshot.hasDefaultAdapterFallback) "exists" else "null"}\n")
            append("Adapter presence: $presence\n")
            append("Adapter state: ${snapshot.adapterStateName}\n")
            append("isEnabled: ${snapshot.isEnabled}\n")
            append("BLUETOOTH_CONNECT permission: ${snapshot.connectPermissionStatus}\n")
            append("Classification: ${snapshot.classification}\n")
        }
    }
}
