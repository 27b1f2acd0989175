/*
 * Builds a multi-line text report of what the device offers for connections: the OS level, TLS
 * support from the bundled Conscrypt provider and from the platform, USB host devices, Wi-Fi,
 * Bluetooth and USB Bluetooth dongles. Each probe runs inside its own runCatching, so a throwing
 * probe becomes a one-line failure note and the probes after it still run. The log function splits
 * the report into lines and writes each non-blank line at info level.
 */
package com.evvelin.xcertplay

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.hardware.usb.UsbManager
import android.net.wifi.WifiManager
import android.os.Build
import android.util.Log

import com.evvelin.xcertplay.bluetooth.CarPlayBluetoothManager
import com.evvelin.xcertplay.usbbt.UsbBtDongleDetector

import javax.net.ssl.SSLContext

import org.conscrypt.Conscrypt

internal object LegacyConnectionProbe {
    fun report(context: Context): String = buildString {
        appendLine("Android API=${Build.VERSION.SDK_INT} release=${Build.VERSION.RELEASE}")
        appendLine(
            runCatching {
                val provider = Conscrypt.newProvider()
                val sslContext = SSLContext.getInstance("TLS", provider)
                // Passing null for key managers, trust managers and randomness selects the
                // defaults, and the context must be initialised before it can create an engine.
                sslContext.init(null, null, null)
                val engine = sslContext.createSSLEngine()
                "Bundled Conscrypt provider=${provider.name} supported=${engine.supportedProtocols.joinToString()} enabled=${engine.enabledProtocols.joinToString()}"
            }.getOrElse { error ->
                "Bundled Conscrypt unavailable=${error.javaClass.simpleName}: ${error.message?.take(80)}"
            }
        )
        // No provider is given here, so both algorithm names resolve through the platform's
        // default provider, and the report can set these lines against the bundled Conscrypt line
        // above.
        for (algorithm in listOf("TLSv1.2", "TLS")) {
            appendLine(
                runCatching {
                    val sslContext = SSLContext.getInstance(algorithm)
                    sslContext.init(null, null, null)
                    val engine = sslContext.createSSLEngine()
                    "TLS context=$algorithm provider=${sslContext.provider.name} supported=${engine.supportedProtocols.joinToString()} enabled=${engine.enabledProtocols.joinToString()}"
                }.getOrElse { error ->
                    "TLS context=$algorithm unavailable=${error.javaClass.simpleName}"
                }
            )
        }
        appendLine(
            runCatching {
                val manager = context.getSystemService(Context.USB_SERVICE) as? UsbManager
                // Yields an empty list when the service or its device list is null, so the line
                // then reads devices=0 with no bracketed detail.
                val devices = manager?.let { usb ->
                    usb.deviceList?.values?.map { device ->
                        "vid=${device.vendorId} pid=${device.productId} class=${device.deviceClass} interfaces=${device.interfaceCount} permission=${usb.hasPermission(device)}"
                    }
                }.orEmpty()
                "USB Host feature=${context.packageManager.hasSystemFeature(android.content.pm.PackageManager.FEATURE_USB_HOST)} service=${manager != null} devices=${devices.size}" +
                    if (devices.isEmpty()) "" else " [${devices.joinToString(" | ")}]"
            }.getOrElse { error ->
                "USB Host probe failed=${error.javaClass.simpleName}"
            }
        )
        appendLine(
            runCatching {
                val manager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
                "WiFi service=${manager != null} enabled=${manager?.isWifiEnabled} p2pFeature=${context.packageManager.hasSystemFeature(android.content.pm.PackageManager.FEATURE_WIFI_DIRECT)}"
            }.getOrElse { error ->
                "WiFi probe failed=${error.javaClass.simpleName}"
            }
        )
        appendLine(
            runCatching {
                val adapter = BluetoothAdapter.getDefaultAdapter()
                val hybrid = CarPlayBluetoothManager.get(context)
                "Bluetooth adapter=${adapter != null} enabled=${adapter?.isEnabled} hybridSupported=${hybrid.isSupported} hybridEnabled=${hybrid.isEnabled} hybridAdapter=${hybrid.adapterName}"
            }.getOrElse { error ->
                "Bluetooth probe failed=${error.javaClass.simpleName}"
            }
        )
        // The dongle line uses append rather than appendLine, and the appendLine() at the end
        // supplies its newline.
        append(
            runCatching {
                val usbManager = context.applicationContext.getSystemService(Context.USB_SERVICE) as? UsbManager
                val dongleDetector = UsbBtDongleDetector(context.applicationContext)
                // Dongle lookup runs only when a USB manager exists; otherwise the count is zero.
                val dongles = usbManager?.let(dongleDetector::findDongles).orEmpty()
                val detail = dongles.joinToString(" | ") { dongle ->
                    "vid=0x${dongle.device.vendorId.toString(16)} pid=0x${dongle.device.productId.toString(16)} ${dongle.vendorLabel} permission=${usbManager?.hasPermission(dongle.device)}"
                }
                // A separate runCatching means a failure reading the adapter state only turns that
                // part into adapter=inactive, as a null dongle does, instead of replacing the
                // whole dongle line with a failure note.
                val adapterState = runCatching {
                    CarPlayBluetoothManager.get(context.applicationContext).usbDongle?.diagnosticState()
                }.getOrNull()
                "USB-BT dongles=${dongles.size}${if (detail.isEmpty()) "" else " [$detail]"}${if (adapterState != null) " adapter=[$adapterState]" else " adapter=inactive"}"
            }.getOrElse { error ->
                "USB-BT dongle probe failed=${error.javaClass.simpleName}"
            }
        )
        appendLine()
    }

    fun log(context: Context) {
        // Because the report ends with a newline, lineSequence yields a trailing empty string,
        // which the blank filter drops before logging.
        report(context).lineSequence()
            .filter(String::isNotBlank)
            .forEach { line -> Log.i("DiPlayLegacyProbe", line) }
    }
}
