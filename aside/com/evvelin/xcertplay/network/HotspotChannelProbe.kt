/*
 * Picks the hotspot channel to report from inputs the caller gathers: an AP configuration channel
 * and frequency, a scan, a driver read on an interface, a station frequency and a configured
 * channel. resolve turns each frequency into a channel, reads the driver once, writes every result
 * into a survey string, then returns the first usable one as a Reading tagged with a source
 * constant. channelCompatibilityNote is independent and flags a channel outside the CarPlay sets.
 * The object keeps no state, so calls may come in any order.
 */
package com.evvelin.xcertplay.network

import com.evvelin.xcertplay.orchestration.ManualHotspotChannelPolicy

/**
 * Works out which channel the head unit hotspot is on. Several sources are
 * tried in a fixed order, and each result records which source it came from.
 */
object HotspotChannelProbe {
    const val SOURCE_AP_CONFIG = "apConfig"
    const val SOURCE_DRIVER = "driver"
    const val SOURCE_STATION = "station"
    const val SOURCE_SCAN = "scan"
    const val SOURCE_CONFIGURED = "configured"
    const val SOURCE_UNKNOWN = "none"

    /**
     * isCarplayChannel only tests membership in these two arrays, so a channel in neither, such as
     * 40, gets a note from channelCompatibilityNote.
     */
    val CARPLAY_2_4_GHZ_CHANNELS = intArrayOf(1, 6, 11)
    val CARPLAY_5_GHZ_CHANNELS = intArrayOf(36, 44, 48, 149, 153, 157)

    fun isCarplayChannel(channel: Int): Boolean =
        channel in CARPLAY_2_4_GHZ_CHANNELS || channel in CARPLAY_5_GHZ_CHANNELS

    /**
     * Non-null when [channel] is a real observation (> 0) that is not one of
     * the channels wireless CarPlay accepts.
     */
    fun channelCompatibilityNote(channel: Int): String? {
        // Zero or less means nothing was observed (resolve returns 0 for auto), so there is
        // nothing to warn about.
        if (channel <= 0) return null
        if (isCarplayChannel(channel)) return null
        return "observed channel $channel is not one wireless CarPlay accepts (2.4 GHz 1/6/11, 5 GHz 36/44/48/149/153/157); move the head unit hotspot to one of them or CarPlay cannot use it"
    }

    /** A resolved read with its provenance, so every report can name its source. */
    data class Reading(
        val channel: Int,
        val source: String,
        val detail: String,
        /** Summary of every candidate source that was consulted. */
        val survey: String = "",
    ) {
        /**
         * False for the configured fallback and for the none result, whose channel is 0, so only
         * readings backed by a real source count as measured.
         */
        val observed: Boolean get() = source != SOURCE_CONFIGURED && channel > 0
    }

    /**
     * Walks the evidence chain and stops at the first hit:
     *  1. AP configuration channel, then AP configuration frequency;
     *  2. a scan result frequency;
     *  3. the frequency read from the driver on [driverInterface];
     *  4. the station frequency;
     *  5. the configured channel, only under [ManualHotspotChannelPolicy.CONFIGURED_FALLBACK].
     * Returns channel 0 (auto) when none of them yields a channel.
     */
    fun resolve(
        apChannel: Int,
        apFrequencyMHz: Int?,
        driverInterface: String?,
        bandLabel: String?,
        stationFrequencyMHz: Int?,
        scanFrequencyMHz: Int?,
        configuredChannel: Int,
        policy: ManualHotspotChannelPolicy,
    ): Reading {
        val apFreqChannel = channelOf(apFrequencyMHz)
        // The driver is read on every call, even when an earlier source wins, so the survey can
        // always list its result.
        val driver = driverReading(driverInterface, bandLabel)
        val stationFreqChannel = channelOf(stationFrequencyMHz)
        val scanChannel = channelOf(scanFrequencyMHz)
        // Missing values print as "-", while apChannel prints as given, including 0.
        val survey = "apChannel=${apChannel} apFrequencyMHz=${apFrequencyMHz ?: "-"} " +
            "driver=${driver.channel ?: "-"} " +
            "station=${stationFreqChannel ?: "-"} " +
            "scan=${scanChannel ?: "-"}"
        // Branch order is the priority order. Example: with apChannel 0, every frequency null and
        // a blank interface, configuredChannel 6 gives Reading(6, configured) under
        // CONFIGURED_FALLBACK but Reading(0, none) under MEASURED_ONLY.
        return when {
            apChannel > 0 ->
                Reading(apChannel, SOURCE_AP_CONFIG, "WifiConfiguration.apChannel=$apChannel", survey)
            apFreqChannel != null -> Reading(
                apFreqChannel, SOURCE_AP_CONFIG,
                "apConfiguration frequency=${apFrequencyMHz}MHz", survey,
            )
            scanChannel != null -> Reading(
                scanChannel, SOURCE_SCAN,
                "scan result frequency=${scanFrequencyMHz}MHz", survey,
            )
            driver.channel != null -> Reading(
                driver.channel, SOURCE_DRIVER, driver.detail, survey,
            )
            stationFreqChannel != null -> Reading(
                stationFreqChannel, SOURCE_STATION,
                "station frequency=${stationFrequencyMHz}MHz", survey,
            )
            // A configured channel of 0 or less never wins, even under the fallback policy.
            policy == ManualHotspotChannelPolicy.CONFIGURED_FALLBACK && configuredChannel > 0 -> Reading(
                configuredChannel, SOURCE_CONFIGURED,
                "unverified: using the channel configured in DiPlay ($configuredChannel)", survey,
            )
            else -> Reading(
                0, SOURCE_UNKNOWN,
                "no observable channel (${driver.detail}); advertising 0 (auto) so iOS scans for it",
                survey,
            )
        }
    }

    private fun driverReading(interfaceName: String?, bandLabel: String?): DriverReading {
        // A null or blank name skips the driver read entirely.
        if (interfaceName.isNullOrBlank()) return DriverReading(null, "no AP interface")
        val reading = LegacyHotspotRadio.read(interfaceName, bandLabel)
        val frequency = reading.frequencyMHz
        if (frequency == null) {
            return DriverReading(
                null,
                "WEXT iface=$interfaceName ${reading.error ?: "unreadable"}",
            )
        }
        // A frequency with no matching channel gives a null channel and its own detail, so resolve
        // moves on to the station frequency.
        val channel = wifiFrequencyMhzToChannel(frequency)
            ?: return DriverReading(
                null,
                "WEXT iface=$interfaceName ${frequency}MHz is not a channel",
            )
        return DriverReading(
            channel,
            "WEXT iface=$interfaceName channel=$channel (${frequency}MHz)",
        )
    }

    /**
     * Null in gives null out, and a frequency with no matching channel also gives null, so resolve
     * skips that branch.
     */
    private fun channelOf(mhz: Int?): Int? = mhz?.let { wifiFrequencyMhzToChannel(it) }

    private class DriverReading(val channel: Int?, val detail: String)
}
