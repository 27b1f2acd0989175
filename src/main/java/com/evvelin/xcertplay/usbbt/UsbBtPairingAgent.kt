/*
 * Drives BR/EDR pairing for a USB Bluetooth controller by answering HCI events with HCI commands
 * sent through UsbBtHci. onEvent keeps eight event codes and queues each one onto the single
 * worker thread that start creates, so handlers run one at a time in arrival order, and
 * handleEvent routes each one to its handler method. Link keys from notifications are saved in
 * LinkKeyStore and returned later when the controller asks for them. Every PIN request is refused.
 * A confirmation request goes to PairingUiCallback when one is set and holds the worker until an
 * answer arrives or the timeout passes; otherwise it is accepted at once. Events that arrive
 * before start or after stop are dropped.
 */
package com.evvelin.xcertplay.usbbt

import android.content.Context
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Pairing state machine wrapping the HCI Simple Pairing + Authentication
 * event set. Owns:
 *
 *  - accepting incoming `Link_Key_Notification` events and persisting
 *    the derived BR/EDR link key into [LinkKeyStore],
 *  - answering `Link_Key_Request` by replying with the persisted key
 *    (or negative-replying to trigger fresh pairing),
 *  - answering `PIN_Code_Request` with a Negative Reply,
 *  - displaying numeric comparison UI via [PairingUiCallback] and
 *    issuing `User_Confirmation_Request_Reply` / Negative Reply based
 *    on the user's choice, and
 *  - logging `Authentication_Complete` for observability.
 *
 * Events are handled on a single daemon worker thread. If the host has
 * no UI callback attached, the agent confirms pairing automatically.
 */
class UsbBtPairingAgent(
    private val hci: UsbBtHci,
    private val linkKeys: LinkKeyStore,
    @Volatile var uiCallback: PairingUiCallback? = null,
    private val context: Context? = null,
) {

    /** UI seam — implementations show the user the 6-digit number. */
    interface PairingUiCallback {
        /**
         * Display [sixDigitNumber] keyed by [bdAddr] and forward the
         * user's accept/reject decision via [confirm] (on any thread).
         * If no decision arrives within the decision timeout, the agent
         * rejects the pairing.
         */
        fun onNumericComparison(
            bdAddr: String,
            sixDigitNumber: Int,
            confirm: (Boolean) -> Unit,
        )
    }

    /**
     * Gates both the lifecycle and onEvent: a second start or stop call returns early through
     * compareAndSet, and onEvent drops events while this is false.
     */
    private val running = AtomicBoolean(false)
    private var executor: ExecutorService? = null

    fun start() {
        if (!running.compareAndSet(false, true)) return
        // One thread means handlers never overlap, so a pending numeric comparison delays every
        // later event until it is answered or times out. The daemon flag keeps this thread from
        // holding the process open.
        executor = Executors.newSingleThreadExecutor { r ->
            Thread(r, "UsbBtPairing").apply { isDaemon = true }
        }
        UsbBtLog.log(context, TAG, "pairing agent started")
    }

    fun stop() {
        if (!running.compareAndSet(true, false)) return
        // shutdownNow discards queued events and interrupts the worker, which can break the
        // confirmation wait out early.
        executor?.shutdownNow()
        executor = null
        UsbBtLog.log(context, TAG, "pairing agent stopped")
    }

    /**
     * Filters events to pairing-relevant codes; everything else is
     * ignored.
     */
    fun onEvent(event: HciProtocol.HciEvent) {
        if (!running.get()) return
        when (event.code) {
            // Each handler runs inside runCatching, so an exception is logged as a warning and the
            // worker goes on serving later events. If stop has already cleared executor, the
            // null-safe call drops the event.
            HciProtocol.EVT_LINK_KEY_NOTIFICATION,
            HciProtocol.EVT_LINK_KEY_REQUEST,
            HciProtocol.EVT_PIN_CODE_REQUEST,
            HciProtocol.EVT_IO_CAPABILITY_REQUEST,
            HciProtocol.EVT_IO_CAPABILITY_RESPONSE,
            HciProtocol.EVT_USER_CONFIRMATION_REQUEST,
            HciProtocol.EVT_SIMPLE_PAIRING_COMPLETE,
            HciProtocol.EVT_AUTHENTICATION_COMPLETE,
            -> executor?.execute { runCatching { handleEvent(event) }
                .onFailure { e -> UsbBtLog.warn(context, TAG, "pairing event handler failed", e) } }
            else -> { /* not relevant */ }
        }
    }

    /**
     * Only the codes filtered in onEvent reach this method, and each of them has a branch here.
     */
    private fun handleEvent(event: HciProtocol.HciEvent) {
        when (event.code) {
            HciProtocol.EVT_LINK_KEY_NOTIFICATION -> onLinkKeyNotification(event)
            HciProtocol.EVT_LINK_KEY_REQUEST -> onLinkKeyRequest(event)
            HciProtocol.EVT_PIN_CODE_REQUEST -> onPinCodeRequest(event)
            HciProtocol.EVT_IO_CAPABILITY_REQUEST -> onIoCapabilityRequest(event)
            HciProtocol.EVT_IO_CAPABILITY_RESPONSE -> onIoCapabilityResponse(event)
            HciProtocol.EVT_USER_CONFIRMATION_REQUEST -> onUserConfirmationRequest(event)
            HciProtocol.EVT_SIMPLE_PAIRING_COMPLETE -> onSimplePairingComplete(event)
            HciProtocol.EVT_AUTHENTICATION_COMPLETE -> onAuthenticationComplete(event)
        }
    }

    // ---- event handlers -----------------------------------------------

    /**
     * Reply to `IO_Capability_Request` with IO capability 0x01
     * (DisplayYesNo), OOB data not present and authReq 0x05.
     */
    private fun onIoCapabilityRequest(event: HciProtocol.HciEvent) {
        val bd = bdAddrFrom(event) ?: return
        // The reply echoes the six address bytes unchanged and appends three bytes. bdAddrFrom has
        // already checked that there are at least six params, so copyOfRange cannot throw here.
        val reply = event.params.copyOfRange(0, 6) +
            byteArrayOf(
                1,
                0,
                5,
            )
        when (val r = hci.sendCommand(HciProtocol.OP_IO_CAPABILITY_REQUEST_REPLY, reply)) {
            is UsbBtHci.HciResult.Ok -> UsbBtLog.log(
                context, TAG,
                "IO capability replied (1, " +
                    "authReq=0x%02X) for ".format(5) + bd,
            )
            is UsbBtHci.HciResult.Failed -> UsbBtLog.warn(
                context, TAG, "IO capability reply failed for $bd: ${r.reason}",
            )
        }
    }

    /**
     * Peer's IO capability arrived. Log only; no immediate reply
     * required.
     */
    private fun onIoCapabilityResponse(event: HciProtocol.HciEvent) {
        val bd = bdAddrFrom(event) ?: return
        // Offsets 6 and 8 come after the six address bytes. A short event logs -1 for a missing
        // field instead of failing.
        val ioCap = if (event.params.size >= 7) event.params[6].toInt() and 0xFF else -1
        val authReq = if (event.params.size >= 9) event.params[8].toInt() and 0xFF else -1
        UsbBtLog.log(
            context, TAG,
            "Peer IO capability received from $bd: ioCap=$ioCap authReq=$authReq",
        )
    }

    private fun onUserConfirmationRequest(event: HciProtocol.HciEvent) {
        val bd = bdAddrFrom(event) ?: return
        val ui = uiCallback
        // Fewer than ten params means there is no room for the four-byte numeric value, so this
        // case is handled the same way as having no UI.
        if (ui == null || event.params.size < 10) {
            // No UI to ask: confirm automatically (Just Works).
            autoConfirm(bd, event)
            return
        }
        val sixDigit = extractSixDigitNumber(event.params)
        if (sixDigit == null) {
            autoConfirm(bd, event)
            return
        }
        // The callback may run on another thread. The latch is also the lock that guards answered
        // and decision, so only the first answer counts.
        val latch = CountDownLatch(1)
        var decision = false
        var answered = false
        UsbBtLog.log(
            context, TAG,
            "Numeric Comparison for $bd: %06d".format(sixDigit),
        )
        // If onNumericComparison throws, the latch is released at once and decision stays false,
        // so a negative reply is sent.
        runCatching {
            ui.onNumericComparison(bd, sixDigit) { accepted ->
                synchronized(latch) {
                    if (!answered) {
                        answered = true
                        decision = accepted
                        latch.countDown()
                    }
                }
            }
        }.onFailure { e ->
            UsbBtLog.warn(context, TAG, "pairing UI callback failed; rejecting", e)
            latch.countDown()
        }
        // The return value is ignored. On timeout decision is still false, so the pairing is
        // rejected after 30 seconds. An interrupt from stop makes await throw, and the runCatching
        // in onEvent catches it before any reply is sent.
        latch.await(UI_DECISION_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        // An answer after the timeout no longer counts.
        synchronized(latch) { answered = true }
        // Both the positive and the negative reply carry only the six address bytes.
        val replyParams = event.params.copyOfRange(0, 6)
        val op = if (decision)
            HciProtocol.OP_USER_CONFIRMATION_REQUEST_REPLY
        else HciProtocol.OP_USER_CONFIRMATION_REQUEST_NEGATIVE_REPLY
        when (val r = hci.sendCommand(op, replyParams)) {
            is UsbBtHci.HciResult.Ok -> UsbBtLog.log(
                context, TAG, "pairing ${if (decision) "confirmed" else "rejected"} for $bd",
            )
            is UsbBtHci.HciResult.Failed -> UsbBtLog.warn(
                context, TAG, "confirmation reply failed for $bd: ${r.reason}",
            )
        }
    }

    /**
     * Always sends the positive reply with only the address. It is used when there is no UI
     * callback, when the params are too short, or when no number could be extracted.
     */
    private fun autoConfirm(bd: String, event: HciProtocol.HciEvent) {
        val replyParams = event.params.copyOfRange(0, 6)
        when (val r = hci.sendCommand(
            HciProtocol.OP_USER_CONFIRMATION_REQUEST_REPLY,
            replyParams,
        )) {
            is UsbBtHci.HciResult.Ok ->
                UsbBtLog.log(context, TAG, "auto-confirmed pairing for $bd (Just Works)")
            is UsbBtHci.HciResult.Failed ->
                UsbBtLog.warn(context, TAG, "auto-confirm failed for $bd: ${r.reason}")
        }
    }

    private fun onLinkKeyNotification(event: HciProtocol.HciEvent) {
        // The minimum is 23 bytes: a 6-byte address, a 16-byte key and one more byte. Only the
        // first 22 bytes are read, and the last byte is not stored.
        if (event.params.size < 6 + 16 + 1) {
            UsbBtLog.warn(
                context, TAG,
                "malformed Link_Key_Notification (${event.params.size} bytes)",
            )
            return
        }
        val bd = bdAddrFrom(event) ?: return
        // Bytes 6 to 21 are stored under the colon-formatted address string. onLinkKeyRequest
        // looks keys up with the same bdAddrFrom format.
        val key = event.params.copyOfRange(6, 6 + 16)
        linkKeys.store(bd, key)
        UsbBtLog.log(
            context, TAG,
            "Link key stored for $bd (size=${key.size})",
        )
    }

    private fun onLinkKeyRequest(event: HciProtocol.HciEvent) {
        if (event.params.size < 6) return
        val bd = bdAddrFrom(event) ?: return
        // The raw bytes go into the reply in controller order, while bd is only used as the key
        // for the store lookup.
        val bdBytes = event.params.copyOfRange(0, 6)
        val stored = linkKeys.load(bd)
        // A stored key that is not 16 bytes long is treated the same as a missing key.
        if (stored == null || stored.size != 16) {
            // No usable stored key → Negative Reply, so that fresh
            // pairing starts.
            val reply = HciProtocol.encodeLinkKeyNegativeReply(bdBytes)
            when (val r = hci.sendCommand(
                HciProtocol.OP_LINK_KEY_REQUEST_NEGATIVE_REPLY,
                reply,
            )) {
                is UsbBtHci.HciResult.Ok -> UsbBtLog.log(
                    context, TAG,
                    "replied negative link key for $bd (initiating pairing)",
                )
                is UsbBtHci.HciResult.Failed -> UsbBtLog.warn(
                    context, TAG,
                    "negative link key reply failed for $bd: ${r.reason}",
                )
            }
            return
        }
        // The positive reply is encoded from the address bytes and the 16-byte stored key.
        val reply = HciProtocol.encodeLinkKeyReply(bdBytes, stored)
        when (val r = hci.sendCommand(
            HciProtocol.OP_LINK_KEY_REQUEST_REPLY,
            reply,
        )) {
            is UsbBtHci.HciResult.Ok -> UsbBtLog.log(
                context, TAG,
                "replied stored link key for $bd",
            )
            is UsbBtHci.HciResult.Failed -> UsbBtLog.warn(
                context, TAG,
                "link key reply failed for $bd: ${r.reason}",
            )
        }
    }

    private fun onPinCodeRequest(event: HciProtocol.HciEvent) {
        if (event.params.size < 6) return
        val bd = bdAddrFrom(event) ?: return
        val bdBytes = event.params.copyOfRange(0, 6)
        // Every PIN request gets a negative reply, whether or not a key is stored for that
        // address.
        val reply = HciProtocol.encodePinCodeNegativeReply(bdBytes)
        when (val r = hci.sendCommand(
            HciProtocol.OP_PIN_CODE_REQUEST_NEGATIVE_REPLY,
            reply,
        )) {
            is UsbBtHci.HciResult.Ok -> UsbBtLog.log(
                context, TAG,
                "replied negative pin code for $bd",
            )
            is UsbBtHci.HciResult.Failed -> UsbBtLog.warn(
                context, TAG,
                "negative pin code reply failed for $bd: ${r.reason}",
            )
        }
    }

    private fun onSimplePairingComplete(event: HciProtocol.HciEvent) {
        // Seven bytes means one status byte plus a six-byte address read from offset 1. If parsing
        // fails, the log shows "?" instead of an address.
        if (event.params.size < 7) return
        val status = event.params[0].toInt() and 0xFF
        val bd = HciProtocol.parseBdAddrBytes(event.params, 1) ?: "?"
        if (status == 0) {
            UsbBtLog.log(context, TAG, "pairing complete with $bd")
        } else {
            UsbBtLog.log(
                context, TAG,
                "pairing FAILED with $bd status=0x${status.toString(16)}",
            )
        }
    }

    private fun onAuthenticationComplete(event: HciProtocol.HciEvent) {
        if (event.params.size < 3) return
        val status = event.params[0].toInt() and 0xFF
        // The handle is little-endian: params[1]=0x2A and params[2]=0x01 give 0x012A.
        val handle = (event.params[1].toInt() and 0xFF) or
            ((event.params[2].toInt() and 0xFF) shl 8)
        if (status == 0) {
            UsbBtLog.log(context, TAG, "authentication complete for handle=0x${handle.toString(16)}")
        } else {
            UsbBtLog.log(
                context, TAG,
                "authentication FAILED for handle=0x${handle.toString(16)} status=0x${status.toString(16)}",
            )
        }
    }

    /**
     * Reads the first six bytes in reverse order, so params 0x11,0x22,0x33,0x44,0x55,0x66 become
     * "66:55:44:33:22:11". It returns null for fewer than six bytes, and callers then return
     * without replying.
     */
    private fun bdAddrFrom(event: HciProtocol.HciEvent): String? {
        if (event.params.size < 6) return null
        return (5 downTo 0)
            .joinToString(":") { String.format("%02X", event.params[it]) }
    }

    companion object {
        private const val TAG = "UsbBtPairingAgent"

        /** Maximum time we wait for the UI to confirm a numeric comparison. */
        private const val UI_DECISION_TIMEOUT_MS: Long = 30_000

        /**
         * Extract the 6-digit numeric comparison value embedded in
         * `Numeric_Value`, encoded little-endian at offset 6 of the
         * event parameters.
         */
        fun extractSixDigitNumber(params: ByteArray): Int? {
            // Ten bytes are needed: six address bytes followed by the four value bytes.
            if (params.size < 6 + 4) return null
            // Bytes 6 to 9 are assembled little-endian, so 0x3F,0x42,0x0F,0x00 give 0x000F423F =
            // 999999. The Long mask keeps a value with the top bit set non-negative before the
            // remainder, and a raw value of 1,000,000 reduces to 0, which prints as 000000.
            val raw = (params[6].toInt() and 0xFF) or
                ((params[7].toInt() and 0xFF) shl 8) or
                ((params[8].toInt() and 0xFF) shl 16) or
                ((params[9].toInt() and 0xFF) shl 24)
            // Reduce to a 6-digit user-visible decimal value.
            return (raw.toLong() and 0xFFFFFFFFL).rem(1_000_000L).toInt()
        }
    }
}
