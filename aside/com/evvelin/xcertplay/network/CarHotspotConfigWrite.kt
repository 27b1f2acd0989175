package com.evvelin.xcertplay.network

import android.content.Context
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.Build
import com.evvelin.xcertplay.adb.AdbKeys
import com.evvelin.xcertplay.adb.LocalAdb
import com.evvelin.xcertplay.orchestration.ManualHotspotBand
import com.evvelin.xcertplay.orchestration.ManualHotspotSecurity
import java.util.concurrent.atomic.AtomicReference

/**
 * Writes the car's hotspot configuration.
 *
 * Two mechanisms, selected by SDK:
 *
 * - SDK 25 (Android 7.1): the hidden `setWifiApConfiguration` / `getWifiApConfiguration` methods
 *   of the app's own `WifiManager`, called through reflection.
 * - SDK 30 and newer: a hotspot configuration shell command over local ADB.
 *
 * On any other SDK nothing is written.
 *
 * Only open and WPA2 hotspots are rewritten, and a secured hotspot is never turned into an open
 * one. In the ADB form the passphrase is passed on stdin, not on the command line.
 */
object CarHotspotConfigWrite {

    /**
     * @param credentials what the car must end up serving.
     * @param deadline the deadline as a [System.nanoTime] instant, so the ADB work cannot run
     *   past it.
     * @param isCancelled whether the caller has cancelled the write.
     * @param sdk the SDK level that selects the mechanism.
     * @param log diagnostics for the session status stream.
     */
    fun write(
        context: Context,
        credentials: HotspotCredentials,
        deadline: Long = Long.MAX_VALUE,
        isCancelled: () -> Boolean = { false },
        sdk: Int = Build.VERSION.SDK_INT,
        log: (String) -> Unit,
    ): WriteOutcome {
        if (!supported(sdk)) {
            log("car hotspot config: unsupported Android $sdk")
            return WriteOutcome(Result.UNSUPPORTED_SDK)
        }
        if (credentials.security != ManualHotspotSecurity.OPEN &&
            credentials.security != ManualHotspotSecurity.WPA2
        ) {
            // Other security modes keep the configuration the car already has.
            log("car hotspot config: a ${credentials.security} hotspot is not rewritten")
            return WriteOutcome(Result.SKIPPED)
        }
        // This check runs before either mechanism is chosen, so both reject the same input. A line
        // break in the passphrase would otherwise sit inside the stdin payload, and one in the
        // SSID inside the command.
        if (credentials.ssid.any { it == '\n' || it == '\r' } ||
            credentials.passphrase.any { it == '\n' || it == '\r' }
        ) {
            log("car hotspot config: credentials contain a line break")
            return WriteOutcome(Result.SKIPPED)
        }
        // Because of the supported() check above, this branch is taken only for SDK 25. Everything
        // else reaching here is SDK 30 or newer.
        return if (sdk <= Build.VERSION_CODES.N_MR1) {
            writeWithApp(context, credentials, log)
        } else {
            writeWithAdb(context, credentials, deadline, isCancelled, log)
        }
    }

    /**
     * The Android 7.1 write, with the framework calls passed in.
     *
     * @param readBack returns the configuration currently saved, or null when there is none. It
     *   is read before and after the write: the first read guards against opening a secured
     *   hotspot and supplies the SSID to keep.
     * @param write the framework call, returning its reply or null when it gave none.
     */
    internal fun writeApp(
        credentials: HotspotCredentials,
        newConfig: () -> WifiConfiguration,
        write: (WifiConfiguration) -> Boolean?,
        readBack: () -> WifiConfiguration?,
        log: (String) -> Unit,
    ): WriteOutcome {
        try {
            val saved = readBack()
            // When no configuration is saved, isSecured is false, so an open write goes ahead.
            if (credentials.security == ManualHotspotSecurity.OPEN && isSecured(saved)) {
                // A secured hotspot is never turned open.
                log("car hotspot config: an open hotspot does not overwrite the car's password")
                return WriteOutcome(Result.OPEN_REJECTED)
            }
            // Keep the SSID the car already broadcasts.
            val wanted = saved?.SSID?.takeIf { it.isNotBlank() }
                ?.let { credentials.copy(ssid = it) } ?: credentials
            val config = newConfig()
            applyTo(config, wanted)
            saved?.let {
                config.hiddenSSID = it.hiddenSSID
                // apBand and apChannel are hidden fields, reached through reflection. The saved
                // band and channel are kept unless 5 GHz is requested and the saved band differs.
                val savedBand = it.javaClass.getField("apBand").getInt(it)
                val wanted5ghz = credentials.band == ManualHotspotBand.GHZ_5
                val saved5ghz = savedBand == WifiConfiguration::class.java
                    .getField("AP_BAND_5GHZ").getInt(null)
                // The saved band and channel override what applyTo set, unless 5 GHz is wanted and
                // the saved band is not 5 GHz. In that case the 5 GHz band from applyTo stays, and
                // the channel is left at its default.
                if (!wanted5ghz || saved5ghz) {
                    config.javaClass.getField("apBand").setInt(config, savedBand)
                    config.javaClass.getField("apChannel").setInt(
                        config,
                        it.javaClass.getField("apChannel").getInt(it),
                    )
                }
            }
            // Only an explicit false counts as a rejection. A null reply goes on to the readback,
            // which then decides the outcome.
            if (write(config) == false) {
                log("car hotspot config: the framework rejected the configuration")
                return WriteOutcome(Result.FAILED)
            }
            val back = readBack()
                ?: return WriteOutcome(Result.FAILED).also {
                    log("car hotspot config: no configuration to read back")
                }
            return if (matches(back, wanted)) {
                WriteOutcome(Result.WRITTEN, wanted.ssid)
            } else {
                log("car hotspot config: readback does not match the written credentials")
                WriteOutcome(Result.FAILED)
            }
        } catch (e: Exception) {
            // A missing hidden method or field, or an exception thrown by the framework call, ends
            // up here as FAILED. No partial outcome is returned.
            log(
                "car hotspot config: app write failed " +
                    CarHotspotTethering.describe(e),
            )
            return WriteOutcome(Result.FAILED)
        }
    }

    private fun writeWithApp(
        context: Context,
        credentials: HotspotCredentials,
        log: (String) -> Unit,
    ): WriteOutcome {
        // Without a Wi-Fi manager, neither hidden method can be called.
        val manager = context.applicationContext.getSystemService(WifiManager::class.java)
            ?: return WriteOutcome(Result.FAILED).also { log("car hotspot config: no Wi-Fi manager") }
        // Both methods are hidden from the SDK, so they are called through reflection.
        val wifiManagerClass = WifiManager::class.java
        return writeApp(
            credentials = credentials,
            newConfig = { WifiConfiguration() },
            write = { config ->
                wifiManagerClass.getMethod(
                    "setWifiApConfiguration",
                    WifiConfiguration::class.java,
                ).invoke(manager, config) as? Boolean
            },
            readBack = {
                wifiManagerClass.getMethod("getWifiApConfiguration")
                    .invoke(manager) as? WifiConfiguration
            },
            log = log,
        )
    }

    /**
     * A configuration is secured unless it sets `KeyMgmt.NONE` or has neither a passphrase nor
     * any key management bit set.
     */
    internal fun isSecured(config: WifiConfiguration?): Boolean {
        if (config == null) return false
        // KeyMgmt.NONE wins even when a passphrase is also stored.
        if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE)) return false
        return !config.preSharedKey.isNullOrEmpty() ||
            config.allowedKeyManagement.cardinality() != 0
    }

    internal fun applyTo(config: WifiConfiguration, credentials: HotspotCredentials) {
        config.SSID = credentials.ssid
        if (credentials.security == ManualHotspotSecurity.WPA2) {
            // 4 is KeyMgmt.WPA2_PSK, which the public SDK hides.
            config.allowedKeyManagement.set(4)
            config.preSharedKey = credentials.passphrase
        }
        if (credentials.band == ManualHotspotBand.GHZ_5) {
            config.javaClass.getField("apBand").set(
                config,
                WifiConfiguration::class.java.getField("AP_BAND_5GHZ").getInt(null),
            )
        }
    }

    /**
     * Compares a read-back configuration's key management, passphrase and SSID with the
     * credentials. The band is not compared.
     */
    internal fun matches(saved: WifiConfiguration?, credentials: HotspotCredentials): Boolean {
        if (saved == null) return false
        val keyManagementMatches = when (credentials.security) {
            ManualHotspotSecurity.WPA2 ->
                saved.allowedKeyManagement.get(4) &&
                    saved.preSharedKey == credentials.passphrase
            ManualHotspotSecurity.OPEN ->
                saved.allowedKeyManagement.cardinality() == 0 ||
                    saved.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE)
            else -> return false
        }
        return keyManagementMatches && saved.SSID == credentials.ssid
    }

    private fun writeWithAdb(
        context: Context,
        credentials: HotspotCredentials,
        deadline: Long,
        isCancelled: () -> Boolean,
        log: (String) -> Unit,
    ): WriteOutcome {
        // Published so that a cancellation can reach a connection in progress.
        val adbRef = AtomicReference<LocalAdb?>()
        // The outcome is passed out through a reference because bounded only reports a Boolean.
        val outcomeRef = AtomicReference<WriteOutcome?>()
        CarHotspotAdbFallback.bounded(
            deadline,
            isCancelled,
            { adbRef.get()?.cancelPendingOperations() },
        ) {
            LocalAdb(AdbKeys.load(context)).use { adb ->
                adbRef.set(adb)
                // These checks come before connecting, so a cancelled or expired write never opens
                // a connection. A null access leads to ADB_UNAVAILABLE without the access being
                // logged.
                val access = if (isCancelled() || Thread.currentThread().isInterrupted ||
                    System.nanoTime() >= deadline
                ) {
                    null
                } else {
                    adb.connect(false)
                }
                if (access != null && access != LocalAdb.Access.READY) {
                    log("car hotspot config: ADB access=$access")
                }
                if (access != LocalAdb.Access.READY) {
                    outcomeRef.set(WriteOutcome(Result.ADB_UNAVAILABLE))
                    return@bounded false
                }
                // This is the time left before the deadline, clamped to 1 to 30 seconds. 500 ms
                // left or an already passed deadline gives 1000. Two minutes left gives 30000. The
                // shell call can therefore run slightly past the deadline.
                val remainingMillis =
                    ((deadline - System.nanoTime()) / 1_000_000).coerceIn(1_000L, 30_000L).toInt()
                outcomeRef.set(
                    writeAdb(
                        shell = { command, timeout, stdin -> adb.shell(command, timeout, stdin) },
                        apk = context.applicationInfo.sourceDir,
                        credentials = credentials,
                        timeoutMillis = remainingMillis,
                        log = log,
                    ),
                )
                // This is true only when the shell write was accepted. Every other outcome,
                // including OPEN_REJECTED, returns false.
                return@bounded outcomeRef.get()?.result == Result.WRITTEN
            }
        }
        // outcomeRef is still null only when the block never reached a point that sets it.
        return outcomeRef.get() ?: WriteOutcome(Result.FAILED).also {
            log("car hotspot config: ADB write did not finish")
        }
    }

    /**
     * Runs the hotspot configuration command over the shell, passing the passphrase on stdin as
     * its UTF-8 byte length, a newline and the bytes, and maps the reply.
     */
    internal fun writeAdb(
        shell: (command: String, timeoutMillis: Int, stdin: ByteArray) -> String,
        apk: String,
        credentials: HotspotCredentials,
        timeoutMillis: Int,
        log: (String) -> Unit,
    ): WriteOutcome {
        val payload = credentials.passphrase.toByteArray(Charsets.UTF_8)
        // The passphrase is framed by its UTF-8 byte count, not its character count. For example,
        // "abc" becomes "3\nabc" and "é" becomes "2\n" followed by its two bytes. The reader can
        // then take exactly that many bytes, even when the passphrase itself is empty ("0\n").
        val stdin = "${payload.size}\n".toByteArray(Charsets.UTF_8) + payload
        val reply = CarHotspotStartMain.parseApConfig(
            shell(CarHotspotStartMain.apConfigCommand(apk, credentials), timeoutMillis, stdin),
        )
        return when {
            // A reply that is present and accepted gives the SSID the shell reports, which may
            // differ from the requested one.
            reply != null && CarHotspotStartMain.apConfigAccepted(reply) ->
                WriteOutcome(Result.WRITTEN, CarHotspotStartMain.apConfigSsid(reply))
            // This is the shell side's refusal to turn a secured hotspot open, mirroring the check
            // in writeApp.
            reply == "error open" -> WriteOutcome(Result.OPEN_REJECTED)
            else -> WriteOutcome(Result.FAILED)
                .also { log("car hotspot config: shell write failed: ${reply ?: "no reply"}") }
        }
    }

    /**
     * SDK 26 through 29 are not supported.
     */
    fun supported(sdk: Int = Build.VERSION.SDK_INT): Boolean =
        sdk == Build.VERSION_CODES.N_MR1 || sdk >= Build.VERSION_CODES.R

    enum class Result(val diagnostic: String) {
        WRITTEN("car hotspot configuration written"),
        SKIPPED("car hotspot configuration write skipped"),
        UNSUPPORTED_SDK("this Android version does not allow writing the car hotspot configuration"),
        ADB_UNAVAILABLE("ADB access is missing for the car hotspot configuration write"),
        FAILED("the car hotspot configuration write failed"),
        OPEN_REJECTED("an open hotspot does not overwrite the car's password"),
    }

    /**
     * [ssid] is set only for [Result.WRITTEN]: the SSID the car now serves.
     */
    data class WriteOutcome(val result: Result, val ssid: String? = null)
}
