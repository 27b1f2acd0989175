/*
 * Sends a fixed sequence of HCI commands through UsbBtHci, timing each one with
 * UsbBtTiming.runTimed under its command-class policy. Each step is appended to a shared list and
 * logged with an optional decoded detail, and the list becomes the returned TimingReport. Every
 * command is sent even if an earlier one failed, in the order reset, reads, then writes.
 */
package com.evvelin.xcertplay.usbbt

import android.util.Log

/**
 * HCI bring-up timing probe.
 *
 * Runs a sequence of HCI commands ([UsbBtHci]), timing each via
 * [UsbBtTiming.runTimed] with its own [UsbBtTiming.RetryPolicy], and returns a
 * [UsbBtTiming.TimingReport]. It also logs each step with its duration.
 *
 * HCI_Reset and the Write_* commands are state-changing; the Read_* commands
 * are read-only.
 */
class UsbBtTimingProbe(private val hci: UsbBtHci) {

    companion object {
        private const val TAG = "UsbBtTimingProbe"
    }

    fun run(localName: String = "DiPlay"): UsbBtTiming.TimingReport {
        val steps = mutableListOf<UsbBtTiming.StepTiming>()
        val start = System.currentTimeMillis()

        // A local helper lets it append to steps; details turns a successful reply into a log
        // suffix and runs inside the timed block, so its cost counts toward the step's duration.
        fun cmd(
            name: String,
            opcode: Int,
            policy: UsbBtTiming.RetryPolicy,
            params: ByteArray = byteArrayOf(),
            details: (ByteArray) -> String? = { null },
        ) {
            val (result, timing) = UsbBtTiming.runTimed(name, policy) { timeoutMs ->
                when (val r = hci.sendCommand(opcode, params, timeoutMs)) {
                    is UsbBtHci.HciResult.Ok -> Result.success(r.value to details(r.value))
                    is UsbBtHci.HciResult.Failed -> Result.failure(RuntimeException(r.reason))
                }
            }
            steps.add(timing)
            // On success the Result holds the reply paired with the detail string, and second is
            // that string; on failure it yields null and nothing is appended.
            val extra = result.getOrNull()?.second
            Log.i(TAG, "$name: ${if (timing.success) "OK" else "FAIL"} ${timing.durationMs}ms attempts=${timing.attempts}${if (extra != null) " $extra" else ""}")
        }

        // Reset, then read-only queries.
        cmd("HCI_Reset", HciProtocol.OP_RESET, UsbBtTiming.RESET_POLICY)
        // The size check guards the read of rp[6]; the manufacturer value is bytes 5 and 6
        // combined little-endian.
        cmd("Read_Local_Version", HciProtocol.OP_READ_LOCAL_VERSION, UsbBtTiming.READ_POLICY) { rp ->
            if (rp.size >= 7) "hciVer=${rp[1].toInt() and 0xFF} mfr=${(rp[5].toInt() and 0xFF) or ((rp[6].toInt() and 0xFF) shl 8)}" else null
        }
        cmd("Read_BD_ADDR", HciProtocol.OP_READ_BD_ADDR, UsbBtTiming.READ_POLICY) { rp -> HciProtocol.parseBdAddr(rp)?.let { "addr=$it" } }
        cmd("Read_Buffer_Size", HciProtocol.OP_READ_BUFFER_SIZE, UsbBtTiming.READ_POLICY)

        // Write commands: make the controller discoverable/connectable and set its name.
        cmd("Write_Scan_Enable", HciProtocol.OP_WRITE_SCAN_ENABLE, UsbBtTiming.WRITE_POLICY, byteArrayOf(HciProtocol.SCAN_INQUIRY_AND_PAGE.toByte()))
        cmd("Write_Local_Name", HciProtocol.OP_WRITE_LOCAL_NAME, UsbBtTiming.WRITE_POLICY, HciProtocol.encodeLocalName(localName))

        // The total uses its own clock reading, so it also covers logging time between steps.
        return UsbBtTiming.TimingReport(steps, System.currentTimeMillis() - start)
    }
}
