/*
 * Runs L2CAP on one ACL link. Inbound ACL frames are parsed; signaling on CID 0x0001 is split into
 * commands that open, configure and close channels, and data on any other CID goes to a
 * per-channel handler. Peer-opened channels get their handler from a factory registered per PSM.
 * Outbound connect blocks the caller on latches that the signaling handlers release. Shared
 * concurrent maps tie the two sides together: pending connects and our Configuration Requests are
 * keyed by signal id, while channels, configurations and handlers are keyed by local CID. close
 * sets a flag and releases every latch so blocked callers return.
 */
package com.evvelin.xcertplay.usbbt

import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * Lightweight L2CAP for BR/EDR over an ACL link.
 *
 * Responsibilities:
 *  * Signaling (CID 0x0001): Connection Request/Response (0x02/0x03),
 *    Configuration Request/Response (0x04/0x05), Disconnection (0x06/0x07).
 *  * Channel registry keyed by local CID; dynamic CID allocation from 0x0040.
 *  * Service handler dispatch: when the peer connects to a registered PSM
 *    (e.g. 0x0001 for SDP), route inbound payloads to the per-channel
 *    callback.
 *
 * Thread model: [onAclData] is called on the HCI reader thread; signaling
 * commands answer back via [UsbBtHci.sendAcl] immediately. Outbound
 * [connect] blocks on a [CountDownLatch] until the peer responds or
 * 5 sec elapse.
 */
class L2capLayer(
    private val aclHandle: Int,
    private val hci: UsbBtHci,
    private val aclMtu: Int = 512,
) {

    companion object {
        private const val TAG = "L2capLayer"

        /**
         * Each wait runs its own timeout, so a connect that reaches configuration can block for
         * about 10 seconds in total.
         */
        private const val CONNECT_TIMEOUT_MS = 5_000
        private const val CONFIG_TIMEOUT_MS = 5_000

        /** Signal identifiers cycle through [1, 255]; 0x00 is never used. */
        private const val SIGNAL_ID_START = 1

        /** Dynamic CID range starts at 0x0040. */
        private const val MIN_DYNAMIC_CID = 0x0040
    }

    /**
     * The outcome of connect: Ok carries the opened channel, and Failed carries a readable reason
     * instead of throwing.
     */
    sealed class L2capResult<out T> {
        data class Ok<T>(val value: T) : L2capResult<T>()
        data class Failed(val reason: String) : L2capResult<Nothing>()
    }

    /**
     * Both CIDs are needed. localCid keys every map in this class, and remoteCid is the
     * destination CID written on outbound frames.
     */
    data class Channel(val localCid: Int, val remoteCid: Int, val psm: Int)

    /** Configuration progress for a single channel. */
    private class Configuration {
        /**
         * Counted down once, by signal, disconnect or close. Waiters must therefore re-check the
         * flags to tell success from abort.
         */
        val done = CountDownLatch(1)

        /** True once the peer accepted our Configuration Request (result 0x0000). */
        @Volatile var localAccepted = false

        /** True once we answered the peer's Configuration Request with success. */
        @Volatile var peerAccepted = false

        /** True if the peer rejected our Configuration Request. */
        @Volatile var rejected = false

        /**
         * A rejection ends the wait at once. Success needs both directions, so neither flag alone
         * releases exchangeConfig.
         */
        fun signal() {
            if (rejected || (localAccepted && peerAccepted)) done.countDown()
        }
    }

    /**
     * Holds the next id to hand out. nextSignalId returns the old value, so ids run 1, 2, …, 255,
     * then back to 1.
     */
    private val nextSignalId = AtomicInteger(SIGNAL_ID_START)
    /**
     * Same scheme for CIDs: 0x0040 up to 0xFFFF, then back to 0x0040.
     */
    private val nextCid = AtomicInteger(MIN_DYNAMIC_CID)
    private val channels = ConcurrentHashMap<Int, Channel>()
    /**
     * Keyed by the Connection Request signal id, because the peer's response echoes that id.
     */
    private val pendingConnects = ConcurrentHashMap<Int, PendingConnect>()
    private val configurations = ConcurrentHashMap<Int, Configuration>()

    /** Our Configuration Request signal id → local CID, while awaiting the peer's Configuration Response. */
    private val configRequests = ConcurrentHashMap<Int, Int>()
    /**
     * Keyed by local CID, because inbound data frames carry our CID as their destination.
     */
    private val dataHandlers = ConcurrentHashMap<Int, (ByteArray) -> Unit>()
    /**
     * Keyed by PSM; each value builds a fresh payload handler for one new channel.
     */
    private val services = ConcurrentHashMap<Int, (Channel) -> ((ByteArray) -> Unit)>()

    @Volatile
    private var closed = false

    /**
     * Register an inbound service. When the peer opens a channel to
     * [psm], [serviceFactory] is invoked with the freshly allocated
     * [Channel] and must return the per-channel payload handler, so
     * each channel gets its own handler.
     *
     * The reserved PSM 0x0001 (SDP) is wired via [registerSdpServer];
     * do not register it through this method.
     */
    fun registerService(psm: Int, serviceFactory: (Channel) -> (ByteArray) -> Unit) {
        // A second registration for the same PSM replaces the first; channels already open keep
        // the handler they were given.
        services[psm] = serviceFactory
    }

    /**
     * Convenience: spin a [SdpServer] backed by [records] and route
     * it to PSM 0x0001. One server instance serves every channel.
     */
    fun registerSdpServer(records: List<SdpRecord>) {
        // Built once, outside the factory, so all SDP channels share this server. Its replies go
        // back on the same channel that asked.
        val server = SdpServer(records)
        registerService(HciProtocol.L2CAP_PSM_SDP) { channel ->
            { payload ->
                send(channel, server.handle(payload, aclMtu))
            }
        }
    }

    /**
     * remoteCid and result stay -1 until onConnectionResponse fills them on the reader thread;
     * done hands them over to the thread blocked in connect.
     */
    private data class PendingConnect(
        val psm: Int,
        val localCid: Int,
        @Volatile var remoteCid: Int = -1,
        @Volatile var result: Int = -1,
        val done: CountDownLatch = CountDownLatch(1),
    )

    private fun nextSignalId(): Int = nextSignalId.getAndUpdate { v ->
        if (v >= 0xFF) SIGNAL_ID_START else v + 1
    }

    private fun allocCid(): Int = nextCid.getAndUpdate { v ->
        if (v >= 0xFFFF) MIN_DYNAMIC_CID else v + 1
    }

    /**
     * Example: 0x1234 becomes [0x34, 0x12], low byte first. Bits above 16 are dropped.
     */
    private fun u16le(v: Int): ByteArray = byteArrayOf(
        (v and 0xFF).toByte(),
        ((v ushr 8) and 0xFF).toByte(),
    )

    /**
     * Bounds-checked little-endian u16 read. Returns null when the buffer is too
     * short. All inbound L2CAP parsing funnels through here so a truncated
     * signaling payload can never raise IndexOutOfBoundsException and tear down
     * the RX thread.
     */
    private fun ByteArray.readU16(at: Int): Int? = if (at + 1 >= size) {
        // Example: with size 4, at = 2 reads bytes 2 and 3, while at = 3 gives null because byte 4
        // is missing.
        null
    } else {
        (this[at].toInt() and 0xFF) or ((this[at + 1].toInt() and 0xFF) shl 8)
    }

    // ---------------- Outbound: Connect ----------------

    /**
     * Open an L2CAP channel to [psm] on the peer. Blocks up to
     * [CONNECT_TIMEOUT_MS]. On success, Configuration Request/Response
     * for both directions is also exchanged before returning.
     */
    fun connect(psm: Int): L2capResult<Channel> {
        if (closed) return L2capResult.Failed("L2CAP layer closed")
        // Registered under the signal id before the request is sent, so a response arriving before
        // await still finds its PendingConnect.
        val localCid = allocCid()
        val signalId = nextSignalId()
        val pending = PendingConnect(psm, localCid)
        pendingConnects[signalId] = pending
        try {
            // Connection Request payload: PSM (2) + Source CID (2)
            val payload = byteArrayOf(
                0x02, // Code: Connection Request
                signalId.toByte(),
                0x04, 0x00, // Length
            ) + u16le(psm) + u16le(localCid)
            val data = HciProtocol.encodeL2cap(HciProtocol.L2CAP_CID_SIGNALING, payload)
            if (!hci.sendAcl(aclHandle, data)) {
                // Returns straight away: the finally block drops the pending entry, so a late
                // response is ignored by onConnectionResponse.
                return L2capResult.Failed("failed to send L2CAP Connection Request (psm=0x${psm.toString(16)})")
            }
            if (!pending.done.await(CONNECT_TIMEOUT_MS.toLong(), TimeUnit.MILLISECONDS)) {
                return L2capResult.Failed("L2CAP connect timeout (psm=0x${psm.toString(16)})")
            }
            // A latch released by close leaves result at -1, so that case also ends here as a
            // failure.
            if (pending.result != HciProtocol.L2CAP_CONN_SUCCESS) {
                return L2capResult.Failed(
                    "L2CAP connect rejected: result=0x${pending.result.toString(16)} " +
                        "(psm=0x${psm.toString(16)})"
                )
            }
            val channel = Channel(localCid, pending.remoteCid, psm)
            channels[localCid] = channel
            if (!exchangeConfig(channel)) {
                // Sends a Disconnection Request and drops the channel from every map, so a
                // half-configured channel does not linger.
                disconnect(channel)
                return L2capResult.Failed("L2CAP configuration failed (psm=0x${psm.toString(16)})")
            }
            Log.i(TAG, "L2CAP channel up: psm=0x${psm.toString(16)} localCid=0x${localCid.toString(16)} remoteCid=0x${pending.remoteCid.toString(16)}")
            return L2capResult.Ok(channel)
        } finally {
            pendingConnects.remove(signalId)
        }
    }

    /**
     * Send our Configuration Request and block until both directions are
     * configured: the peer's request to us gets our Response, and our request to
     * them gets theirs. Failure = send error, timeout, close or rejection.
     */
    private fun exchangeConfig(channel: Channel): Boolean {
        // getOrPut, because onConnectionResponse has usually created the entry already. A peer
        // Configuration Request that came first may even have set peerAccepted.
        val config = configurations.getOrPut(channel.localCid) { Configuration() }
        val confReqId = nextSignalId()
        // Mapped before sending, so onConfigResponse can tie the reply's signal id back to this
        // channel.
        configRequests[confReqId] = channel.localCid
        // No MTU option — default applies.
        val payload = byteArrayOf(
            0x04, // Code: Configuration Request
            confReqId.toByte(),
            0x04, 0x00, // Length
        ) + u16le(channel.remoteCid) + u16le(0) // DCID, Flags(0)
        try {
            val sent = hci.sendAcl(aclHandle, HciProtocol.encodeL2cap(HciProtocol.L2CAP_CID_SIGNALING, payload))
            // All flags are re-checked after await, since disconnect and close release the latch
            // without either side accepting.
            return sent &&
                config.done.await(CONFIG_TIMEOUT_MS.toLong(), TimeUnit.MILLISECONDS) &&
                !closed &&
                !config.rejected &&
                config.localAccepted &&
                config.peerAccepted
        } finally {
            // Removed even on timeout, so a late Configuration Response matches nothing.
            configRequests.remove(confReqId)
        }
    }

    // ---------------- Outbound: Send ----------------

    /**
     * Send a data frame on [channel] as one L2CAP frame; [UsbBtHci.sendAcl] splits it across
     * ACL fragments (start, then continuations) of the controller's ACL data length.
     * Returns false if HCI rejected any fragment.
     */
    fun send(channel: Channel, payload: ByteArray): Boolean {
        if (closed) return false
        return hci.sendAcl(aclHandle, HciProtocol.encodeL2cap(channel.remoteCid, payload))
    }

    /** Register a data callback for [channel]. */
    fun onData(channel: Channel, handler: (ByteArray) -> Unit) {
        // Replaces any earlier handler for the channel. Only frames whose CID equals localCid
        // reach it.
        dataHandlers[channel.localCid] = handler
    }

    // ---------------- Inbound ----------------

    /** Catch-all so a single malformed inbound L2CAP packet can't tear down the RX thread. */
    fun onAclData(aclData: ByteArray) {
        val parsed = HciProtocol.parseL2cap(aclData)
        // A null from parseL2cap means the frame is dropped with a log line, and nothing is sent
        // back.
        if (parsed == null) {
            Log.w(TAG, "malformed L2CAP packet (${aclData.size} bytes)")
            return
        }

        if (parsed.cid == HciProtocol.L2CAP_CID_SIGNALING) {
            onSignaling(parsed.payload)
        } else {
            val handler = dataHandlers[parsed.cid]
            if (handler != null) {
                // Handler exceptions are caught here so they never escape to the HCI reader
                // thread.
                runCatching { handler(parsed.payload) }
                    .onFailure { Log.w(TAG, "L2CAP data handler failed", it) }
            } else {
                Log.w(TAG, "L2CAP data for unknown CID 0x${parsed.cid.toString(16)}")
            }
        }
    }

    private fun onSignaling(payload: ByteArray) {
        // L2CAP signaling may bundle multiple commands.
        var offset = 0
        // Each command is code, id and a u16 length, then that many bytes. Example: 12 bytes
        // holding two commands of length 2 are read at offsets 0 and 6, and the loop stops at 12.
        while (offset + 4 <= payload.size) {
            val code = payload[offset].toInt() and 0xFF
            val signalId = payload[offset + 1].toInt() and 0xFF
            val cmdLen = payload.readU16(offset + 2) ?: break
            if (offset + 4 + cmdLen > payload.size) {
                Log.w(TAG, "truncated L2CAP signaling command")
                // Returns rather than skipping, since the bad length leaves the next command's
                // start unknown; earlier commands in the frame were already handled.
                return
            }
            val cmdPayload = payload.copyOfRange(offset + 4, offset + 4 + cmdLen)
            when (code) {
                HciProtocol.L2CAP_CMD_CONNECTION_REQ -> onConnectionRequest(signalId, cmdPayload)
                HciProtocol.L2CAP_CMD_CONNECTION_RSP -> onConnectionResponse(signalId, cmdPayload)
                HciProtocol.L2CAP_CMD_CONFIG_REQ -> onConfigRequest(signalId, cmdPayload)
                HciProtocol.L2CAP_CMD_CONFIG_RSP -> onConfigResponse(signalId, cmdPayload)
                HciProtocol.L2CAP_CMD_DISCONNECTION_REQ -> onDisconnectionRequest(signalId, cmdPayload)
                HciProtocol.L2CAP_CMD_DISCONNECTION_RSP -> { /* Disconnection Response to our request — ignore */ }
                else -> Log.w(TAG, "unhandled L2CAP signaling code 0x${code.toString(16)}")
            }
            offset += 4 + cmdLen
        }
    }

    private fun onConnectionRequest(signalId: Int, payload: ByteArray) {
        // Needs PSM and source CID, 2 bytes each. The reply uses the request's signal id so the
        // peer can match it.
        if (payload.size < 4) return
        val psm = payload.readU16(0) ?: return
        val remoteCid = payload.readU16(2) ?: return
        val serviceFactory = services[psm]
        if (serviceFactory == null) {
            // Refuse with result=0x0002 (PSM not supported). Payload =
            // our CID(0) + source CID(remote) + result + status.
            val response = byteArrayOf(
                0x03, // Connection Response
                signalId.toByte(),
                0x08, 0x00, // Length
            ) + u16le(0x0000) + u16le(remoteCid) + u16le(0x0002) + u16le(0x0000)
            // No CID is allocated and nothing is stored for a refused request.
            hci.sendAcl(aclHandle, HciProtocol.encodeL2cap(HciProtocol.L2CAP_CID_SIGNALING, response))
            Log.w(TAG, "L2CAP connection request for unsupported PSM 0x${psm.toString(16)} rejected")
            return
        }
        val localCid = allocCid()
        val channel = Channel(localCid, remoteCid, psm)
        channels[localCid] = channel
        // Created before the response goes out, so the peer's Configuration Request that follows
        // finds it and sets peerAccepted.
        configurations[localCid] = Configuration()
        // Install the inbound handler before sending the Connection
        // Response so data arriving right after it isn't dropped.
        dataHandlers[localCid] = serviceFactory(channel)
        // Positive Connection Response: our CID + remote's CID + result=0 + status=0.
        val response = byteArrayOf(
            0x03, // Connection Response
            signalId.toByte(),
            0x08, 0x00, // Length
        ) + u16le(localCid) + u16le(remoteCid) + u16le(0x0000) + u16le(0x0000)
        hci.sendAcl(aclHandle, HciProtocol.encodeL2cap(HciProtocol.L2CAP_CID_SIGNALING, response))

        // Also send our own Configuration Request (no options) so both
        // directions of the channel get configured.
        val confReqId = nextSignalId()
        // Registered so the peer's Configuration Response can be matched in onConfigResponse.
        // Nothing waits on this channel's latch.
        configRequests[confReqId] = localCid
        val confReqPayload = byteArrayOf(
            0x04, // Code: Configuration Request
            confReqId.toByte(),
            0x04, 0x00, // Length
        ) + u16le(remoteCid) + u16le(0x0000) // DCID + Flags(0)
        hci.sendAcl(aclHandle, HciProtocol.encodeL2cap(HciProtocol.L2CAP_CID_SIGNALING, confReqPayload))
        Log.i(TAG, "L2CAP inbound channel up: psm=0x${psm.toString(16)} localCid=0x${localCid.toString(16)} remoteCid=0x${remoteCid.toString(16)}")
    }

    private fun onConnectionResponse(signalId: Int, payload: ByteArray) {
        // Needs DCID, SCID, result and status, 2 bytes each.
        if (payload.size < 8) return
        val dcid = payload.readU16(0) ?: return
        val scid = payload.readU16(2) ?: return
        val result = payload.readU16(4) ?: return
        // status (6..7) ignored
        val pending = pendingConnects[signalId] ?: return
        // Drops responses whose SCID is not the CID we requested under this signal id.
        if (pending.localCid != scid) return
        pending.remoteCid = dcid
        pending.result = result
        if (result == HciProtocol.L2CAP_CONN_SUCCESS) {
            channels[scid] = Channel(scid, dcid, pending.psm)
            // putIfAbsent keeps a Configuration that onConfigRequest may already have updated.
            configurations.putIfAbsent(scid, Configuration())   // peer's Conf Req may race our Response
        }
        // Result 0x0001 keeps connect waiting, and the timeout still runs. Every other result
        // releases it, and connect then checks for 0x0000.
        if (result != HciProtocol.L2CAP_CONN_PENDING) pending.done.countDown() // pending — wait for next response
    }

    private fun onConfigRequest(signalId: Int, payload: ByteArray) {
        if (payload.size < 4) return
        // The DCID in a Configuration Request is our local CID, which is the key into channels.
        val dcid = payload.readU16(0) ?: return
        // Bytes 2..3 are Flags (bit 0 = continuation); they are ignored and
        // every request is accepted as is.

        val channel = channels[dcid] ?: return
        val response = byteArrayOf(
            0x05, // Config Response
            signalId.toByte(),
            0x06, 0x00, // Length
        ) + u16le(channel.remoteCid) + u16le(0x0000) + u16le(0x0000) // SCID + Flags + Result
        // peerAccepted is set only after our response is actually sent. A failed send leaves the
        // exchange waiting until it times out.
        if (!hci.sendAcl(aclHandle, HciProtocol.encodeL2cap(HciProtocol.L2CAP_CID_SIGNALING, response))) return
        configurations[dcid]?.apply { peerAccepted = true; signal() }
    }

    private fun onConfigResponse(signalId: Int, payload: ByteArray) {
        if (payload.size < 6) return
        // Match the response id to one of our outstanding Conf Reqs to learn
        // which channel it belongs to; then validate the SCID echo against
        // that exact channel rather than "any channel".
        val localCid = configRequests[signalId] ?: return
        val scid = payload.readU16(0) ?: return
        if (scid != localCid) return
        val config = configurations[localCid] ?: return
        val flags = payload.readU16(2) ?: return
        if (flags != 0) return // continuation — ignored
        // A missing result field is treated like any other non-zero result: the exchange counts as
        // rejected.
        val result = payload.readU16(4)
        when (result) {
            0x0000 -> config.localAccepted = true
            // Returns before the mapping is removed, so the final response with the same id still
            // matches.
            0x0004 -> return // pending; wait for the final response (still counts toward overall timeout)
            else -> config.rejected = true // any other result is a hard failure here
        }
        configRequests.remove(signalId)
        config.signal()
    }

    private fun onDisconnectionRequest(signalId: Int, payload: ByteArray) {
        if (payload.size < 4) return
        // The peer's DCID is our local CID. The response echoes both CIDs in the order they
        // arrived.
        val dcid = payload.readU16(0) ?: return
        val scid = payload.readU16(2) ?: return
        val response = byteArrayOf(
            0x07, // Disconnection Response
            signalId.toByte(),
            0x04, 0x00,
        ) + u16le(dcid) + u16le(scid)
        hci.sendAcl(aclHandle, HciProtocol.encodeL2cap(HciProtocol.L2CAP_CID_SIGNALING, response))
        // Stops dispatch for this CID. A later frame for it is logged as unknown; a connect still
        // configuring it is released and fails.
        channels.remove(dcid)
        configurations.remove(dcid)?.done?.countDown()
        dataHandlers.remove(dcid)
        Log.i(TAG, "L2CAP channel 0x${dcid.toString(16)} disconnected by peer")
    }

    /**
     * Tear down [channel] locally (Disconnection Request) and stop
     * dispatching at the L2CAP layer. The remote's Disconnection Response
     * is not waited for.
     */
    fun disconnect(channel: Channel) {
        // Sent without waiting, and state is dropped either way. The matching Disconnection
        // Response is skipped in onSignaling.
        val signalId = nextSignalId()
        val payload = byteArrayOf(
            0x06, // Disconnection Request
            signalId.toByte(),
            0x04, 0x00,
        ) + u16le(channel.remoteCid) + u16le(channel.localCid)
        hci.sendAcl(aclHandle, HciProtocol.encodeL2cap(HciProtocol.L2CAP_CID_SIGNALING, payload))
        channels.remove(channel.localCid)
        // Releasing the latch wakes an exchangeConfig still waiting on this channel, and it then
        // returns false.
        configurations.remove(channel.localCid)?.done?.countDown()
        dataHandlers.remove(channel.localCid)
    }

    fun close() {
        // Set first so connect and send refuse new work while teardown runs.
        closed = true
        // A snapshot of the keys, since disconnect removes entries while the loop walks them.
        val toClose = channels.keys.toList()
        for (cid in toClose) {
            // runCatching keeps one failing disconnect from stopping the rest of the teardown.
            channels[cid]?.let { runCatching { disconnect(it) } }
        }
        channels.clear()
        dataHandlers.clear()
        // Wakes every thread blocked in connect. Those calls then fail on the result check or the
        // closed check in exchangeConfig.
        pendingConnects.values.forEach { it.done.countDown() }
        pendingConnects.clear()
        configurations.values.forEach { it.done.countDown() }
        configurations.clear()
        configRequests.clear()
    }
}
