/*
 * Drives a USB Bluetooth dongle as the platform's Bluetooth adapter. enable() picks a dongle it
 * has permission for, opens and initializes its HCI transport, starts a pairing agent and two
 * daemon pump threads, and USB broadcasts call enable() or disable() again as permission arrives
 * or dongles come and go. The event pump turns HCI events into shared per-handle state and
 * releases the latches that createAclConnection and authenticateAndEncrypt block on, while the ACL
 * pump routes incoming data to each handle's L2CAP layer. openRfcommStream builds up the stack in
 * order (ACL, L2CAP, authentication and encryption, SDP lookup, RFCOMM DLC), or reuses a stream
 * the peer opened. Each ACL handle is reference-counted, and closing a stream, a peer disconnect
 * or shutdown clears the per-handle maps.
 */
package com.evvelin.xcertplay.usbbt

import android.content.Context
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.util.Log
import com.evvelin.xcertplay.bluetooth.CarPlayBluetooth
import com.evvelin.xcertplay.bluetooth.CarPlayBluetoothDevice
import com.evvelin.xcertplay.compat.realSdkInt
import com.evvelin.xcertplay.transport.BlockingDuplexByteStream
import java.io.Closeable
import java.io.IOException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * USB Bluetooth implementation of CarPlayBluetooth.
 * Bridges UsbBtHci, HciProtocol, UsbBtPairingAgent, L2capLayer and RfcommLayer.
 */
class UsbBtBluetoothAdapter(private val appContext: Context) : CarPlayBluetooth {
    // getSystemService may return null or throw when USB host support is
    // missing. Fall back to a null reference so diagnostics (isSupported /
    // status) report "unsupported" instead of crashing.
    private val usbManager: UsbManager? = try {
        appContext.getSystemService(Context.USB_SERVICE) as? UsbManager
    } catch (_: Throwable) { null }
    /**
     * Closes the single registered USB broadcast receiver. Null means nothing is registered:
     * ensureUsbReceivers checks this before registering, and shutdown(true) resets it.
     */
    private var usbReceivers: Closeable? = null

    /**
     * Finds and identifies supported dongles and asks for USB permission. enable(), the attach
     * receiver and the status methods all use it.
     */
    internal val detector = UsbBtDongleDetector(appContext)

    /**
     * Non-null only from a successful HCI initialization in enable() until shutdown. It is written
     * under lock, and the connect and disconnect paths read it under lock too.
     */
    @Volatile private var hci: UsbBtHci? = null
    @Volatile internal var activeDevice: UsbDevice? = null
    /**
     * Local controller address reported by HCI initialization. shutdown clears it.
     */
    @Volatile private var localBdAddr: String? = null
    private var dongleLabel: String? = null
    /**
     * Stores link keys per peer address. The pairing agent receives it, and its peers() list feeds
     * getPairedDevices and the diagnostics.
     */
    private val linkKeys = LinkKeyStore(appContext)
    /**
     * A new agent is created by each successful enable() and stopped and cleared by shutdown.
     */
    private var pairingAgent: UsbBtPairingAgent? = null
    /**
     * A callback set before enable() is passed to the next agent's constructor. One set while
     * enabled is also forwarded to the running agent.
     */
    @Volatile var pairingUiCallback: UsbBtPairingAgent.PairingUiCallback? = null
        set(value) { field = value; pairingAgent?.uiCallback = value }

    private var eventPumpThread: Thread? = null
    private var aclPumpThread: Thread? = null
    /**
     * Serializes enable() and guards the group hci, activeDevice and localBdAddr.
     */
    internal val lock = Any()

    /**
     * Tracks one outbound Create_Connection in flight. The event pump writes handle and status
     * from Connection Complete and then counts down the latch that createAclConnection waits on. A
     * value of -1 means no event has arrived yet.
     */
    private data class PendingAcl(
        val latch: CountDownLatch = CountDownLatch(1),
        @Volatile var handle: Int = -1,
        @Volatile var status: Int = -1,
    )
    /**
     * Keyed by upper-cased address. When an entry is present for an address, the event pump treats
     * that address's Connection Complete as outbound.
     */
    private val pendingAcl = ConcurrentHashMap<String, PendingAcl>()
    private val l2capLayers = ConcurrentHashMap<Int, L2capLayer>()
    /**
     * Per-handle count of L2CAP result=0x4 rejections. A successful DLC open or a forced drop
     * clears it.
     */
    private val l2capRejectionCounts = ConcurrentHashMap<Int, AtomicInteger>()
    private val rfcommLayers = ConcurrentHashMap<Int, RfcommLayer>()
    /**
     * Holds at most one cached stream per ACL handle. It is filled by an outbound DLC open or by
     * an inbound DLC on server channel 1, and a later stream for the same handle replaces it.
     */
    private val activeStreams = ConcurrentHashMap<Int, UsbBtRfcommStream>()
    /**
     * Handles of peer-initiated ACLs. releaseAclRef sends no Disconnect command for these.
     */
    private val inboundHandles = ConcurrentHashMap.newKeySet<Int>()
    /**
     * Both pump loops run while this is true, and isEnabled also requires it.
     */
    private val pumpRunning = AtomicBoolean(false)

    /**
     * True while a USB permission request is outstanding, so enable() asks only once. It is
     * cleared by the permission broadcast, a successful enable or shutdown.
     */
    internal val awaitingPermission = AtomicBoolean(false)

    /**
     * Initialization step list. Only its size is reported, by diagnosticState.
     */
    @Volatile private var initSteps: List<String> = emptyList()

    /**
     * Maps an upper-cased peer address to its ACL handle. The ACL pump sleeps while this map is
     * empty.
     */
    private val aclHandleByAddr = ConcurrentHashMap<String, Int>()
    /**
     * Number of holders of each ACL handle. releaseAclRef performs the full teardown only when the
     * count reaches zero.
     */
    private val aclRefCount = ConcurrentHashMap<Int, AtomicInteger>()
    /**
     * Peer addresses in connection order, newest last. getConnectedDevice reports the newest one.
     */
    private val connectedOrder = ConcurrentLinkedDeque<String>()
    /**
     * Set to true by a Connection Complete that arrives already encrypted, or by a successful
     * Encryption Change event.
     */
    private val encryptedHandles = ConcurrentHashMap<Int, Boolean>()
    /**
     * authenticateAndEncrypt creates this latch before sending its command. Authentication
     * Complete, a peer disconnect or shutdown counts it down.
     */
    private val authLatches = ConcurrentHashMap<Int, CountDownLatch>()
    private val encryptLatches = ConcurrentHashMap<Int, CountDownLatch>()
    /**
     * One monitor object per handle, created on first use, so authentication runs serially for
     * each link.
     */
    private val authenticationLocks = ConcurrentHashMap<Int, Any>()
    /**
     * Last Authentication Complete status per handle. onPeerDisconnected writes -1 so that a
     * waiting caller sees a failure.
     */
    private val authenticationStatus = ConcurrentHashMap<Int, Int>()

    init {
        // Register USB permission/attach/detach receivers once so we can react
        // to a dongle plugged in after the app starts. Failures are ignored.
        try { ensureUsbReceivers() } catch (_: Throwable) {}
    }

    /**
     * False when the USB service is missing, when no dongle is found, or when the lookup throws.
     */
    override val isSupported: Boolean get() {
        val um = usbManager ?: return false
        return try { detector.findDongles(um).isNotEmpty() } catch (_: Throwable) { false }
    }

    override val isEnabled: Boolean get() = hci != null && pumpRunning.get()

    /**
     * With a label "X" this gives "UsbBt(dongle:X)". With no label it gives "UsbBt(dongle)".
     */
    override val adapterName: String get() = "UsbBt(dongle${dongleLabel?.let { ":$it" } ?: ""})"

    /**
     * Runs under lock, so calls from broadcasts and from callers cannot interleave. It returns
     * true at once when the pumps are already running.
     */
    override fun enable(): Boolean = synchronized(lock) {
        if (isEnabled) return true
        // Make sure receivers are registered before requesting permission.
        ensureUsbReceivers()
        val um = usbManager ?: return false
        val candidates = try { detector.findDongles(um) } catch (_: Throwable) { emptyList() }
        if (candidates.isEmpty()) { Log.w(TAG, "enable: no dongle found"); return false }

        // Splits the candidates into dongles already usable and dongles that still need a
        // permission prompt.
        val granted = mutableListOf<UsbBtDongleDetector.Dongle>()
        val needPerm = mutableListOf<UsbBtDongleDetector.Dongle>()
        for (dongle in candidates) {
            if (um.hasPermission(dongle.device)) granted += dongle
            else needPerm += dongle
        }

        // Tries the usable dongles in detector order. The first one to initialize wins, and the
        // loop returns before trying the rest.
        for (dongle in granted) {
            val newHci = UsbBtHci.open(um, dongle.device)
            if (newHci == null) { Log.w(TAG, "enable: UsbBtHci.open failed for ${dongle.vendorLabel}"); continue }
            val loader = UsbBtFirmwareLoader(newHci, appContext.assets)
            when (val result = newHci.initialize(firmwareLoader = loader)) {
                is UsbBtHci.HciResult.Ok -> {
                    // The state is published and the pairing agent is started before startPump.
                    // This means the very first polled event already reaches the agent.
                    activeDevice = dongle.device
                    localBdAddr = result.value.bdAddr
                    dongleLabel = dongle.vendorLabel
                    initSteps = result.value.steps
                    hci = newHci
                    pairingAgent = UsbBtPairingAgent(newHci, linkKeys, pairingUiCallback, appContext).also { it.start() }
                    startPump(newHci)
                    awaitingPermission.set(false)
                    // The fallback name is used only in the log below. For the address
                    // AA:BB:CC:DD:EE:FF, takeLast(5) gives "EE:FF", and removing the colons
                    // appends "EEFF" to a fixed prefix.
                    val internalName = result.value.advertisingName.ifEmpty {
                        "DiPlay-${localBdAddr?.takeLast(5)?.replace(":", "") ?: "BT"}"
                    }
                    UsbBtLog.log(appContext, TAG, "USB Bluetooth enabled: bdAddr=$localBdAddr vendor=${dongle.vendorLabel} advertising=$internalName")
                    return true
                }
                is UsbBtHci.HciResult.Failed -> {
                    Log.w(TAG, "enable: HCI init failed for ${dongle.vendorLabel}: ${result.reason}")
                    // The failed transport is closed before the next candidate is tried.
                    try { newHci.close() } catch (_: Throwable) {}
                }
            }
        }

        // Reached only when no usable dongle initialized. Permission is requested for the first
        // unapproved dongle alone, and compareAndSet stops repeated prompts. The permission
        // broadcast later calls enable() again, so false here means "pending".
        if (needPerm.isNotEmpty()) {
            val target = needPerm.first()
            if (awaitingPermission.compareAndSet(false, true)) {
                UsbBtLog.log(appContext, TAG, "enable: requesting USB permission for candidate: ${target.vendorLabel}")
                detector.ensurePermission(um, target)
            }
            return false
        }

        // Reached when every usable dongle failed and none were waiting for permission.
        UsbBtLog.warn(appContext, TAG, "enable: all candidate dongles failed to open/initialize")
        return false
    }

    override fun disable() {
        // Does nothing when no transport, device or pump exists. Otherwise it shuts down but keeps
        // the receivers, so that a re-attach or a permission grant can enable again.
        if (!isEnabled && (synchronized(lock) { hci == null && activeDevice == null }) && !pumpRunning.get()) return
        shutdown(unregisterReceivers = false)
    }

    /**
     * Idempotent — safe to call every time enable() is invoked so the
     * USB permission / attach intents are never dropped.
     */
    private fun ensureUsbReceivers() {
        // Called from init and from every enable(), so this null check keeps a single
        // registration.
        if (usbReceivers != null) return
        val action = UsbBtDongleDetector.permissionAction(appContext.packageName)
        // Permission results, attach and detach go to UsbEventReceiver, which calls back into
        // enable() and shutdown().
        val receiver = UsbEventReceiver(action, this)
        val filter = IntentFilter(action).apply {
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        }
        // On API 33 and later the receiver is registered with RECEIVER_NOT_EXPORTED.
        val reg = if (realSdkInt() >= Build.VERSION_CODES.TIRAMISU) {
            appContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            appContext.registerReceiver(receiver, filter)
        }
        // Unregistration errors are swallowed, so closing twice does not throw.
        usbReceivers = Closeable {
            try { appContext.unregisterReceiver(receiver) } catch (_: Throwable) {}
        }
        if (reg == null) Log.w(TAG, "receiver registration returned null")
    }

    /**
     * The context argument is not used. The address comes from HCI initialization.
     */
    override fun localAddress(context: Context): String? = synchronized(lock) { localBdAddr }

    /**
     * Lists every peer with a stored link key. A peer is marked connected when its upper-cased
     * address currently has an ACL handle.
     */
    override fun getPairedDevices(): List<CarPlayBluetoothDevice> = linkKeys.peers().map {
        CarPlayBluetoothDevice("iPhone ($it)", it, aclHandleByAddr.containsKey(it.uppercase()))
    }

    /**
     * Reports the most recently connected ACL address, or null when there is none.
     */
    override fun getConnectedDevice(): CarPlayBluetoothDevice? {
        val addr = connectedOrder.peekLast() ?: return null
        return CarPlayBluetoothDevice("iPhone ($addr)", addr, true)
    }

    /** Returns the cached stream for [handle] if it is still open; evicts it once closed. */
    private fun liveCachedStream(handle: Int, deviceAddress: String): UsbBtRfcommStream? {
        // An open stream is returned as is. A closed one is removed only if it is still the same
        // object, so a newer stream stored by another thread survives, and its RFCOMM layer is
        // dropped so the next open builds a fresh one.
        val stream = activeStreams[handle] ?: return null
        if (!stream.isClosed) return stream
        if (activeStreams.remove(handle, stream)) {
            rfcommLayers.remove(handle)
            UsbBtLog.log(appContext, TAG, "openRfcommStream: evicted closed cached stream for $deviceAddress; opening a fresh DLC")
        }
        return null
    }

    @Throws(IOException::class, InterruptedException::class)
    override fun openRfcommStream(deviceAddress: String, uuid: String): BlockingDuplexByteStream {
        // Reads the transport under lock and then also requires the pumps to be running. Either
        // check failing throws before any ACL reference is taken.
        val h = synchronized(lock) { hci } ?: throw IOException("USB Bluetooth not enabled")
        if (!isEnabled) throw IOException("USB Bluetooth not enabled")

        // Takes one ACL reference. Every failure path in the catch below either releases it or
        // drops the whole link.
        val handle = createAclConnection(h, deviceAddress)
        // True only if this call holds the sole reference. A fresh outbound ACL gives 1, so true.
        // An inbound ACL already counts 1 for the pump, so reusing it gives 2 and false.
        val isNewAcl = (aclRefCount[handle]?.get() == 1)
        val receivedInbound = inboundHandles.contains(handle)
        try {
            // The L2CAP layer exists before authentication, so ACL data arriving on this handle
            // during pairing has somewhere to go.
            val l2cap = getOrCreateL2cap(handle, h)
            // Blocks until the link is authenticated and encrypted; by default the authentication
            // wait can last up to 35 s.
            authenticateAndEncrypt(h, handle)
            // A reused stream already holds its own ACL reference, released when it closes, so
            // the one this call took is given back.
            liveCachedStream(handle, deviceAddress)?.let { existing ->
                UsbBtLog.log(appContext, TAG, "openRfcommStream: reusing existing inbound stream for $deviceAddress")
                releaseAclRef(handle)
                return existing
            }
            // For a peer-initiated link, this polls every 100 ms for up to 2.5 s (about 25 checks)
            // for the peer to open its own DLC. It stops early if the adapter is disabled; an
            // interrupt aborts the open through the catch below.
            if (receivedInbound) {
                val deadline = System.currentTimeMillis() + 2500L
                while (System.currentTimeMillis() < deadline && isEnabled) {
                    liveCachedStream(handle, deviceAddress)?.let { stream ->
                        UsbBtLog.log(appContext, TAG, "openRfcommStream: peer opened inbound iAP2 stream for $deviceAddress; reusing")
                        releaseAclRef(handle)
                        return stream
                    }
                    Thread.sleep(100L)
                }
            }

            // Discover the actual iAP2 channel via SDP.
            val iapUuid = runCatching { UUID.fromString(uuid) }.getOrNull()
            // A well-formed UUID string is sent to SDP as big-endian bytes. A malformed one falls
            // back to the default bytes from HciProtocol.
            val uuidBe = if (iapUuid != null) uuidBigEndian(iapUuid) else HciProtocol.IAP2_UUID_BYTES
            // The SDP client is closed in finally on success and on failure. The resulting channel
            // is either the discovered one or the fallback.
            val channel = run {
                val sdp = SdpClient(l2cap, handle, uuidBe)
                try {
                    when (val discovered = sdp.findIap2RfcommChannel()) {
                        is SdpClient.SdpResult.Ok -> {
                            UsbBtLog.log(appContext, TAG, "SDP: iAP2 RFCOMM channel=${discovered.value}")
                            discovered.value
                        }
                        is SdpClient.SdpResult.Failed -> {
                            // Fall back to the default iAP2 channel.
                            UsbBtLog.warn(appContext, TAG, "SDP failed (${discovered.reason}); falling back to channel $FALLBACK_IAP2_CHANNEL")
                            FALLBACK_IAP2_CHANNEL
                        }
                    }
                } finally { sdp.close() }
            }
            // Reuses this handle's RFCOMM layer if one exists. Otherwise it opens an L2CAP channel
            // on PSM 3, the RFCOMM PSM in the Bluetooth specification, and registers the new
            // layer.
            val rfcomm = rfcommLayers[handle] ?: when (val open = l2cap.connect(HciProtocol.L2CAP_PSM_RFCOMM)) {
                is L2capLayer.L2capResult.Ok -> RfcommLayer(l2cap, open.value).also { rfcommLayers[handle] = it }
                is L2capLayer.L2capResult.Failed -> {
                    // An inbound L2CAP on PSM 3 may have registered an
                    // RfcommLayer in the meantime; use it if present.
                    rfcommLayers[handle] ?: throw IOException("RFCOMM L2CAP connect failed: ${open.reason}")
                }
            }
            // The stream's close calls teardown, which releases the ACL reference this call took.
            // Success also clears the handle's rejection count.
            return when (val dlci = rfcomm.openDlc(channel)) {
                is RfcommLayer.RfcommResult.Ok ->
                    UsbBtRfcommStream(rfcomm, dlci.value, onClose = { teardown(handle) })
                        .also {
                            activeStreams[handle] = it
                            l2capRejectionCounts.remove(handle)
                            UsbBtLog.log(appContext, TAG, "openRfcommStream: connected successfully to $deviceAddress (handle=0x${handle.toString(16)}, channel=$channel)")
                        }
                is RfcommLayer.RfcommResult.Failed ->
                    throw IOException("RFCOMM DLC open failed: ${dlci.reason}")
            }
        } catch (t: Throwable) {
            // Catches every Throwable, including InterruptedException, cleans up the ACL
            // reference, then rethrows the original.
            UsbBtLog.warn(appContext, TAG, "openRfcommStream failed for $deviceAddress", t)
            // For a reused ACL, the first result=0x4 rejection brings the count to 1 and only
            // releases the reference. The second brings it to 2, reaches the limit and force-drops
            // the link.
            when {
                // A reused ACL that keeps getting L2CAP rejections is dropped;
                // a fresh outbound ACL is torn down; otherwise only this
                // reference is released.
                !isNewAcl && noteL2capRejection(handle, t) -> forceDropAcl(handle)
                isNewAcl && !receivedInbound -> teardown(handle)
                else -> releaseAclRef(handle)
            }
            throw t
        }
    }

    private fun noteL2capRejection(handle: Int, error: Throwable): Boolean {
        // Walks the whole cause chain and matches on message text, so a rejection wrapped inside
        // other exceptions still counts.
        val rejected = generateSequence<Throwable>(error) { it.cause }
            .any { it.message?.contains("L2CAP connect rejected: result=0x4") == true }
        if (!rejected) return false
        val count = l2capRejectionCounts.getOrPut(handle) {
            AtomicInteger(0)
        }.incrementAndGet()
        UsbBtLog.warn(appContext, TAG, "L2CAP result=0x4 rejection $count/$STALE_ACL_REJECTION_LIMIT for handle=0x${handle.toString(16)}")
        return count >= STALE_ACL_REJECTION_LIMIT
    }

    /**
     * Unlike releaseAclRef, this ignores the reference count and the inbound flag. It clears every
     * map entry for the handle and sends Disconnect whenever a transport exists.
     */
    private fun forceDropAcl(handle: Int) {
        UsbBtLog.warn(appContext, TAG, "dropping stale ACL handle=0x${handle.toString(16)} after repeated L2CAP rejections; the peer must release its leftover RFCOMM channel before reconnecting")
        l2capRejectionCounts.remove(handle)
        aclRefCount.remove(handle)
        aclHandleByAddr.entries.firstOrNull { it.value == handle }?.let { entry ->
            aclHandleByAddr.remove(entry.key)
            connectedOrder.remove(entry.key)
        }
        inboundHandles.remove(handle)
        encryptedHandles.remove(handle)
        rfcommLayers.remove(handle)?.let { try { it.close() } catch (_: Throwable) {} }
        activeStreams.remove(handle)?.let { try { it.close() } catch (_: Throwable) {} }
        l2capLayers.remove(handle)?.let { try { it.close() } catch (_: Throwable) {} }
        synchronized(lock) { hci }?.let { h ->
            try { h.sendCommand(HciProtocol.OP_DISCONNECT, HciProtocol.encodeDisconnect(handle)) } catch (_: Throwable) {}
        }
    }

    private fun createAclConnection(h: UsbBtHci, bdAddr: String): Int {
        // Addresses are upper-cased so that keys match the ones the event pump writes.
        val key = bdAddr.uppercase()
        // The reuse path only bumps the reference count and sends no HCI command.
        aclHandleByAddr[key]?.let { handle ->
            val refs = aclRefCount.getOrPut(handle) { AtomicInteger(0) }
            refs.incrementAndGet()
            Log.i(TAG, "ACL reused: $bdAddr handle=0x${handle.toString(16)}")
            UsbBtLog.log(appContext, TAG, "ACL reused: $bdAddr handle=0x${handle.toString(16)}")
            return handle
        }
        // The address is encoded before any pending entry exists, so a malformed address leaves
        // nothing behind.
        val addr = HciProtocol.encodeBdAddr(bdAddr) ?: throw IOException("malformed BD_ADDR: $bdAddr")
        val pending = PendingAcl()
        // The entry is registered before the command is sent, so even an immediate Connection
        // Complete finds it and is classed as outbound.
        pendingAcl[key] = pending
        try {
            when (val r = h.sendCommand(HciProtocol.OP_CREATE_CONNECTION, HciProtocol.encodeCreateConnection(addr))) {
                is UsbBtHci.HciResult.Failed -> throw IOException("Create_Connection failed: ${r.reason}")
                is UsbBtHci.HciResult.Ok -> Unit
            }
            // Waits up to CONNECT_TIMEOUT_MS (10 s) for the event pump to count the latch down.
            if (!pending.latch.await(CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS)) throw IOException("ACL connection timeout to $bdAddr")
            if (pending.status != 0) throw IOException("ACL connection failed to $bdAddr status=0x${pending.status.toString(16)}")
            val handle = pending.handle
            // The pump has already stored the handle. This call owns the outbound reference,
            // because the pump only counts references for inbound links.
            aclHandleByAddr[key] = handle
            aclRefCount.getOrPut(handle) { AtomicInteger(0) }.incrementAndGet()
            // Removing the address before adding it moves it to the newest end of the order
            // without making a duplicate.
            connectedOrder.remove(key)
            connectedOrder.addLast(key)
            Log.i(TAG, "ACL up: $bdAddr handle=0x${handle.toString(16)}")
            UsbBtLog.log(appContext, TAG, "ACL created: $bdAddr handle=0x${handle.toString(16)}")
            return handle
        } finally { pendingAcl.remove(key) }
    }

    /**
     * Uses a lock-free fast path, then checks again under the map's monitor. The event pump and
     * openRfcommStream can therefore never create two layers for one handle.
     */
    private fun getOrCreateL2cap(handle: Int, h: UsbBtHci): L2capLayer {
        l2capLayers[handle]?.let { return it }
        return synchronized(l2capLayers) {
            l2capLayers[handle] ?: L2capLayer(handle, h).also { layer ->
                // Local SDP server so peers can browse our service records.
                val identity = UsbBtIdentity("DiPlay")
                // Registers the default SDP records, built from a fixed identity, so that peers
                // can browse this side's services.
                layer.registerSdpServer(SdpCodec.defaultRecords(identity))
                // Called for each inbound channel on PSM 3. It returns the function that receives
                // that channel's frames.
                layer.registerService(HciProtocol.L2CAP_PSM_RFCOMM) { channel ->
                    // Inbound RFCOMM: a DLC on server channel 1 becomes the
                    // cached stream for this handle.
                    val rfcomm = RfcommLayer(layer, channel, initiator = false).also { r ->
                        rfcommLayers[handle] = r
                        // Only a DLC on server channel 1 becomes the cached stream and replaces
                        // any earlier one. DLCs on other channels are only logged.
                        r.onDlcOpened = { dlc ->
                            Log.i(TAG, "Inbound RFCOMM DLC opened: ch=${dlc.serverChannel} dlci=${dlc.dlci} on handle=0x${handle.toString(16)}")
                            if (dlc.serverChannel == 1) {
                                activeStreams[handle] = UsbBtRfcommStream(r, dlc, onClose = { teardown(handle) })
                            }
                        }
                    }
                    val relay: (ByteArray) -> Unit = { data -> rfcomm.onRfcommFrame(data) }
                    relay
                }
                // The map is written last, inside the lock, so the fast path above only ever sees
                // a layer whose services are registered.
                l2capLayers[handle] = layer
            }
        }
    }

    /**
     * Drops one reference; a missing counter counts as zero. With 2 references it returns at 1.
     * With 1 it reaches 0 and tears everything down.
     */
    private fun releaseAclRef(handle: Int) {
        val refs = aclRefCount[handle]
        val remaining = refs?.decrementAndGet() ?: 0
        if (remaining > 0) return
        aclRefCount.remove(handle)
        aclHandleByAddr.entries.firstOrNull { it.value == handle }?.let { entry ->
            aclHandleByAddr.remove(entry.key)
            connectedOrder.remove(entry.key)
        }
        rfcommLayers.remove(handle)?.let { try { it.close() } catch (_: Throwable) {} }
        activeStreams.remove(handle)?.let { try { it.close() } catch (_: Throwable) {} }
        l2capLayers.remove(handle)?.let { try { it.close() } catch (_: Throwable) {} }
        // Only locally initiated links get a Disconnect command. Peer-initiated ones are just
        // forgotten here.
        val wasInbound = inboundHandles.remove(handle)
        if (!wasInbound) {
            // Locally initiated ACL: disconnect it ourselves.
            val h = synchronized(lock) { hci } ?: return
            try { h.sendCommand(HciProtocol.OP_DISCONNECT, HciProtocol.encodeDisconnect(handle)) } catch (_: Throwable) {}
        }
        Log.i(TAG, "ACL down: handle=0x${handle.toString(16)} wasInbound=$wasInbound")
    }

    /**
     * Runs on the event pump after a successful Disconnection Complete, ignoring reference counts.
     * Writing -1 and counting down both latches makes a blocked authenticateAndEncrypt fail at
     * once instead of waiting out its timeout.
     */
    private fun onPeerDisconnected(handle: Int) {
        inboundHandles.remove(handle)
        aclRefCount.remove(handle)
        aclHandleByAddr.entries.firstOrNull { it.value == handle }?.let { entry ->
            aclHandleByAddr.remove(entry.key)
            connectedOrder.remove(entry.key)
        }
        rfcommLayers.remove(handle)?.let { try { it.close() } catch (_: Throwable) {} }
        activeStreams.remove(handle)?.let { try { it.close() } catch (_: Throwable) {} }
        l2capLayers.remove(handle)?.let { try { it.close() } catch (_: Throwable) {} }
        encryptedHandles.remove(handle)
        authenticationStatus[handle] = -1
        authLatches.remove(handle)?.countDown()
        encryptLatches.remove(handle)?.countDown()
        Log.i(TAG, "ACL down (peer disconnected): handle=0x${handle.toString(16)}")
    }

    /**
     * Used as the streams' onClose, so closing a stream releases exactly one ACL reference.
     */
    private fun teardown(handle: Int) = releaseAclRef(handle)

    /**
     * Requests authentication and then link encryption for [handle].
     * Serialized per handle; returns at once if the link is already encrypted.
     */
    private fun authenticateAndEncrypt(h: UsbBtHci, handle: Int, timeoutMs: Long = 35_000L) {
        // The per-handle guard means that when the pump's inbound thread and openRfcommStream
        // race, the second caller finds the link encrypted and returns.
        val guard = authenticationLocks.getOrPut(handle) { Any() }
        synchronized(guard) {
            if (encryptedHandles[handle] == true) return
            // Clears any stale status, so the check below sees only this attempt's Authentication
            // Complete.
            authenticationStatus.remove(handle)
            val authLatch = CountDownLatch(1)
            // The latch is published before the command is sent, so a fast event cannot be missed.
            authLatches[handle] = authLatch
            try {
                val authResult = h.sendCommand(
                    HciProtocol.OP_AUTHENTICATION_REQUESTED,
                    HciProtocol.encodeAuthenticationRequested(handle),
                )
                UsbBtLog.log(appContext, TAG, "Authentication_Requested for handle=0x${handle.toString(16)}: $authResult")
                if (authResult !is UsbBtHci.HciResult.Ok) throw IOException("Bluetooth authentication request failed: $authResult")
                if (!authLatch.await(timeoutMs, TimeUnit.MILLISECONDS)) throw IOException("Bluetooth pairing confirmation timed out")
                // Fails when no status was recorded (null), on any non-zero controller status, or
                // on -1 after a peer disconnect.
                if (authenticationStatus[handle] != 0) throw IOException("Bluetooth authentication failed: ${authenticationStatus[handle]}")
            } finally {
                authLatches.remove(handle)
            }
            // Authentication can finish with encryption already on, and then no encryption command
            // is needed.
            if (encryptedHandles[handle] == true) return
            val encryptLatch = CountDownLatch(1)
            encryptLatches[handle] = encryptLatch
            try {
                val encryptResult = h.sendCommand(
                    HciProtocol.OP_SET_CONNECTION_ENCRYPTION,
                    HciProtocol.encodeSetConnectionEncryption(handle, encrypt = true),
                )
                UsbBtLog.log(appContext, TAG, "Set_Connection_Encryption for handle=0x${handle.toString(16)}: $encryptResult")
                // Waits up to 5 s only if the command was accepted. The outcome rests on the flag:
                // a failed Encryption Change still counts down the latch but leaves the flag
                // unset, so this throws.
                if (encryptResult is UsbBtHci.HciResult.Ok) encryptLatch.await(5_000L, TimeUnit.MILLISECONDS)
                if (encryptedHandles[handle] != true) {
                    throw IOException("Bluetooth link encryption was not established")
                }
            } finally {
                encryptLatches.remove(handle)
            }
        }
    }

    private fun startPump(h: UsbBtHci) {
        // compareAndSet makes sure only one pair of pump threads exists until shutdown resets the
        // flag.
        if (!pumpRunning.compareAndSet(false, true)) return
        eventPumpThread = Thread({
            while (pumpRunning.get()) {
                // The 100 ms poll lets the loop notice pumpRunning turning false. Polling errors
                // are treated as no event.
                val event = try { h.pollEvent(timeoutMs = 100) } catch (_: Throwable) { null }
                if (event != null) {
                    // Every event goes to the pairing agent before the handling below.
                    pairingAgent?.onEvent(event)
                    when (event.code) {
                        HciProtocol.EVT_CONNECTION_COMPLETE -> {
                            val conn = HciProtocol.parseConnectionComplete(event)
                            // A Connection Complete that cannot be parsed is skipped.
                            val keyAddr = conn?.bdAddr?.uppercase() ?: continue
                            if (conn.status == 0) {
                                aclHandleByAddr[keyAddr] = conn.handle
                                connectedOrder.remove(keyAddr); connectedOrder.addLast(keyAddr)
                                // Distinguish inbound (peer connecting to us) from
                                // the outbound path, where we already created the ACL
                                // via createAclConnection and tear it down ourselves.
                                val isInbound = pendingAcl[keyAddr] == null
                                if (isInbound) {
                                    inboundHandles.add(conn.handle)
                                    // For an inbound link the pump takes the single reference. For
                                    // an outbound one, createAclConnection takes it after its
                                    // latch fires.
                                    aclRefCount.getOrPut(conn.handle) {
                                        AtomicInteger(0)
                                    }.incrementAndGet()
                                }
                                if (conn.encryptionEnabled) encryptedHandles[conn.handle] = true
                                // The L2CAP layer is created right away, so the ACL pump has a
                                // target for this handle's data.
                                getOrCreateL2cap(conn.handle, h)
                                Log.i(TAG, "ACL up: $keyAddr handle=0x${conn.handle.toString(16)} encrypted=${conn.encryptionEnabled}")
                                UsbBtLog.log(appContext, TAG, "ACL up: $keyAddr handle=0x${conn.handle.toString(16)} encrypted=${conn.encryptionEnabled}")
                                // For inbound, we haven't authenticated yet. Do it now
                                // on a background thread so the pump keeps draining events.
                                if (!conn.encryptionEnabled && pendingAcl[keyAddr] == null) {
                                    Thread({
                                        try { authenticateAndEncrypt(h, conn.handle) } catch (t: Throwable) {
                                            UsbBtLog.warn(appContext, TAG, "inbound authenticateAndEncrypt failed for $keyAddr", t)
                                        }
                                    }, "UsbBtInboundAuth").apply { isDaemon = true }.start()
                                }
                            } else {
                                Log.w(TAG, "ACL connection failed: $keyAddr status=0x${conn.status.toString(16)}")
                                UsbBtLog.warn(appContext, TAG, "ACL connection failed: $keyAddr status=0x${conn.status.toString(16)}")
                            }
                            // Wakes the outbound waiter on success and on failure alike. A
                            // non-zero status makes createAclConnection throw.
                            pendingAcl[keyAddr]?.let { pending ->
                                pending.handle = conn.handle
                                pending.status = conn.status
                                pending.latch.countDown()
                            }
                        }
                        HciProtocol.EVT_CONNECTION_REQUEST -> {
                            val req = HciProtocol.parseConnectionRequest(event)
                            if (req != null) {
                                Log.i(TAG, "incoming connection request from ${req.bdAddr} linkType=${req.linkType} CoD=0x${req.classOfDevice.toString(16)}")
                                UsbBtLog.log(appContext, TAG, "incoming connection request from ${req.bdAddr} linkType=${req.linkType} CoD=0x${req.classOfDevice.toString(16)}")
                                if (req.linkType == 1) { // ACL
                                    // Every ACL connection request is accepted. The command result
                                    // is only logged.
                                    val ack = h.sendCommand(
                                        HciProtocol.OP_ACCEPT_CONNECTION_REQUEST,
                                        HciProtocol.encodeAcceptConnection(req.rawAddr)
                                    )
                                    Log.i(TAG, "accept connection result for ${req.bdAddr}: $ack")
                                    UsbBtLog.log(appContext, TAG, "accept connection result for ${req.bdAddr}: $ack")
                                }
                            }
                        }
                        HciProtocol.EVT_AUTHENTICATION_COMPLETE -> {
                            // Params: status(1), handle(2). Releases the latch that
                            // authenticateAndEncrypt() is awaiting, except on
                            // status 0x0C (Command Disallowed).
                            if (event.params.size < 3) continue
                            val status = event.params[0].toInt() and 0xFF
                            // The handle is the low byte plus the low nibble of the next byte; the
                            // upper nibble holds flags. For bytes 0x2A, 0x20 this gives handle
                            // 0x02A.
                            val handle = (event.params[1].toInt() and 0xFF) or ((event.params[2].toInt() and 0x0F) shl 8)
                            Log.i(TAG, "HCI authentication complete for handle=0x${handle.toString(16)} status=0x${status.toString(16)}")
                            UsbBtLog.log(appContext, TAG, "HCI authentication complete for handle=0x${handle.toString(16)} status=0x${status.toString(16)}")
                            if (status != 0x0C) {
                                authenticationStatus[handle] = status
                                authLatches[handle]?.countDown()
                            }
                        }
                        HciProtocol.EVT_ENCRYPTION_CHANGE -> {
                            if (event.params.size < 4) continue
                            val status = event.params[0].toInt() and 0xFF
                            val handle = (event.params[1].toInt() and 0xFF) or ((event.params[2].toInt() and 0x0F) shl 8)
                            val enabled = event.params[3].toInt() and 0xFF
                            Log.i(TAG, "HCI encryption change for handle=0x${handle.toString(16)} status=0x${status.toString(16)} enabled=$enabled")
                            UsbBtLog.log(appContext, TAG, "HCI encryption change for handle=0x${handle.toString(16)} status=0x${status.toString(16)} enabled=$enabled")
                            // The handle is marked only for status 0 with encryption on. The latch
                            // is released either way, and the waiter decides from the flag.
                            if (status == 0 && enabled != 0) encryptedHandles[handle] = true
                            encryptLatches[handle]?.countDown()
                        }
                        HciProtocol.EVT_DISCONNECTION_COMPLETE -> {
                            // Disconnection events with a non-zero status are ignored.
                            HciProtocol.parseDisconnectionComplete(event)
                                ?.takeIf { it.status == 0 }
                                ?.let {
                                    Log.i(TAG, "ACL disconnected: handle=0x${it.handle.toString(16)} reason=0x${it.reason.toString(16)}")
                                    UsbBtLog.log(appContext, TAG, "ACL disconnected: handle=0x${it.handle.toString(16)} reason=0x${it.reason.toString(16)}")
                                    onPeerDisconnected(it.handle)
                                }
                        }
                    }
                }
            }
        }, "UsbBtEventPump").apply { isDaemon = true; start() }

        aclPumpThread = Thread({
            while (pumpRunning.get()) {
                // Sleeps 200 ms while no ACL exists instead of polling the transport.
                if (aclHandleByAddr.isEmpty()) {
                    try { Thread.sleep(200) } catch (_: InterruptedException) { break }
                    continue
                }
                // Packets for a handle that has no L2CAP layer are dropped.
                val rows = try { h.pollAclPackets(timeoutMs = 100) } catch (_: Throwable) { null }
                if (rows != null && rows.isNotEmpty()) {
                    for (pkt in rows) {
                        l2capLayers[pkt.handle]?.onAclData(pkt.data)
                    }
                    // Drain any packets already buffered without blocking.
                    while (pumpRunning.get()) {
                        val more = try { h.pollAclPackets(timeoutMs = 0) } catch (_: Throwable) { null }
                        if (more.isNullOrEmpty()) break
                        for (p in more) { l2capLayers[p.handle]?.onAclData(p.data) }
                    }
                }
            }
        }, "UsbBtAclPump").apply { isDaemon = true; start() }
    }

    fun shutdown(unregisterReceivers: Boolean = true) {
        // Computed before anything is torn down. It only decides whether the final log line is
        // written.
        val active = isEnabled || (synchronized(lock) { hci != null || activeDevice != null }) || pumpRunning.get()
        // The pumps stop first, so no event handler changes the maps while they are being cleared.
        // Each join waits at most 300 ms.
        pumpRunning.set(false)
        eventPumpThread?.interrupt()
        runCatching { eventPumpThread?.join(300) }
        eventPumpThread = null
        aclPumpThread?.interrupt()
        runCatching { aclPumpThread?.join(300) }
        aclPumpThread = null
        pairingAgent?.stop()
        pairingAgent = null
        // Receivers are only unregistered on a full shutdown; disable() keeps
        // them so USB permission / attach callbacks still arrive.
        if (unregisterReceivers) {
            runCatching { usbReceivers?.close() }
            usbReceivers = null
        }
        awaitingPermission.set(false)
        // The transport is swapped out under lock but closed outside it.
        val old = synchronized(lock) {
            val old = hci
            hci = null
            activeDevice = null
            localBdAddr = null
            initSteps = emptyList()
            old
        }
        if (old != null) runCatching { old.close() }
        rfcommLayers.values.forEach { runCatching { it.close() } }; rfcommLayers.clear()
        activeStreams.values.forEach  { runCatching { it.close() } }; activeStreams.clear()
        // Iterates over a copy of the keys, because entries are removed during the loop.
        aclHandleByAddr.keys.toList().forEach { addr ->
            val handle = aclHandleByAddr.remove(addr) ?: return@forEach
            aclRefCount.remove(handle)
            l2capLayers.remove(handle)?.let { runCatching { it.close() } }
        }
        aclRefCount.clear(); connectedOrder.clear(); pendingAcl.clear(); encryptedHandles.clear()
        // A controller enabled again may reuse a handle number: no flag of an old link may carry over.
        inboundHandles.clear(); l2capRejectionCounts.clear()
        // Counting down the latches wakes any blocked authentication or encryption waiters, which
        // then fail because their flags were cleared.
        authLatches.values.forEach { it.countDown() }; authLatches.clear()
        encryptLatches.values.forEach { it.countDown() }; encryptLatches.clear()
        if (active) UsbBtLog.log(appContext, TAG, "USB Bluetooth shut down")
    }

    /**
     * Status snapshot for callers; it is built by getStatus.
     */
    data class StatusInfo(
        val isSupported: Boolean,
        val isEnabled: Boolean,
        val device: UsbDevice?,
        val vendorLabel: String?,
        val hasPermission: Boolean,
        val localBdAddr: String?,
        val aclCount: Int,
        val peers: List<String>,
        val awaitingPermission: Boolean,
    )

    fun diagnosticState(): String {
        /**
         * Prefers the active dongle and falls back to the first detected one. Lookup errors give
         * "dongle=none".
         */
        val current = synchronized(lock) { activeDevice?.let { detector.identify(it) } }
            ?: runCatching { usbManager?.let { detector.findDongles(it).firstOrNull() } }.getOrNull()
        return buildString {
            append("dongle=")
            if (current != null) append("vid=0x${current.device.vendorId.toString(16)} pid=0x${current.device.productId.toString(16)} ${current.vendorLabel}")
            else append("none")
            append(" hciUp=${hci != null}")
            append(" initSteps=${initSteps.size}")
            append(" aclCount=${aclHandleByAddr.size}")
            append(" peers=[${aclHandleByAddr.keys.joinToString(",")}]")
            append(" linkKeys=${linkKeys.peers().size}")
            append(" awaitingPermission=${awaitingPermission.get()}")
        }
    }

    /**
     * hasPermission is false when the USB service is missing or no dongle is found.
     */
    fun getStatus(): StatusInfo {
        val um = usbManager
        val current = activeDevice?.let { detector.identify(it) }
            ?: runCatching { um?.let { detector.findDongles(it).firstOrNull() } }.getOrNull()
        val device = current?.device
        val hasPerm = um != null && device != null && um.hasPermission(device)
        return StatusInfo(
            isSupported = isSupported,
            isEnabled = isEnabled,
            device = device,
            vendorLabel = current?.vendorLabel,
            hasPermission = hasPerm,
            localBdAddr = localBdAddr,
            aclCount = aclHandleByAddr.size,
            peers = aclHandleByAddr.keys.toList(),
            awaitingPermission = awaitingPermission.get(),
        )
    }

    companion object {
        private const val TAG = "UsbBtBluetoothAdapter"
        /**
         * Longest time createAclConnection waits for Connection Complete.
         */
        private const val CONNECT_TIMEOUT_MS = 10_000L
        // RFCOMM channel used when the peer's SDP lookup fails.
        private const val FALLBACK_IAP2_CHANNEL = 1
        // Number of L2CAP `result=0x4` rejections on one ACL handle after
        // which the ACL is dropped.
        private const val STALE_ACL_REJECTION_LIMIT = 2
    }
}
