/*
 * Brings an iPhone from a raw usbfs node up to a ready iAP2 USB session, driving every USB step
 * through a single connection per device appearance. openSession first inspects the descriptors;
 * if a CarPlay configuration is already exposed, finish hands off to buildSession. Otherwise it
 * sends one vendor control request, releases the old connection, polls sysfs until the phone
 * re-enumerates, and inspects once more. buildSession selects the configuration, checks through
 * sysfs that the kernel adopted it, and then claims the USBMUX interface. Any connection that
 * fails is released before a Failed result is returned; a connection that succeeds belongs to the
 * returned session.
 */
package com.evvelin.xcertplay.transport

import android.os.SystemClock
import java.io.File

/**
 * Direct usbfs bring-up: opens the iPhone's usbfs node and drives the whole negotiation
 * ourselves — descriptors, re-enumeration, SET_CONFIGURATION and interface claim — entirely
 * through that one connection, then hands it to an [Iap2UsbSession].
 *
 * Flow:
 *  1. open the node handed to us (root grant allowed) and read the device descriptor +
 *     configuration descriptors.
 *  2. while no CarPlay configuration is exposed, send the vendor request 0x52
 *     (bmRequestType 0xC0, wIndex 4) and poll sysfs for the re-enumerated device.
 *  3. on the chosen device, select the CarPlay configuration, wait for the kernel to adopt it,
 *     and claim the USBMUX interface that carries the bulk pair.
 *
 * Every step logs one `step(...)` line so a failure names exactly where it stopped.
 */
internal class DirectUsbHost(
    private val enumerator: SysfsUsbEnumerator = SysfsUsbEnumerator(),
    private val onDiagnostic: (String) -> Unit,
) {
    /**
     * Outcome of openSession: Connected carries the session together with the sysfs entry it was
     * built on, which may be the re-enumerated entry rather than the one passed in, and Failed
     * carries the typed error that stopped the sequence.
     */
    sealed class Result {
        data class Connected(
            val session: Iap2UsbSession,
            val device: SysfsUsbDevice,
        ) : Result()

        data class Failed(val error: IphoneUsbException) : Result()
    }

    /** Open [initial] and drive it to a claimed USBMUX interface plus ready bulk endpoints. */
    fun openSession(initial: SysfsUsbDevice): Result {
        step(
            "1/$STEP_TOTAL sysfs candidate vid=0x${hex(initial.vendorId)} pid=0x${hex(initial.productId)} " +
                "node=${initial.usbfsPath} sysfs=${initial.sysfsName}",
        )
        // Each opened connection must be released on every failure path below; it is kept open
        // only when it is handed to finish.
        val connection = openConnection(initial)
            ?: return Result.Failed(
                IphoneUsbException.DeviceUnavailable("direct usbfs node ${initial.usbfsPath} could not be opened"),
            )
        try {
            val configuration = inspect(connection)
            if (configuration != null) {
                // finish takes ownership of the connection from here on, whether it succeeds or
                // fails.
                return finish(connection, initial, configuration)
            }
        } catch (error: IphoneUsbException) {
            connection.release()
            return Result.Failed(error)
        }

        // No CarPlay configuration yet: ask the iPhone to re-enumerate.
        step("4/$STEP_TOTAL no CarPlay configuration yet; requesting vendor re-enumeration")
        // The connection is released whatever the vendor request returns, because re-enumeration
        // makes the old node unusable and a fresh node is opened below.
        val transferred = requestVendorReenumeration(connection)
        connection.release()
        if (!transferred) {
            return Result.Failed(
                IphoneUsbException.DeviceUnavailable(
                    "iPhone did not answer the CarPlay vendor re-enumeration request",
                ),
            )
        }

        // From here on, only the entry found by polling is used; the initial one is kept only for
        // its bus and device numbers.
        val reappeared = pollForReappearance(initial)
            ?: return Result.Failed(
                IphoneUsbException.DeviceUnavailable(
                    "iPhone did not reappear in sysfs after vendor re-enumeration (${REAPPEAR_TIMEOUT_MILLIS / 1000}s)",
                ),
            )
        step("5/$STEP_TOTAL iPhone reappeared at ${reappeared.usbfsPath} sysfs=${reappeared.sysfsName}; reopening")
        val reopened = openConnection(reappeared)
            ?: return Result.Failed(
                IphoneUsbException.DeviceUnavailable(
                    "direct usbfs node ${reappeared.usbfsPath} could not be reopened after re-enumeration",
                ),
            )
        try {
            val configuration = inspect(reopened)
            if (configuration != null) {
                return finish(reopened, reappeared, configuration)
            }
        } catch (error: IphoneUsbException) {
            reopened.release()
            return Result.Failed(error)
        }

        // Inspection of the new node found no CarPlay configuration; there is no second
        // re-enumeration, so this is reported as a protocol failure.
        reopened.release()
        return Result.Failed(
            IphoneUsbException.Protocol("re-enumerated iPhone exposes no USBMUX CarPlay configuration (direct mode)"),
        )
    }

    /**
     * Both typed and untyped failures from buildSession release the connection, so a partly set-up
     * node never leaks; on success the connection is owned by the session and is not released
     * here.
     */
    private fun finish(
        connection: RawSharedUsbConnection,
        device: SysfsUsbDevice,
        configuration: CarPlayUsbConfiguration,
    ): Result = try {
        // The final log uses STEP_TOTAL for both numbers, so a complete run ends with "9/9".
        val session = buildSession(connection, device, configuration)
        step("$STEP_TOTAL/$STEP_TOTAL iAP2 USB session ready over direct fd=${connection.fileDescriptor}")
        Result.Connected(session, device)
    } catch (error: IphoneUsbException) {
        connection.release()
        Result.Failed(error)
    } catch (error: RuntimeException) {
        connection.release()
        Result.Failed(IphoneUsbException.DeviceUnavailable("direct USB bring-up failed", error))
    }

    private fun openConnection(device: SysfsUsbDevice): RawSharedUsbConnection? {
        step("2/$STEP_TOTAL opening node ${device.usbfsPath} (root grant allowed)")
        return RawSharedUsbConnection.open(device, onDiagnostic)
    }

    /**
     * Reads the device scalars, parses every configuration descriptor, and chooses the CarPlay one.
     * Returns null when no CarPlay configuration is exposed (vendor re-enumeration will be needed);
     * throws when the node cannot be read at all.
     */
    private fun inspect(connection: SharedUsbConnection): CarPlayUsbConfiguration? {
        try {
            // A null device info means the descriptor read got no answer, which is reported as a
            // failure instead of "no CarPlay configuration"; only a null from choose leads to
            // re-enumeration.
            val device = RawUsbDescriptors.readDeviceInfo(connection, onDiagnostic)
                ?: throw IphoneUsbException.DeviceUnavailable("iPhone did not answer descriptor reads (direct mode)")
            val configurations = RawUsbDescriptors.readConfigurations(
                connection,
                device.configurationCount,
                onDiagnostic,
            )
            step("3/$STEP_TOTAL parsed ${configurations.size} configuration(s): ids=${configurations.map { it.id }}")
            val chosen = IphoneCarPlayConfiguration.choose(configurations)
            chosen?.let {
                step(
                    "3/$STEP_TOTAL CarPlay configuration id=${it.id} interfaces=${IphoneCarPlayConfiguration.describe(it)}",
                )
            }
            return chosen
        } catch (error: IphoneUsbException) {
            // Typed errors pass through unchanged so their message survives; any other runtime
            // failure is wrapped just below.
            throw error
        } catch (error: RuntimeException) {
            throw IphoneUsbException.DeviceUnavailable("direct descriptor inspection failed", error)
        }
    }

    /** Sends the vendor re-enumeration request, retrying up to [VENDOR_MAX_ATTEMPTS] times. */
    private fun requestVendorReenumeration(connection: SharedUsbConnection): Boolean {
        // The request is device-to-host, so this one-byte buffer receives the reply; only a
        // transfer of exactly VENDOR_RESPONSE_LENGTH bytes counts as an answer.
        val response = ByteArray(VENDOR_RESPONSE_LENGTH)
        var stalls = 0
        for (attempt in 1..VENDOR_MAX_ATTEMPTS) {
            val transferred = connection.controlTransfer(
                USB_VENDOR_DEVICE_IN,
                CARPLAY_CONFIGURATION_REQUEST,
                0,
                CARPLAY_CONFIGURATION_INDEX,
                response,
                VENDOR_RESPONSE_LENGTH,
                CONTROL_TIMEOUT_MILLIS,
            )
            step("4/$STEP_TOTAL vendor re-enumeration attempt=$attempt transferred=$transferred")
            if (transferred == VENDOR_RESPONSE_LENGTH) {
                return true
            }
            // Negative results are counted as stalls for the final log, while a short read of 0
            // bytes is retried without being counted.
            if (transferred < 0) {
                stalls += 1
            }
            if (attempt < VENDOR_MAX_ATTEMPTS) {
                try {
                    // The backoff grows with the attempt number, 200 ms and then 400 ms; there is
                    // no sleep after the third attempt, so a full failure costs at most 600 ms of
                    // sleep plus three control timeouts of 1 s each.
                    Thread.sleep(200L * attempt)
                } catch (interrupted: InterruptedException) {
                    Thread.currentThread().interrupt()
                    // An interrupted wait restores the interrupt flag and falls through to the
                    // unanswered result.
                    break
                }
            }
        }
        step(
            "4/$STEP_TOTAL vendor request unanswered (stalls=$stalls); " +
                "the iPhone may have refused (cable/MFi)",
        )
        return false
    }

    /**
     * After the vendor request, scans sysfs for an Apple entry on the same bus: one with a different
     * devNum, or any once the candidate has left the bus and come back.
     */
    private fun pollForReappearance(previous: SysfsUsbDevice): SysfsUsbDevice? {
        // With a 30 s deadline and 250 ms polls, about 120 sysfs scans are made before giving up.
        val deadline = SystemClock.elapsedRealtime() + REAPPEAR_TIMEOUT_MILLIS
        var reported = false
        while (SystemClock.elapsedRealtime() < deadline) {
            // Only the first Apple entry on the same bus is considered, so a second Apple device
            // on that bus could be picked instead.
            val candidate = enumerator.findMatching(IphoneUsbMatcher.appleVendor())
                .firstOrNull { it.busNumber == previous.busNumber }
            // Once the phone has been seen to leave, any Apple entry that returns on the bus is
            // accepted, even with the old devNum.
            if (candidate == null) {
                if (!reported) {
                    step("5/$STEP_TOTAL iPhone left the bus; waiting for re-enumeration")
                    reported = true
                }
            } else if (reported || candidate.deviceNumber != previous.deviceNumber) {
                return candidate
            }
            try {
                Thread.sleep(REAPPEAR_POLL_MILLIS)
            } catch (interrupted: InterruptedException) {
                Thread.currentThread().interrupt()
                return null
            }
        }
        return null
    }

    /** The kernel's `bConfigurationValue` for [device], read straight from sysfs (no USB control call). */
    private fun readKernelConfiguration(device: SysfsUsbDevice): Int? = runCatching {
        // A missing file, an unreadable file, or content that is not an integer all give null, and
        // callers treat null as "unknown".
        File("/sys/bus/usb/devices/${device.sysfsName}/bConfigurationValue")
            .readText()
            .trim()
            .toIntOrNull()
    }.getOrNull()

    /**
     * Polls sysfs until the kernel reports the target `bConfigurationValue`. Returns true once the
     * target is observed, false on timeout or interruption.
     */
    private fun awaitKernelConfiguration(device: SysfsUsbDevice, target: Int): Boolean {
        val deadline = SystemClock.elapsedRealtime() + KERNEL_CONFIG_VERIFY_MILLIS
        while (true) {
            // The value is read before the deadline is checked, so at least one read always
            // happens; a 3 s window at 250 ms polls gives about 13 reads.
            if (readKernelConfiguration(device) == target) {
                return true
            }
            if (SystemClock.elapsedRealtime() >= deadline) {
                return false
            }
            try {
                Thread.sleep(KERNEL_CONFIG_POLL_MILLIS)
            } catch (interrupted: InterruptedException) {
                Thread.currentThread().interrupt()
                return false
            }
        }
    }

    /** SET_CONFIGURATION, confirm via sysfs, claim the USBMUX interface, and resolve its endpoints. */
    private fun buildSession(
        connection: RawSharedUsbConnection,
        device: SysfsUsbDevice,
        configuration: CarPlayUsbConfiguration,
    ): Iap2UsbSession {
        // If the sysfs read fails, null never equals the id, so SET_CONFIGURATION is always sent.
        val alreadyActive = readKernelConfiguration(device)
        if (alreadyActive == configuration.id) {
            step(
                "6/$STEP_TOTAL kernel already at configuration ${configuration.id} (sysfs); " +
                    "skipping SET_CONFIGURATION",
            )
        } else {
            val outcome = LegacyUsbHostCompat.selectConfiguration(
                connection,
                configuration,
                onDiagnostic,
            )
            step(
                "6/$STEP_TOTAL setConfiguration target=${configuration.id} ok=${outcome.selected} " +
                    "active=${outcome.activeConfiguration ?: "unknown"} errno=${outcome.errno ?: "none"}",
            )
            // A failed usbfs selection stops the sequence before any sysfs wait or root write is
            // tried.
            if (!outcome.selected) {
                throw IphoneUsbException.DeviceUnavailable(
                    "USB CarPlay configuration ${configuration.id} could not be selected (direct mode); " +
                        "activeConfig=${outcome.activeConfiguration ?: "unknown"}" +
                        (outcome.errno?.let { " (usbfs errno $it)" } ?: ""),
                )
            }
            // Wait for sysfs to confirm the CarPlay configuration before claiming; fall back to a
            // root sysfs write if the kernel does not adopt it.
            if (!awaitKernelConfiguration(device, configuration.id)) {
                val sysfsActive = readKernelConfiguration(device)
                step(
                    "6/$STEP_TOTAL kernel still at configuration ${sysfsActive ?: "unknown"} after " +
                        "SET_CONFIGURATION; trying root sysfs write",
                )

                // The boolean result is only logged; whether the method continues depends only on
                // the second wait below.
                val rootSelected = DirectUsbAccess.writeConfigurationViaRoot(
                    device.sysfsName,
                    configuration.id,
                )
                val activeAfterRoot = readKernelConfiguration(device)
                step(
                    "6/$STEP_TOTAL root sysfs write ok=$rootSelected; kernel now at configuration " +
                        "${activeAfterRoot ?: "unknown"}",
                )

                // The second wait gives the root write another full KERNEL_CONFIG_VERIFY_MILLIS
                // window, so the worst case here is about 6 s.
                if (!awaitKernelConfiguration(device, configuration.id)) {
                    throw IphoneUsbException.DeviceUnavailable(
                        "kernel did not adopt USB configuration ${configuration.id} (direct mode); " +
                            "sysfs still shows ${readKernelConfiguration(device) ?: "unknown"}",
                    )
                }
            }
        }
        // The interface and its endpoints are resolved only after the configuration is active, and
        // both misses count as protocol errors, not as device unavailability.
        val usbMuxInterface = IphoneCarPlayConfiguration.usbMuxInterface(configuration)
            ?: throw IphoneUsbException.Protocol("CarPlay configuration exposes no USBMUX interface")
        val endpoints = IphoneCarPlayConfiguration.usbMuxEndpoints(usbMuxInterface)
            ?: throw IphoneUsbException.Protocol("USBMUX interface exposes no bulk endpoint pair")
        step(
            "7/$STEP_TOTAL USBMUX iface=${usbMuxInterface.id} alt=${IphoneCarPlayConfiguration.alternateSetting(usbMuxInterface)} " +
                "out=0x${hex(endpoints.first.address)} in=0x${hex(endpoints.second.address)}",
        )

        // Up to USB_CLAIM_MAX_ATTEMPTS claims are made, 400 ms apart, which is at most 1.2 s of
        // waiting; an interruption stops the retries and keeps the last outcome, and the thread
        // stays interrupted.
        var outcome = LegacyUsbHostCompat.claim(connection, usbMuxInterface)
        var claimAttempt = 1
        while (!outcome.claimed && claimAttempt < USB_CLAIM_MAX_ATTEMPTS) {
            claimAttempt += 1
            step("8/$STEP_TOTAL USBMUX claim retry attempt=$claimAttempt errno=${outcome.errno ?: "none"}")
            try {
                Thread.sleep(USB_CLAIM_RETRY_DELAY_MILLIS)
            } catch (interrupted: InterruptedException) {
                Thread.currentThread().interrupt()
                break
            }
            outcome = LegacyUsbHostCompat.claim(connection, usbMuxInterface)
        }
        // The active configuration is read only for the log line below.
        val active = LegacyUsbHostCompat.activeConfiguration(connection)
        step(
            "8/$STEP_TOTAL USBMUX claim ok=${outcome.claimed} errno=${outcome.errno ?: "none"} " +
                "activeConfig=${active ?: "unknown"}",
        )
        if (!outcome.claimed) {
            throw IphoneUsbException.DeviceUnavailable(
                "could not claim USBMUX interface ${usbMuxInterface.id} (direct mode)" +
                    (outcome.errno?.let { " (usbfs errno $it)" } ?: ""),
            )
        }

        // The first endpoint is the OUT endpoint and the second is the IN endpoint, matching the
        // order logged at step 7.
        return Iap2UsbSession(
            connection,
            usbMuxInterface,
            endpoints.first,
            endpoints.second,
            onDiagnostic,
            configuration,
        )
    }

    private fun step(message: String) = onDiagnostic("direct step: $message")

    /**
     * Gives lowercase hex with no padding; for example, 255 becomes "ff" and 1 becomes "1".
     */
    private fun hex(value: Int) = value.toString(16)

    private companion object {
        // Used as the denominator of every step label and as the number of the final step.
        const val STEP_TOTAL = 9

        const val CARPLAY_CONFIGURATION_INDEX = 0x04

        // bmRequestType: device-to-host, vendor, device recipient.
        const val USB_VENDOR_DEVICE_IN = 0xC0

        const val CARPLAY_CONFIGURATION_REQUEST = 0x52

        // Timeout for each vendor control transfer, applied separately to every attempt.
        const val CONTROL_TIMEOUT_MILLIS = 1_000

        const val VENDOR_RESPONSE_LENGTH = 1

        const val VENDOR_MAX_ATTEMPTS = 3

        // Total time to wait for the phone to leave the bus and return after the vendor request.
        const val REAPPEAR_TIMEOUT_MILLIS = 30_000L

        const val REAPPEAR_POLL_MILLIS = 250L

        // Counts the first claim, so this allows three retries.
        const val USB_CLAIM_MAX_ATTEMPTS = 4

        const val USB_CLAIM_RETRY_DELAY_MILLIS = 400L

        // Length of each wait for sysfs to report the target bConfigurationValue; the second
        // constant is the sleep between reads.
        const val KERNEL_CONFIG_VERIFY_MILLIS = 3_000L
        const val KERNEL_CONFIG_POLL_MILLIS = 250L
    }
}
