/*
 * Bridges an NCM USB link to a userspace lwIP stack. It handles IPv6 neighbor discovery and mDNS
 * answers itself and passes the remaining inbound traffic to lwIP. After start(), a receive thread
 * reads Ethernet frames, answers neighbor solicitations, router solicitations and matched mDNS
 * queries, and hands every other IPv6 frame to the native stack. All outbound frames, whether
 * built here or emitted by lwIP through its tx callback, go into one bounded queue that a single
 * transmit thread drains to the USB device, so the receive thread never blocks on a write. A
 * shared running flag gates both loops and all enqueueing; close() clears it, joins the threads,
 * then destroys the native stack and closes the device.
 */
package com.evvelin.xcertplay.network

import android.util.Log
import com.evvelin.xcertplay.transport.EthernetIpv6Codec
import com.evvelin.xcertplay.transport.NcmUsbBridge
import java.io.Closeable
import java.io.IOException
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Owns the two worker threads and the native stack; start() may succeed only once, and close()
 * does its work only on the first call. mdnsResponder can be set or replaced while running,
 * because the receive loop reads it once per frame.
 */
internal class LwipNcmBridge(
    private val ncm: NcmUsbBridge,
    private val hostMac: ByteArray,
    private val hostLinkLocal: String,
    private val onDebugLog: (String) -> Unit = {},
    private val onError: (Throwable) -> Unit,
    @Volatile var mdnsResponder: WiredMdnsResponder? = null,
) : Closeable {
    init {
        // The MAC is copied into every built frame as the Ethernet source, so a different length
        // would produce malformed headers.
        require(hostMac.size == 6) { "hostMac must be 6 bytes" }
    }

    // Raw address bytes, compared byte-for-byte against neighbor solicitation targets and TCP
    // destinations, and used as the target of this host's own advertisements.
    private val hostLinkLocalBytes = InetAddress.getByName(hostLinkLocal).address
    // A second address that is answered for and counted as local exactly like hostLinkLocalBytes.
    private val fe80_1_Bytes = byteArrayOf(
        0xfe.toByte(), 0x80.toByte(), 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0x01,
    )
    // Destination IP for DAD replies, for router advertisements without an explicit target and for
    // every unsolicited neighbor advertisement.
    private val allNodesIpv6 = byteArrayOf(
        0xff.toByte(), 0x02, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0x01,
    )
    // Last-resort Ethernet destination when neither a caller MAC nor a learned peerMac is
    // available.
    private val allNodesMac = byteArrayOf(0x33, 0x33, 0, 0, 0, 1)

    private var ncmRxThread: Thread? = null
    private var ncmTxThread: Thread? = null
    // Each budget is decremented on use and touched only by the receive thread; it caps how many
    // diagnostic lines one kind of event can emit, so a busy link cannot flood the log.
    private var inboundLogBudget = 16
    private var reportInboundBudget = 8
    private var reportTcpBudget = 8
    private var mdnsAnswerLogBudget = 6
    private var unmatchedMdnsLogBudget = 6

    // Cumulative mDNS counters, read by mdnsDiagSummary for the periodic and closing summaries.
    private val mdnsAnswerCalls = AtomicInteger(0)
    private val mdnsAnsweredQueries = AtomicInteger(0)
    private val mdnsTxSent = AtomicInteger(0)
    private val mdnsTxDropped = AtomicInteger(0)
    private val mdnsUnmatchedQueries = AtomicInteger(0)

    // Counts inbound TCP frames handed to lwIP; the value 1 triggers the one-time first-packet
    // log.
    val injectedTcpPackets = AtomicInteger(0)
    private var lwipInjectLogBudget = 8
    private var loggedInbound = false
    // Ethernet source of the most recent IPv6 frame, overwritten on every frame; it stays null
    // until the first one arrives, which keeps the idle loop sending unforced advertisements.
    @Volatile private var peerMac: ByteArray? = null
    // Time of the last advertisement that passed the rate limit, forced or not.
    @Volatile private var lastNaTimeNanos: Long = 0L
    @Volatile private var lastUnmatchedName: String? = null

    private fun mdnsDiagSummary(): String {
        val calls = mdnsAnswerCalls.get()
        val answered = mdnsAnsweredQueries.get()
        return "ncm mdns diag calls=$calls" +
            " answered=$answered" +
            " txSent=${mdnsTxSent.get()}" +
            " txDropped=${mdnsTxDropped.get()}" +
            " unmatched=${mdnsUnmatchedQueries.get()}" +
            (lastUnmatchedName?.let { " lastUnmatched=$it" } ?: "")
    }

    private fun maybeLogMdnsDiag() {
        // Logs a summary whenever answered plus unmatched reaches a multiple of
        // MDNS_DIAG_LOG_EVERY. For example, 3 answered and 2 unmatched gives 5 and logs, while 6
        // does not. It is called right after one counter grows, so each multiple is hit once.
        val total = mdnsAnsweredQueries.get() + mdnsUnmatchedQueries.get()
        if (total > 0 && total % MDNS_DIAG_LOG_EVERY == 0) {
            val summary = mdnsDiagSummary()
            Log.i(TAG, summary)
            runCatching { onDebugLog(summary) }
        }
    }

    private val running = AtomicBoolean(false)
    // Bounded so a stalled device drops frames instead of growing memory; offer() never blocks.
    private val txQueue = LinkedBlockingQueue<ByteArray>(TX_QUEUE_CAPACITY)
    private val droppedTxFrames = AtomicInteger(0)
    private var txDropLogBudget = 4

    // The native stack calls onLwipTxFrame with each Ethernet frame it wants sent.
    private val lwipNative = LwipNcmNative(tx = this::onLwipTxFrame)

    fun start() {
        // Running is set first so the advertisement below and both thread loops pass their running
        // checks.
        check(running.compareAndSet(false, true)) { "bridge is already started" }
        // Emptied before anything is queued, so the advertisement below and the first received
        // frames' replies go out.
        txQueue.clear()
        if (!lwipNative.create(hostMac, hostLinkLocal)) {
            val e = IOException("Failed to initialize userspace lwIP stack")
            onError(e)
            throw e
        }

        // Announces the host address at once; force skips the rate limit.
        sendUnsolicitedNeighborAdvertisement(force = true)

        ncmRxThread = Thread(
            ::runNcmRx,
            "ncm-lwip-rx",
        ).also {
            // Daemon threads do not keep the process alive if close() is never called.
            it.isDaemon = true
            it.start()
        }

        ncmTxThread = Thread(
            ::runNcmTx,
            "ncm-lwip-tx",
        ).also {
            it.isDaemon = true
            it.start()
        }
    }

    val stalePortTcpPackets = AtomicInteger(0)
    private var stalePortLogBudget = 4

    // TCP ports the current session has registered a listener on; inbound TCP
    // packets for other ports are counted and logged as stale-session traffic.
    private val registeredTcpPorts: ConcurrentHashMap.KeySetView<Int, Boolean> = ConcurrentHashMap.newKeySet()

    fun registerPort(
        port: Int,
        isTcp: Boolean,
    ) {
        // The native stack is told first. Only TCP ports are tracked locally, for the
        // stale-session check in the receive loop, and registering a port twice leaves the set
        // unchanged.
        lwipNative.registerPort(port, isTcp)
        if (isTcp) registeredTcpPorts.add(port)
    }

    private fun enqueueTxFrame(
        frame: ByteArray,
        tag: String = "lwip",
    ): Boolean {
        // Frames offered after a stop are refused but not counted in droppedTxFrames.
        if (!running.get()) return false
        val ok = txQueue.offer(frame)
        if (!ok) {
            droppedTxFrames.incrementAndGet()
            if (txDropLogBudget > 0) {
                txDropLogBudget--
                runCatching { onDebugLog("ncm $tag tx queue full; dropping frame bytes=${frame.size}") }
            }
        }
        return ok
    }

    internal fun onLwipTxFrame(frame: ByteArray) {
        enqueueTxFrame(frame, "lwip")
    }

    private fun runNcmTx() {
        try {
            while (running.get()) {
                // The poll timeout lets the loop notice running turning false within
                // TX_POLL_MILLIS, even when nothing is queued.
                val frame = txQueue.poll(TX_POLL_MILLIS, TimeUnit.MILLISECONDS) ?: continue
                try {
                    // A failed send is only logged; that frame is lost and the loop goes on with
                    // the next one.
                    ncm.send(frame, WRITE_TIMEOUT_MILLIS)
                } catch (e: Exception) {
                    Log.w(TAG, "ncm send lwip tx frame failed: ${e.message}")
                }
            }
        } catch (_: InterruptedException) {
            // An interrupt, such as the one join() sends to a thread that outlives its timeout,
            // ends the loop, and the interrupt flag is restored.
            Thread.currentThread().interrupt()
        }
    }

    private fun runNcmRx() {
        try {
            while (running.get()) {
                // A null result means a timeout, which lets the loop recheck running every
                // READ_TIMEOUT_MILLIS.
                val frame = ncm.recv(READ_TIMEOUT_MILLIS)
            if (frame == null) {
                // Until any IPv6 frame has been seen, each idle timeout retries an unforced
                // advertisement. With 200 ms reads and 500 ms spacing, that is about every third
                // timeout.
                if (peerMac == null) {
                    sendUnsolicitedNeighborAdvertisement(force = false)
                }
                continue
            }
                // Non-IPv6 or unparseable frames are dropped here and never reach lwIP.
                val ipv6 = EthernetIpv6Codec.parseIpv6View(frame) ?: continue
                peerMac = ipv6.sourceMac
                val ns = EthernetIpv6Codec.parseNeighborSolicitation(frame, ipv6.payloadOffset, ipv6.payloadLength)
                if (ns != null) {
                    // An all-zero source marks duplicate address detection. That probe has no
                    // address to reply to, so the answer goes to the all-nodes addresses and is
                    // flagged unsolicited.
                    val isDad = ns.sourceIp.all { it == 0.toByte() }
                    val targetMatch = ns.targetIp.contentEquals(hostLinkLocalBytes) ||
                        ns.targetIp.contentEquals(fe80_1_Bytes)
                    // Tests for a link-local target: the first byte is 0xfe and the top two bits
                    // of the second byte are 10. So fe80 and febf pass, but fec0 does not.
                    val isPeerLinkLocal = ns.targetIp[0].toInt() and 0xff == 0xfe &&
                        ns.targetIp[1].toInt() and 0xc0 == 0x80
                    // Outside DAD, also answer for other link-local targets than the sender's own address.
                    val shouldReply = targetMatch || (!isDad && isPeerLinkLocal && !ns.targetIp.contentEquals(ns.sourceIp))
                    if (shouldReply) {
                        // Prefers the link-layer address carried in the solicitation and falls
                        // back to the frame's Ethernet source.
                        val dstMac = if (isDad) allNodesMac else (ns.sourceMac ?: ipv6.sourceMac)
                        val dstIp = if (isDad) allNodesIpv6 else ns.sourceIp
                        enqueueTxFrame(
                            EthernetIpv6Codec.buildNeighborAdvertisement(
                                sourceMac = hostMac,
                                targetMac = dstMac,
                                targetIp = ns.targetIp,
                                destinationIp = dstIp,
                                solicited = !isDad,
                            ),
                            "na-reply",
                        )
                        val replyMsg = "ncm replied ${if (isDad) "unsolicited" else "solicited"} NA for ${runCatching { InetAddress.getByAddress(ns.targetIp).hostAddress }.getOrDefault("unknown")} to ${runCatching { InetAddress.getByAddress(dstIp).hostAddress }.getOrDefault("unknown")} (${macString(dstMac)})"
                        Log.i(TAG, replyMsg)
                        runCatching { onDebugLog(replyMsg) }
                        // A solicitation that was answered is consumed and never reaches mDNS or
                        // lwIP.
                        continue
                    } else {
                        // Reached for any solicitation that is not answered, DAD or not; the frame
                        // then continues to the mDNS and lwIP steps below.
                        val dadMsg = "ncm ignoring DAD NS for peer candidate ${runCatching { InetAddress.getByAddress(ns.targetIp).hostAddress }.getOrDefault("unknown")}"
                        Log.d(TAG, dadMsg)
                    }
                }
                // Read once, so a concurrent change of mdnsResponder cannot swap responders in the
                // middle of a frame.
                val responder = mdnsResponder
                val mdnsFrames = responder?.let {
                    mdnsAnswerCalls.incrementAndGet()
                    it.answerFrames(
                        frame,
                        ipv6.payloadOffset,
                        ipv6.payloadLength,
                        hostMac,
                        ipv6.sourceMac,
                    )
                } ?: emptyList()
                // An answered query is consumed. Its replies are queued, the querier gets a router
                // advertisement and a forced neighbor advertisement, and the frame is not passed
                // to lwIP.
                if (mdnsFrames.isNotEmpty()) {
                    mdnsAnsweredQueries.incrementAndGet()
                    var enqueued = 0
                    for (mdnsFrame in mdnsFrames) {
                        if (enqueueTxFrame(mdnsFrame, "mdns")) {
                            mdnsTxSent.incrementAndGet()
                            enqueued++
                        } else {
                            mdnsTxDropped.incrementAndGet()
                        }
                    }
                    if (enqueued < mdnsFrames.size) {
                        runCatching { onDebugLog("ncm mdns answer TX dropped enqueued=$enqueued of=${mdnsFrames.size} ${mdnsDiagSummary()}") }
                    }
                    if (mdnsAnswerLogBudget > 0) {
                        mdnsAnswerLogBudget--
                        val totalLen = mdnsFrames.sumOf { it.size }
                        val msg = "WIRED-CHAIN [15/16] mDNS _airplay query answered frames=${mdnsFrames.size} bytes=$totalLen enqueued=$enqueued"
                        Log.i(TAG, msg)
                        runCatching { onDebugLog(msg) }
                    }
                    maybeLogMdnsDiag()
                    sendRouterAdvertisement(ipv6.sourceMac)
                    sendUnsolicitedNeighborAdvertisement(force = true, targetMac = ipv6.sourceMac)
                    continue
                }
                // Unmatched queries are only counted and logged; unlike answered ones, the frame
                // falls through to lwIP.
                responder?.unmatchedQueryName(
                    frame,
                    ipv6.payloadOffset,
                    ipv6.payloadLength,
                )?.let { name ->
                    mdnsUnmatchedQueries.incrementAndGet()
                    lastUnmatchedName = name
                    if (unmatchedMdnsLogBudget > 0) {
                        unmatchedMdnsLogBudget--
                        runCatching { onDebugLog("ncm wired mdns query not answered name=$name") }
                    }
                    maybeLogMdnsDiag()
                }

                // On the first IPv6 frame that gets this far, the peer is sent a router
                // advertisement and a forced neighbor advertisement, once only.
                if (!loggedInbound) {
                    loggedInbound = true
                    val firstInbound = "ncm first inbound ipv6 bytes=${ipv6.payloadLength} peer=${macString(ipv6.sourceMac)}"
                    Log.i(TAG, firstInbound)
                    runCatching { onDebugLog(firstInbound) }
                    sendRouterAdvertisement(ipv6.sourceMac)
                    sendUnsolicitedNeighborAdvertisement(force = true, targetMac = ipv6.sourceMac)
                }
                if (inboundLogBudget > 0) {
                    inboundLogBudget--
                    Log.i(TAG, "ncm inbound ${summary(frame, ipv6.payloadOffset)}")
                }
                // Reads the Next Header byte at offset 6 of the 40-byte fixed IPv6 header. It is
                // -1 when the packet is shorter, so no protocol branch below matches.
                val nextHeader = if (ipv6.payloadLength >= 40) frame[ipv6.payloadOffset + 6].toInt() and 0xff else -1
                // TCP frames draw from their own budget first and fall back to the general one
                // once it is spent.
                if (nextHeader == 6 && reportTcpBudget > 0) {
                    reportTcpBudget--
                    runCatching { onDebugLog("ncm inbound diag ${diagnosticSummary(frame, ipv6.payloadOffset)}") }
                } else if (reportInboundBudget > 0) {
                    reportInboundBudget--
                    runCatching { onDebugLog("ncm inbound diag ${diagnosticSummary(frame, ipv6.payloadOffset)}") }
                }
                // ICMPv6 type 133 in the first payload byte is a Router Solicitation. The reply
                // goes to the solicitor's source IP, copied from header bytes 8 to 24, rather than
                // to the all-nodes group.
                if (nextHeader == 58 && ipv6.payloadLength >= 48 && frame[ipv6.payloadOffset + 40].toInt() and 0xff == 133) {
                    Log.i(TAG, "ncm inbound Router Solicitation from iPhone; sending RA and NA")
                    runCatching { onDebugLog("ncm inbound RS from peer ${macString(ipv6.sourceMac)}; sending RA") }
                    val rsSource = frame.copyOfRange(ipv6.payloadOffset + 8, ipv6.payloadOffset + 24)
                    sendRouterAdvertisement(ipv6.sourceMac, rsSource)
                    sendUnsolicitedNeighborAdvertisement(force = true, targetMac = ipv6.sourceMac)
                }
                val isTcpPacket = nextHeader == 6
                if (isTcpPacket) {
                    val tcpInbound = injectedTcpPackets.incrementAndGet()
                    if (tcpInbound == 1) {
                        Log.i(TAG, "WIRED-CHAIN [16/16] first TCP packet passed to lwIP (iPhone -> 7000)")
                        runCatching { onDebugLog("WIRED-CHAIN [16/16] first TCP packet passed to lwIP (iPhone -> 7000)") }
                    }

                    // Count TCP packets addressed at ports not registered
                    // for this session; they are still passed to lwIP.
                    if (ipv6.payloadLength >= 44 && registeredTcpPorts.isNotEmpty()) {
                        // Bytes 42 and 43 hold the TCP destination port; for example, 0x1b and
                        // 0x58 give 7000.
                        val dstPort = ((frame[ipv6.payloadOffset + 42].toInt() and 0xff) shl 8) or
                            (frame[ipv6.payloadOffset + 43].toInt() and 0xff)
                        if (dstPort !in registeredTcpPorts) {
                            val count = stalePortTcpPackets.incrementAndGet()
                            if (stalePortLogBudget > 0) {
                                stalePortLogBudget--
                                runCatching {
                                    onDebugLog("ncm stale-session tcp dstPort=$dstPort count=$count (no listener this session)")
                                }
                            }
                        }
                    }
                }
                // Every frame not consumed above reaches lwIP, including unanswered neighbor
                // solicitations and unmatched mDNS queries.
                lwipNative.inputFrame(frame)
                if (isTcpPacket && lwipInjectLogBudget > 0) {
                    lwipInjectLogBudget--
                    val dstPort = if (ipv6.payloadLength >= 44) {
                        ((frame[ipv6.payloadOffset + 42].toInt() and 0xff) shl 8) or
                            (frame[ipv6.payloadOffset + 43].toInt() and 0xff)
                    } else {
                        -1
                    }
                    // The TCP flags byte sits 13 bytes into the TCP header, at offset 53, so 54
                    // bytes are needed to read it; bit 0x02 is SYN.
                    val hasSyn = if (ipv6.payloadLength >= 54) {
                        val flags = frame[ipv6.payloadOffset + 53].toInt() and 0xff
                        (flags and 0x02) != 0
                    } else {
                        false
                    }
                    // Tells whether the destination address, header bytes 24 to 40, is one of the
                    // two local addresses.
                    val dstLocal = if (ipv6.payloadLength >= 40) {
                        val dst = frame.copyOfRange(ipv6.payloadOffset + 24, ipv6.payloadOffset + 40)
                        dst.contentEquals(hostLinkLocalBytes) || dst.contentEquals(fe80_1_Bytes)
                    } else {
                        false
                    }
                    runCatching {
                        onDebugLog("ncm lwip inject tcp bytes=${ipv6.payloadLength} dstPort=$dstPort${if (hasSyn) " [SYN]" else ""} dstLocal=$dstLocal ok")
                    }
                }
            }
        } catch (e: IOException) {
            // Errors are reported only while running, so those raised after close() or
            // markAborted() stay silent.
            if (running.get()) onError(e)
        } catch (e: RuntimeException) {
            if (running.get()) onError(e)
        }
    }

    fun tcpSnapshot(): String = lwipNative.snapshot

    fun sendRouterAdvertisement(targetMac: ByteArray? = null, targetIp: ByteArray? = null) {
        if (!running.get()) return
        try {
            // The MAC falls back from the caller's to the learned peer to the all-nodes MAC, and
            // the IP falls back from the caller's to the all-nodes group.
            val mac = targetMac ?: peerMac ?: allNodesMac
            val destIp = targetIp ?: allNodesIpv6
            val ra = EthernetIpv6Codec.buildRouterAdvertisement(
                sourceMac = hostMac,
                peerMac = mac,
                routerLinkLocal = hostLinkLocalBytes,
                destinationIp = destIp,
            )
            enqueueTxFrame(ra, "ra")
            val msg = "ncm queued Router Advertisement for $hostLinkLocal to ${macString(mac)}"
            Log.i(TAG, msg)
            runCatching { onDebugLog(msg) }
        } catch (e: Exception) {
            Log.w(TAG, "ncm RA queue failed: ${e.message}")
        }
    }

    fun sendUnsolicitedNeighborAdvertisement(force: Boolean = false, targetMac: ByteArray? = null) {
        if (!running.get()) return
        val now = System.nanoTime()
        // The check and the update share one lock, so two threads cannot both pass the spacing
        // test. Forced calls still reset the timestamp, which delays the next unforced one.
        synchronized(this) {
            if (!force && now - lastNaTimeNanos < NA_RETRY_INTERVAL_NANOS) {
                return
            }
            lastNaTimeNanos = now
        }
        try {
            val mac = targetMac ?: peerMac ?: allNodesMac
            // The destination IP is always the all-nodes group, even when the Ethernet destination
            // is a single peer.
            val na = EthernetIpv6Codec.buildNeighborAdvertisement(
                sourceMac = hostMac,
                targetMac = mac,
                targetIp = hostLinkLocalBytes,
                destinationIp = allNodesIpv6,
                solicited = false,
            )
            enqueueTxFrame(na, "unsolicited-na")
            val msg = "ncm queued unsolicited neighbor advertisement for $hostLinkLocal"
            Log.i(TAG, msg)
            runCatching { onDebugLog(msg) }
        } catch (e: Exception) {
            Log.w(TAG, "ncm unsolicited NA queue failed: ${e.message}")
        }
    }

    // Stops the loops and drops queued frames, but does not join the threads or destroy the native
    // stack; only close() does those steps.
    fun markAborted() {
        running.set(false)
        txQueue.clear()
        ncm.markAborted()
    }

    private val closed = AtomicBoolean(false)

    override fun close() {
        if (!closed.compareAndSet(false, true)) return
        running.set(false)
        if (mdnsAnswerCalls.get() > 0 || mdnsUnmatchedQueries.get() > 0) {
            val summary = mdnsDiagSummary()
            Log.i(TAG, summary)
            runCatching { onDebugLog(summary) }
        }
        // Cleared before joining, so the transmit thread sends nothing further after the frame it
        // is currently sending.
        txQueue.clear()
        // The threads are joined before destroy, so unless a join times out, neither is still
        // using the native stack or the device when they are released.
        ncmTxThread?.let { join(it) }
        ncmRxThread?.let { join(it) }
        lwipNative.destroy()
        ncm.close()
    }

    private fun join(thread: Thread) {
        // Skips the join when close() runs on one of the worker threads, which would otherwise
        // wait on itself.
        if (thread === Thread.currentThread()) return
        try {
            // Waits up to JOIN_TIMEOUT_MILLIS, then interrupts the thread if it is still alive,
            // without waiting again.
            thread.join(JOIN_TIMEOUT_MILLIS)
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
        }
        if (thread.isAlive) {
            thread.interrupt()
        }
    }

    // Formats each byte as two lowercase hex digits joined by colons; for example, 0x0A, 0xFF
    // becomes 0a:ff.
    private fun macString(bytes: ByteArray): String = bytes.joinToString(":") { "%02x".format(it.toInt() and 0xff) }

    private fun summary(frame: ByteArray, payloadOffset: Int): String {
        // The length comes from the frame size, not from the parsed header length, so any trailing
        // bytes are included.
        val payloadLength = frame.size - payloadOffset
        if (payloadLength < 40) return "truncated bytes=$payloadLength"
        val src = InetAddress.getByAddress(frame.copyOfRange(payloadOffset + 8, payloadOffset + 24)).hostAddress
        val dst = InetAddress.getByAddress(frame.copyOfRange(payloadOffset + 24, payloadOffset + 40)).hostAddress
        val next = frame[payloadOffset + 6].toInt() and 0xff
        return "bytes=$payloadLength src=$src dst=$dst next=$next" +
            when {
                // Ports are the first two 16-bit fields of the TCP or UDP header; for ICMPv6, only
                // the type byte is shown.
                next == 6 && payloadLength >= 44 ->
                    " tcp=${u16(frame, payloadOffset + 40)}->${u16(frame, payloadOffset + 42)}"
                next == 17 && payloadLength >= 44 ->
                    " udp=${u16(frame, payloadOffset + 40)}->${u16(frame, payloadOffset + 42)}"
                next == 58 && payloadLength >= 41 ->
                    " icmp6=${frame[payloadOffset + 40].toInt() and 0xff}"
                else -> ""
            }
    }

    // Big-endian unsigned 16-bit read, giving 0 to 65535.
    private fun u16(frame: ByteArray, offset: Int): Int = ((frame[offset].toInt() and 0xff) shl 8) or (frame[offset + 1].toInt() and 0xff)

    private companion object {
        const val TAG = "xcertplay-usb"
        // READ_TIMEOUT_MILLIS and TX_POLL_MILLIS bound how long each loop takes to notice a stop.
        const val READ_TIMEOUT_MILLIS = 200L
        const val WRITE_TIMEOUT_MILLIS = 500
        const val TX_POLL_MILLIS = 200L
        const val JOIN_TIMEOUT_MILLIS = 500L
        // Once this many frames are waiting, further frames are dropped rather than queued.
        const val TX_QUEUE_CAPACITY = 64
        // Minimum spacing between unforced unsolicited neighbor advertisements.
        const val NA_RETRY_INTERVAL_NANOS = 500_000_000L
        const val MDNS_DIAG_LOG_EVERY = 5
    }
}
