package com.evvelin.xcertplay.usbbt

import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.min

/**
 * RFCOMM multiplexer (TS 07.10) over an L2CAP channel.
 *
 * Handles session setup (SABM/UA on DLCI 0), DLC setup (PN, SABM/UA, MSC), credit-based
 * UIH data transfer and teardown (DISC → UA; a DISC on DLCI 0 closes the whole layer).
 */
class RfcommLayer(
    private val l2cap: L2capLayer,
    private val channel: L2capLayer.Channel,
    /** True if WE opened the session (initiator-side DLCI bit). */
    private val initiator: Boolean = true,
) {
    data class Dlc(val serverChannel: Int, val dlci: Int)

    sealed class RfcommResult<out T> {
        data class Ok<T>(val value: T) : RfcommResult<T>()
        data class Failed(val reason: String) : RfcommResult<Nothing>()
    }

    companion object {
        private const val TAG = "RfcommLayer"
        private const val HANDSHAKE_TIMEOUT_MS = 5_000L
        /** Max RFCOMM UIH payload per frame (bytes). */
        private const val MAX_UIH_PAYLOAD = 100
        /** Initial credit window in each direction. */
        private const val INITIAL_CREDITS = 7
        /** Replenish the peer's TX credit when our RX credit falls to/below this. */
        private const val CREDIT_REPLENISH_THRESHOLD = 3
    }

    // live UA waiter keyed by the RFCOMM dlci awaiting it
    private val pendingUa = ConcurrentHashMap<Int, CountDownLatch>()
    private val refusedDlcs = ConcurrentHashMap.newKeySet<Int>() // dlcis the peer rejected with DM
    private val pendingPn = ConcurrentHashMap<Int, CountDownLatch>() // by dlci, for PN response
    private val dataHandlers = ConcurrentHashMap<Int, (ByteArray) -> Unit>()
    private val dlcFlows = ConcurrentHashMap<Int, DlcFlowControl>()

    val activeDlcs = ConcurrentHashMap<Int, Dlc>() // by server channel
    @Volatile private var sessionOpen = false
    @Volatile private var closed = false

    /** Invoked when the peer opens a DLC toward us (inbound SABM on a non-zero dlci). */
    var onDlcOpened: ((Dlc) -> Unit)? = null

    init {
        l2cap.onData(channel) { onRfcommFrame(it) }
    }

    /** Address field: bit0=EA, bit1=C/R, bits2..7=DLCI. */
    private fun addressField(dlci: Int, command: Boolean): Byte {
        val cr = if (command == initiator) 2 else 0 // C/R follows initiator role
        return (1 or cr or (dlci shl 2)).toByte()
    }

    /** Length field: single byte `(len<<1)|1` for <=127, else two bytes mask 0x7F. */
    private fun lengthField(len: Int): ByteArray =
        if (len <= 127) byteArrayOf(((len shl 1) or 1).toByte())
        else byteArrayOf(((len and 0x7F) shl 1).toByte(), (len ushr 7).toByte())

    /** TS 07.10 FCS (reversed CRC-8, poly 0xE0). `len` = covered length (2 for UIH). */
    private fun fcs(bytes: ByteArray, len: Int = bytes.size): Byte {
        var fcs = 0xFF
        for (i in 0 until min(len, bytes.size)) {
            fcs = fcs xor (bytes[i].toInt() and 0xFF)
            repeat(8) {
                val lsb = fcs and 1; fcs = fcs ushr 1
                if (lsb != 0) fcs = fcs xor 0xE0
            }
        }
        return (0xFF - fcs).toByte() // 255 - fcs
    }

    private fun buildFrame(dlci: Int, control: Int, data: ByteArray = ByteArray(0), credits: Int? = null, command: Boolean = true, pf: Boolean = false): ByteArray {
        val address = addressField(dlci, command)
        val isUih = (control and 0xEF) == 0xEF
        val cf = control and 0xEF or (if (pf || credits != null) 0x10 else 0)
        val length = lengthField(data.size)
        val fcsInput = byteArrayOf(address, cf.toByte()) + length
        val fcs = fcs(fcsInput, if (isUih) 2 else fcsInput.size)
        return fcsInput +
            (credits?.let { byteArrayOf((it and 0xFF).toByte()) } ?: ByteArray(0)) +
            data + byteArrayOf(fcs)
    }

    private fun sendFrame(dlci: Int, control: Int, data: ByteArray = ByteArray(0), credits: Int? = null, command: Boolean = true, pf: Boolean = false): Boolean {
        if (closed) return false
        return l2cap.send(channel, buildFrame(dlci, control, data, credits, command, pf))
    }

    // -- opening -------------------------------------------------------------

    /** Open the RFCOMM session: SABM dlci 0 → UA. Idempotent. */
    @Throws(InterruptedException::class)
    fun openSession(): RfcommResult<Unit> {
        if (sessionOpen) return RfcommResult.Ok(Unit)
        if (closed) return RfcommResult.Failed("RFCOMM closed")
        val latch = CountDownLatch(1)
        refusedDlcs.remove(0)
        pendingUa[0] = latch
        try {
            if (!sendFrame(dlci = 0, control = HciProtocol.RFCOMM_SABM, command = true, pf = true)) {
                return RfcommResult.Failed("failed to send SABM (session)")
            }
            if (!latch.await(HANDSHAKE_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                return RfcommResult.Failed("SABM/UA timeout (session)")
            }
            if (closed || refusedDlcs.contains(0)) {
                return RfcommResult.Failed("RFCOMM session refused or closed")
            }
        } finally { pendingUa.remove(0) }
        sessionOpen = true
        Log.i(TAG, "RFCOMM session open")
        return RfcommResult.Ok(Unit)
    }

    /**
     * Open a DLC for [serverChannel]:
     * session → PN (MCC type 0x20) → SABM(data dlci) → UA, then send MSC (type 0x38).
     * Returns the [Dlc] to use with [send]/[onData], or Failed.
     */
    @Throws(InterruptedException::class)
    fun openDlc(serverChannel: Int): RfcommResult<Dlc> {
        activeDlcs[serverChannel]?.let { return RfcommResult.Ok(it) }
        when (val s = openSession()) { is RfcommResult.Failed -> return s; else -> Unit }

        val dlci = HciProtocol.rfcommDlci(serverChannel, initiator)

        // 1) PN over MCC (on session dlci 0)
        val pnLatch = CountDownLatch(1)
        pendingPn[dlci] = pnLatch
        // DLCI, I/CL 0xF0 (UIH frames, credit-based flow), priority 7, T1 0, N1 504 (u16 LE), N2 0,
        // initial credits K.
        val pnValue = byteArrayOf(dlci.toByte(), 0xF0.toByte(), 7, 0, 0xF8.toByte(), 0x01, 0, INITIAL_CREDITS.toByte())
        try {
            if (!sendFrame(dlci = 0, control = HciProtocol.RFCOMM_UIH, data = mccFrame(HciProtocol.RFCOMM_MCC_PN, pnValue, command = true))) {
                return RfcommResult.Failed("failed to send PN (ch=$serverChannel)")
            }
            if (!pnLatch.await(HANDSHAKE_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                Log.w(TAG, "PN timeout (ch=$serverChannel); continuing without negotiation")
            }
        } finally { pendingPn.remove(dlci) }

        // 2) SABM on the data dlci → UA
        val latch = CountDownLatch(1)
        refusedDlcs.remove(dlci)
        pendingUa[dlci] = latch
        try {
            if (!sendFrame(dlci, HciProtocol.RFCOMM_SABM, command = true, pf = true)) {
                return RfcommResult.Failed("failed to send SABM (ch=$serverChannel)")
            }
            if (!latch.await(HANDSHAKE_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                return RfcommResult.Failed("SABM/UA timeout (ch=$serverChannel)")
            }
            if (closed || refusedDlcs.contains(dlci)) {
                return RfcommResult.Failed("RFCOMM DLC refused or closed (ch=$serverChannel)")
            }
        } finally { pendingUa.remove(dlci) }

        // 3) MSC (MCC type 0x38)
        // DLCI octet (EA and bit 2 set), then V.24 signals: EA, RTC, RTR, DV.
        sendFrame(dlci = 0, control = HciProtocol.RFCOMM_UIH, data = mccFrame(HciProtocol.RFCOMM_MCC_MSC, byteArrayOf(((dlci shl 2) or 3).toByte(), 0x8D.toByte()), command = true))

        val dlc = Dlc(serverChannel, dlci)
        activeDlcs[serverChannel] = dlc
        Log.i(TAG, "RFCOMM DLC open: ch=$serverChannel$dlci")
        return RfcommResult.Ok(dlc)
    }

    private fun mccFrame(type: Int, value: ByteArray, command: Boolean = true): ByteArray {
        val header = ((((type and 0x3F) shl 2) or (if (command) 2 else 0) or 1)).toByte()
        return byteArrayOf(header) + lengthField(value.size) + value
    }

    // -- data ----------------------------------------------------------------

    /**
     * Send data on a DLC as UIH frames of at most [MAX_UIH_PAYLOAD] bytes, waiting up to
     * the default timeout for a TX credit before each frame.
     */
    fun send(dlc: Dlc, data: ByteArray): Boolean {
        if (closed) return false
        val flow = flowOf(dlc.dlci)
        var off = 0
        while (off < data.size) {
            val end = Math.min(off + MAX_UIH_PAYLOAD, data.size)
            if (!flow.takeTxCredit()) return false
            if (!sendFrame(dlc.dlci, HciProtocol.RFCOMM_UIH, data.copyOfRange(off, end), credits = null, pf = false)) return false
            off = end
        }
        return true
    }

    /** The DLC's credit ledger, made on first use; its top-ups go out as credit-only UIH frames. */
    private fun flowOf(dlci: Int): DlcFlowControl =
        dlcFlows.getOrPut(dlci) { DlcFlowControl(dlci) { credits -> sendFrame(dlci, HciProtocol.RFCOMM_UIH, ByteArray(0), credits = credits, pf = false) } }

    fun onData(dlc: Dlc, handler: (ByteArray) -> Unit) {
        dataHandlers[dlc.dlci] = handler
    }

    // -- teardown ------------------------------------------------------------

    fun close() {
        closed = true
        pendingUa.values.forEach { it.countDown() }; pendingUa.clear()
        pendingPn.values.forEach { it.countDown() }; pendingPn.clear()
        dataHandlers.clear()
        activeDlcs.clear()
        dlcFlows.values.forEach { it.release() }; dlcFlows.clear()
    }

    // -- frame parsing -------------------------------------------------------

    /** One inbound RFCOMM frame: [address][ctrl][len][..][fcs]. */
    fun onRfcommFrame(payload: ByteArray) {
        if (payload.size < 4) return
        var i = 0
        val address = payload[i++].toInt() and 0xFF
        if (address and 1 == 0) return // bit0 must be 1 (EA)
        val dlci = (address ushr 2) and 0x3F
        val control = payload[i++].toInt() and 0xFF
        val plf = control and 0x10 // P/F bit
        val frameType = control and 0xEF // strip P/F
        // length field, width by EA bit
        val len1 = payload[i].toInt() and 0xFF
        val length: Int
        if (len1 and 1 == 1) { length = len1 ushr 1; i += 1 }
        else {
            if (i + 1 >= payload.size) return
            length = (len1 ushr 1) or ((payload[i + 1].toInt() and 0xFF) shl 7)
            i += 2
        }
        if (payload.size - i - 1 < length) { Log.w(TAG, "truncated RFCOMM frame (dlci=$dlci expected=$length remaining=${payload.size - i - 1})"); return }

        // FCS: UIH covers 2 bytes, others cover addr+ctrl+len
        val covered = if (frameType == HciProtocol.RFCOMM_UIH) 2 else i
        val expectFcs = fcs(payload, covered)
        val actualFcs = payload[payload.size - 1]
        if (expectFcs != actualFcs) { Log.w(TAG, "RFCOMM FCS mismatch (dlci=$dlci expected=0x%02X actual=0x%02X)".format(expectFcs, actualFcs)); return }
        val payloadStart = i
        // a credit byte precedes the body on UIH frames with P/F set on a data dlci
        val inlineCredits = if (frameType == HciProtocol.RFCOMM_UIH && plf != 0 && dlci != 0 && payload.size - payloadStart - 1 == length + 1) payload[payloadStart].toInt() and 0xFF else null
        val bodyStart = payloadStart + (if (inlineCredits != null) 1 else 0)
        val body = payload.copyOfRange(bodyStart, bodyStart + length)

        when (frameType) {
            HciProtocol.RFCOMM_SABM -> { // SABM from the PEER
                sendFrame(dlci, HciProtocol.RFCOMM_UA, command = false, pf = true) // → UA
                if (dlci == 0) { sessionOpen = true }
                else {
                    // peer opening a DLC: channel = dlci/2
                    val ch = dlci ushr 1
                    val d = Dlc(ch, dlci)
                    activeDlcs[ch] = d
                    Log.i(TAG, "Inbound RFCOMM DLC opened: ch=$ch$dlci")
                    onDlcOpened?.invoke(d)
                }
            }
            HciProtocol.RFCOMM_UA -> {
                pendingUa[dlci]?.countDown()
                if (dlci != 0) Log.i(TAG, "$dlci)")
            }
            HciProtocol.RFCOMM_UIH -> {
                if (dlci == 0) { onMcc(body); return }
                val f = flowOf(dlci)
                inlineCredits?.let(f::addTxCredits)
                if (body.isNotEmpty()) { dataHandlers[dlci]?.let { cb -> runCatching { cb(body) }.onFailure { Log.w(TAG, "RFCOMM data handler failed", it) } }; f.consumeRxCredit() }
            }
            HciProtocol.RFCOMM_DISC -> { // → UA
                Log.i(TAG, "DISC received (dlci=$dlci); answering UA")
                sendFrame(dlci, HciProtocol.RFCOMM_UA, command = false, pf = true)
                if (dlci == 0) { sessionOpen = false; close() } else { activeDlcs.remove(dlci ushr 1); dataHandlers.remove(dlci); dlcFlows.remove(dlci) }
            }
            HciProtocol.RFCOMM_DM -> { Log.w(TAG, "$dlci); peer refused"); refusedDlcs.add(dlci); pendingUa[dlci]?.countDown() }
            else -> Log.w(TAG, "unhandled RFCOMM frameType 0x${frameType.toString(16)}")
        }
    }

    private fun onMcc(data: ByteArray) {
        if (data.size < 2) return
        val octet0 = data[0].toInt() and 0xFF
        val type = (octet0 ushr 2) and 0x3F
        val command = octet0 and 2 != 0
        // single-byte length form only
        val vlen = (data[1].toInt() and 0xFF) ushr 1
        val value = if (2 + vlen <= data.size) data.copyOfRange(2, 2 + vlen) else return
        when (type) {
            HciProtocol.RFCOMM_MCC_PN -> {
                if (value.isNotEmpty()) {
                    val dlci = value[0].toInt() and 0x3F
                    // CL 0xF in a command asks for credit-based flow and 0xE in a reply grants it;
                    // K (octet 8) is the credits the peer gives us. Without it the ledger is bypassed.
                    flowOf(dlci).apply {
                        creditBased = value.size >= 2 && (value[1].toInt() and 0xF0) == (if (command) 0xF0 else 0xE0)
                        if (creditBased && value.size >= 8) txCredits = value[7].toInt() and 0x07
                    }
                    if (command) {
                        // Reply echoing the peer's N1 (capped at 504) and priority; grant
                        // INITIAL_CREDITS only if the peer asked for credit-based flow (CL = 0xF).
                        val cl = if (value.size >= 2) (value[1].toInt() and 0xF0) ushr 4 else 0
                        val peerN1 = if (value.size >= 6) (value[4].toInt() and 0xFF) or ((value[5].toInt() and 0xFF) shl 8) else 504
                        val negotiatedN1 = min(peerN1, 504)
                        val creditBased = cl == 15
                        val replyCl = if (creditBased) 0xE0 else 0
                        val replyCredits = if (creditBased) INITIAL_CREDITS else 0
                        val priority = if (value.size >= 3) value[2].toInt() and 0x3F else 0
                        val pn = byteArrayOf(dlci.toByte(), replyCl.toByte(), priority.toByte(),
                            0, (negotiatedN1 and 0xFF).toByte(), (negotiatedN1 ushr 8 and 0xFF).toByte(), 0, replyCredits.toByte())
                        sendFrame(0, HciProtocol.RFCOMM_UIH, mccFrame(HciProtocol.RFCOMM_MCC_PN, pn, command = false))
                    } else pendingPn[dlci]?.countDown() // PN reply
                }
            }
            HciProtocol.RFCOMM_MCC_MSC -> {
                if (command) {
                    // echo the peer's signals back as the response
                    sendFrame(0, HciProtocol.RFCOMM_UIH, mccFrame(HciProtocol.RFCOMM_MCC_MSC, value, command = false))
                } // responses: nothing further needed for our purposes
            }
            else -> Log.w(TAG, "unhandled RFCOMM MCC type 0x${type.toString(16)} (command=$command)")
        }
    }

    /** Per-DLC RFCOMM credit accounting for both directions:
     *  `send` spends peer TX credits, and inbound data frames consume RX credits which are
     *  topped up once they fall to the replenish threshold. Without credit-based flow the ledger is bypassed. */
    private class DlcFlowControl(val dlci: Int, private val sendTopUp: (Int) -> Unit) {
        @Volatile
        var creditBased = true
        var rxCredits = INITIAL_CREDITS
        var txCredits = INITIAL_CREDITS
        private val lock = Object()

        fun addTxCredits(credits: Int) = synchronized(lock) { txCredits += credits; lock.notifyAll() }

        fun consumeRxCredit() {
            var topUp = 0
            synchronized(lock) { if (creditBased) { rxCredits = max(0, rxCredits - 1); if (rxCredits <= CREDIT_REPLENISH_THRESHOLD) { topUp = INITIAL_CREDITS - rxCredits; rxCredits += topUp } } }
            if (topUp > 0) sendTopUp(topUp)
        }

        fun takeTxCredit(timeoutMs: Long = 1_000): Boolean {
            if (!creditBased) return true
            val deadline = System.currentTimeMillis() + timeoutMs
            synchronized(lock) {
                while (txCredits <= 0) {
                    val wait = deadline - System.currentTimeMillis()
                    if (wait <= 0) return false
                    try { lock.wait(wait) } catch (e: InterruptedException) { Thread.currentThread().interrupt(); return false }
                }
                txCredits--
                return true
            }
        }

        fun release() = synchronized(lock) { lock.notifyAll() }
    }
}
