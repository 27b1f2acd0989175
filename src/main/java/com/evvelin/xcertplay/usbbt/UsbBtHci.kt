/*
 * The HCI transport over a USB Bluetooth controller (the USB transport of the Bluetooth Core
 * specification). Commands go out as class control transfers to the HCI interface, events arrive
 * on its interrupt IN endpoint and ACL data moves on its bulk endpoints. Two daemon reader threads
 * own the IN endpoints: the event reader hands Command Complete / Command Status to the command
 * waiting for that opcode, returns ACL buffer credits on Number Of Completed Packets and queues
 * every other event for pollEvent; the ACL reader joins continuation fragments into whole L2CAP
 * frames for pollAclPackets. sendCommand never reads the endpoint itself, so any thread, the event
 * pump included, may call it. initialize runs the bring-up sequence, uploading firmware when the
 * chip needs it.
 */
package com.evvelin.xcertplay.usbbt

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.util.Log
import java.io.ByteArrayOutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

class UsbBtHci private constructor(
    private val device: UsbDevice,
    private val connection: UsbDeviceConnection,
    private val hciInterface: UsbInterface,
    private val eventIn: UsbEndpoint,
    private val aclIn: UsbEndpoint,
    private val aclOut: UsbEndpoint,
) {
    /** Ok carries the command's return parameters (status first) or the init result. */
    sealed class HciResult<out T> {
        data class Ok<T>(val value: T) : HciResult<T>()
        data class Failed(val reason: String) : HciResult<Nothing>()
    }

    /**
     * What initialize brought up: the controller address, one line per bring-up step, and the
     * local name written to the controller (empty when writing it failed).
     */
    data class InitResult(val bdAddr: String?, val steps: List<String>, val advertisingName: String)

    /** The one command in flight; the event reader fills result and releases done. */
    private class PendingCommand(val opcode: Int) {
        val done = CountDownLatch(1)
        @Volatile var result: HciResult<ByteArray>? = null
    }

    private val commandLock = Any()
    @Volatile private var pending: PendingCommand? = null
    private val events = LinkedBlockingQueue<HciProtocol.HciEvent>()
    private val aclFrames = LinkedBlockingQueue<HciProtocol.AclPacket>()
    /** L2CAP frames still missing continuation fragments, by handle. */
    private val partialFrames = ConcurrentHashMap<Int, ByteArrayOutputStream>()

    private val aclLock = Any()
    /** Largest ACL payload the controller takes, and its free ACL buffers (Read_Buffer_Size). */
    @Volatile private var aclDataLength = 1021
    @Volatile private var aclCredits: Semaphore? = null
    /** Packets sent and not yet reported completed, by handle, so a disconnect returns them. */
    private val inFlight = ConcurrentHashMap<Int, AtomicInteger>()

    @Volatile private var running = true
    private val readers = mutableListOf<Thread>()

    private fun startReaders() {
        readers += Thread({ eventLoop() }, "UsbBtHciEvents").apply { isDaemon = true; start() }
        readers += Thread({ aclLoop() }, "UsbBtHciAcl").apply { isDaemon = true; start() }
    }

    // ---------------- Commands ----------------

    /**
     * Sends one HCI command and waits for its Command Complete (Ok with the return parameters) or
     * Command Status (Ok with the status byte when it is 0, Failed otherwise).
     */
    fun sendCommand(opcode: Int, params: ByteArray = ByteArray(0), timeoutMs: Int = COMMAND_TIMEOUT_MS): HciResult<ByteArray> =
        synchronized(commandLock) {
            if (!running) return HciResult.Failed("HCI transport closed")
            val waiter = PendingCommand(opcode)
            pending = waiter
            try {
                val packet = HciProtocol.encodeCommand(opcode, params)
                val sent = connection.controlTransfer(
                    HciProtocol.USB_BT_REQ_TYPE_CLASS_INTERFACE_OUT, HciProtocol.USB_BT_CONTROL_REQUEST, 0,
                    hciInterface.id, packet, packet.size, timeoutMs,
                )
                if (sent != packet.size) return HciResult.Failed("command 0x%04x not sent ($sent/${packet.size})".format(opcode))
                if (!waiter.done.await(timeoutMs.toLong(), TimeUnit.MILLISECONDS)) {
                    return HciResult.Failed("command 0x%04x timed out".format(opcode))
                }
                waiter.result ?: HciResult.Failed("HCI transport closed")
            } finally {
                pending = null
            }
        }

    /** The next event that is not an answer to a command, or null after [timeoutMs]. */
    fun pollEvent(timeoutMs: Int): HciProtocol.HciEvent? =
        if (timeoutMs <= 0) events.poll() else events.poll(timeoutMs.toLong(), TimeUnit.MILLISECONDS)

    /**
     * Whole L2CAP frames received since the last call (handle, flags and frame bytes), waiting up
     * to [timeoutMs] for the first one; empty after a timeout.
     */
    fun pollAclPackets(timeoutMs: Int): List<HciProtocol.AclPacket> {
        val first = (if (timeoutMs <= 0) aclFrames.poll() else aclFrames.poll(timeoutMs.toLong(), TimeUnit.MILLISECONDS))
            ?: return emptyList()
        return ArrayList<HciProtocol.AclPacket>().apply { add(first); aclFrames.drainTo(this) }
    }

    /**
     * Sends one L2CAP frame on [handle], split into ACL packets no longer than the controller's
     * buffer: the first marked start (PB 2), the rest continuation (PB 1). Each packet waits for a
     * free controller buffer. False when the transport is closed, no buffer frees up or a transfer
     * fails.
     */
    fun sendAcl(handle: Int, data: ByteArray): Boolean = synchronized(aclLock) {
        if (!running) return false
        var offset = 0
        do {
            val end = minOf(offset + aclDataLength, data.size)
            val packet = HciProtocol.encodeAcl(handle, data.copyOfRange(offset, end))
            // Continuation fragments carry Packet_Boundary_Flag 01 instead of 10.
            if (offset > 0) packet[1] = ((packet[1].toInt() and 0x0F) or 0x10).toByte()
            val credits = aclCredits
            if (credits != null && !credits.tryAcquire(ACL_CREDIT_WAIT_MS, TimeUnit.MILLISECONDS)) {
                Log.w(TAG, "no free controller ACL buffer for handle=0x${handle.toString(16)}")
                return false
            }
            inFlight.getOrPut(handle) { AtomicInteger(0) }.incrementAndGet()
            val sent = connection.bulkTransfer(aclOut, packet, packet.size, ACL_TIMEOUT_MS)
            if (sent != packet.size) {
                returnCredits(handle, 1)
                return false
            }
            offset = end
        } while (offset < data.size)
        true
    }

    private fun returnCredits(handle: Int, count: Int) {
        val left = inFlight[handle] ?: return
        var n = 0
        while (n < count && left.getAndUpdate { if (it > 0) it - 1 else 0 } > 0) n++
        if (n > 0) aclCredits?.release(n)
    }

    // ---------------- Readers ----------------

    private fun eventLoop() {
        val buf = ByteArray(HciProtocol.MAX_EVENT_PACKET_SIZE)
        val stream = ByteArrayOutputStream()
        while (running) {
            val n = runCatching { connection.bulkTransfer(eventIn, buf, buf.size, READ_TIMEOUT_MS) }.getOrDefault(-1)
            if (n <= 0) continue
            // An event longer than the endpoint's packet size may arrive over several transfers;
            // events are cut from the joined bytes by their length octet.
            stream.write(buf, 0, n)
            var bytes = stream.toByteArray()
            while (bytes.size >= 2 && bytes.size >= 2 + (bytes[1].toInt() and 0xFF)) {
                val len = 2 + (bytes[1].toInt() and 0xFF)
                HciProtocol.parseEvent(bytes, len)?.let(::dispatchEvent)
                bytes = bytes.copyOfRange(len, bytes.size)
            }
            stream.reset()
            stream.write(bytes)
        }
    }

    private fun dispatchEvent(event: HciProtocol.HciEvent) {
        when (event.code) {
            HciProtocol.EVT_COMMAND_COMPLETE -> {
                val cc = HciProtocol.parseCommandComplete(event) ?: return
                complete(cc.opcode, HciResult.Ok(cc.returnParams))
            }
            HciProtocol.EVT_COMMAND_STATUS -> {
                val cs = HciProtocol.parseCommandStatus(event) ?: return
                complete(
                    cs.opcode,
                    if (cs.status == 0) HciResult.Ok(byteArrayOf(0))
                    else HciResult.Failed("command 0x%04x status 0x%02x".format(cs.opcode, cs.status)),
                )
            }
            HciProtocol.EVT_NUM_COMPLETED_PACKETS -> {
                // Num_Handles, then per handle: Connection_Handle (u16 LE) and completed count (u16 LE).
                val p = event.params
                val count = if (p.isNotEmpty()) p[0].toInt() and 0xFF else 0
                for (i in 0 until count) {
                    val at = 1 + i * 4
                    if (at + 4 > p.size) break
                    val handle = ((p[at].toInt() and 0xFF) or ((p[at + 1].toInt() and 0xFF) shl 8)) and 0x0FFF
                    returnCredits(handle, (p[at + 2].toInt() and 0xFF) or ((p[at + 3].toInt() and 0xFF) shl 8))
                }
            }
            else -> {
                // A closed link's unacknowledged packets are flushed by the controller.
                HciProtocol.parseDisconnectionComplete(event)?.takeIf { it.status == 0 }?.let {
                    returnCredits(it.handle, Int.MAX_VALUE)
                    inFlight.remove(it.handle)
                    partialFrames.remove(it.handle)
                }
                events.offer(event)
            }
        }
    }

    private fun complete(opcode: Int, result: HciResult<ByteArray>) {
        val waiter = pending
        // A Command Complete with opcode 0 only returns command credits.
        if (waiter == null || waiter.opcode != opcode) {
            if (opcode != 0) Log.w(TAG, "unsolicited answer for opcode 0x%04x".format(opcode))
            return
        }
        waiter.result = result
        waiter.done.countDown()
    }

    private fun aclLoop() {
        val buf = ByteArray(ACL_READ_SIZE)
        val stream = ByteArrayOutputStream()
        while (running) {
            val n = runCatching { connection.bulkTransfer(aclIn, buf, buf.size, READ_TIMEOUT_MS) }.getOrDefault(-1)
            if (n <= 0) continue
            stream.write(buf, 0, n)
            var bytes = stream.toByteArray()
            while (bytes.size >= 4) {
                val len = 4 + ((bytes[2].toInt() and 0xFF) or ((bytes[3].toInt() and 0xFF) shl 8))
                if (bytes.size < len) break
                HciProtocol.parseAcl(bytes, len)?.let(::reassemble)
                bytes = bytes.copyOfRange(len, bytes.size)
            }
            stream.reset()
            stream.write(bytes)
        }
    }

    /** Joins an ACL fragment to its handle's L2CAP frame and queues the frame once complete. */
    private fun reassemble(packet: HciProtocol.AclPacket) {
        val frame = if ((packet.flags and 0x03) == 0x01) {
            partialFrames[packet.handle]?.apply { write(packet.data) } ?: return
        } else {
            ByteArrayOutputStream().apply { write(packet.data) }.also { partialFrames[packet.handle] = it }
        }
        val bytes = frame.toByteArray()
        if (bytes.size < 4) return
        val l2capLength = (bytes[0].toInt() and 0xFF) or ((bytes[1].toInt() and 0xFF) shl 8)
        if (bytes.size < 4 + l2capLength) return
        partialFrames.remove(packet.handle)
        aclFrames.offer(HciProtocol.AclPacket(packet.handle, packet.flags, bytes))
    }

    // ---------------- Bring-up ----------------

    /**
     * Reset, firmware (when [firmwareLoader] is given and the chip needs a patch), then the
     * controller settings a connectable, discoverable Secure Simple Pairing dock needs. Reset, a
     * failed firmware upload, Read_BD_ADDR, Read_Buffer_Size and Write_Scan_Enable are fatal; the
     * other steps only note their failure.
     */
    fun initialize(firmwareLoader: UsbBtFirmwareLoader? = null): HciResult<InitResult> {
        val steps = mutableListOf<String>()
        fun step(name: String, opcode: Int, params: ByteArray = ByteArray(0), timeoutMs: Int = COMMAND_TIMEOUT_MS): ByteArray? {
            val r = sendCommand(opcode, params, timeoutMs)
            val reply = (r as? HciResult.Ok)?.value?.takeIf { it.isNotEmpty() && it[0].toInt() == 0 }
            steps += "$name: " + when {
                reply != null -> "ok"
                r is HciResult.Failed -> r.reason
                else -> "status 0x%02x".format((r as HciResult.Ok).value.firstOrNull() ?: -1)
            }
            return reply
        }

        step("HCI_Reset", HciProtocol.OP_RESET, timeoutMs = RESET_TIMEOUT_MS) ?: return HciResult.Failed("HCI_Reset failed: ${steps.last()}")
        val version = step("Read_Local_Version", HciProtocol.OP_READ_LOCAL_VERSION)
        if (firmwareLoader != null) {
            val fw = firmwareLoader.loadForDevice(device.vendorId, device.productId, version)
            steps += "Firmware: $fw"
            when (fw) {
                is UsbBtFirmwareLoader.LoadResult.Failed -> return HciResult.Failed("firmware upload failed: ${fw.reason}")
                // The patched controller starts over from a reset before it is configured.
                is UsbBtFirmwareLoader.LoadResult.Uploaded ->
                    step("HCI_Reset (patched)", HciProtocol.OP_RESET, timeoutMs = RESET_TIMEOUT_MS)
                        ?: return HciResult.Failed("HCI_Reset after firmware failed")
                else -> Unit
            }
        }
        val bdAddr = step("Read_BD_ADDR", HciProtocol.OP_READ_BD_ADDR)?.let(HciProtocol::parseBdAddr)
            ?: return HciResult.Failed("Read_BD_ADDR failed")
        val buffer = step("Read_Buffer_Size", HciProtocol.OP_READ_BUFFER_SIZE)?.let(HciProtocol::parseBufferSize)
            ?.takeIf { it.aclDataPacketLength > 0 && it.totalNumAclPackets > 0 }
            ?: return HciResult.Failed("Read_Buffer_Size failed")
        aclDataLength = buffer.aclDataPacketLength
        aclCredits = Semaphore(buffer.totalNumAclPackets)
        inFlight.clear()

        step("Read_Local_Supported_Features", HciProtocol.OP_READ_LOCAL_FEATURES)
        step("Set_Event_Mask", HciProtocol.OP_SET_EVENT_MASK, HciProtocol.encodeSetEventMask())
        step("Write_Simple_Pairing_Mode", HciProtocol.OP_WRITE_SIMPLE_PAIRING_MODE, byteArrayOf(1))
        // Authentication is asked for per link by the adapter, not forced on every connection.
        step("Write_Authentication_Enable", HciProtocol.OP_WRITE_AUTHENTICATION_ENABLE, byteArrayOf(0))
        val name = "DiPlay-" + bdAddr.takeLast(5).replace(":", "")
        val identity = UsbBtIdentity(name)
        val nameWritten = step("Write_Local_Name", HciProtocol.OP_WRITE_LOCAL_NAME, HciProtocol.encodeLocalName(name)) != null
        step("Write_Class_Of_Device", HciProtocol.OP_WRITE_CLASS_OF_DEVICE, HciProtocol.encodeWriteClassOfDevice(identity.classOfDevice))
        // Inquiry mode 2: results with RSSI or with Extended Inquiry Response.
        step("Write_Inquiry_Mode", HciProtocol.OP_WRITE_INQUIRY_MODE, HciProtocol.encodeWriteInquiryMode(2))
        val txPower = step("Read_Inquiry_Response_Tx_Power", HciProtocol.OP_READ_INQUIRY_RESPONSE_TX_POWER)
            ?.takeIf { it.size >= 2 }?.get(1)?.toInt()
        step(
            "Write_Extended_Inquiry_Response", HciProtocol.OP_WRITE_EXTENDED_INQUIRY_RESPONSE,
            HciProtocol.encodeWriteExtendedInquiryResponse(identity.extendedInquiryResponse(txPower)),
        )
        step("Write_Page_Scan_Type", HciProtocol.OP_WRITE_PAGE_SCAN_TYPE, HciProtocol.encodeWriteScanType(interlaced = true))
        step("Write_Inquiry_Scan_Type", HciProtocol.OP_WRITE_INQUIRY_SCAN_TYPE, HciProtocol.encodeWriteScanType(interlaced = true))
        // Interval 0x0200 (320 ms) and window 0x0012 (11.25 ms), in 0.625 ms slots.
        step("Write_Page_Scan_Activity", HciProtocol.OP_WRITE_PAGE_SCAN_ACTIVITY, HciProtocol.encodeWriteScanActivity(0x0200, 0x0012))
        step("Write_Inquiry_Scan_Activity", HciProtocol.OP_WRITE_INQUIRY_SCAN_ACTIVITY, HciProtocol.encodeWriteScanActivity(0x0800, 0x0012))
        // Role switch and sniff mode allowed.
        step("Write_Default_Link_Policy", HciProtocol.OP_WRITE_DEFAULT_LINK_POLICY, HciProtocol.encodeWriteDefaultLinkPolicy(0x0005))
        step("Write_Scan_Enable", HciProtocol.OP_WRITE_SCAN_ENABLE, byteArrayOf(HciProtocol.SCAN_INQUIRY_AND_PAGE.toByte()))
            ?: return HciResult.Failed("Write_Scan_Enable failed")
        Log.i(TAG, "controller up: bdAddr=$bdAddr acl=${buffer.aclDataPacketLength}x${buffer.totalNumAclPackets} steps=${steps.size}")
        return HciResult.Ok(InitResult(bdAddr, steps, if (nameWritten) name else ""))
    }

    fun close() {
        if (!running) return
        running = false
        pending?.done?.countDown()
        readers.forEach { runCatching { it.join(READ_TIMEOUT_MS * 2L) } }
        runCatching { connection.releaseInterface(hciInterface) }
        runCatching { connection.close() }
    }

    companion object {
        private const val TAG = "UsbBtHci"
        private const val COMMAND_TIMEOUT_MS = 3_000
        private const val RESET_TIMEOUT_MS = 5_000
        private const val READ_TIMEOUT_MS = 100
        private const val ACL_TIMEOUT_MS = 2_000
        private const val ACL_CREDIT_WAIT_MS = 5_000L
        private const val ACL_READ_SIZE = 4096

        /**
         * Opens [device], claims its Bluetooth HCI interface (class 0xE0/0x01/0x01, else interface
         * 0) and finds its interrupt IN and bulk IN/OUT endpoints; null when any of that fails.
         */
        fun open(usbManager: UsbManager, device: UsbDevice): UsbBtHci? {
            val intf = (0 until device.interfaceCount).map(device::getInterface).firstOrNull {
                it.interfaceClass == HciProtocol.USB_CLASS_WIRELESS_CONTROLLER &&
                    it.interfaceSubclass == HciProtocol.USB_SUBCLASS_RF &&
                    it.interfaceProtocol == HciProtocol.USB_PROTOCOL_BLUETOOTH
            } ?: if (device.interfaceCount > 0) device.getInterface(0) else return null
            val endpoints = (0 until intf.endpointCount).map(intf::getEndpoint)
            val eventIn = endpoints.firstOrNull { it.type == UsbConstants.USB_ENDPOINT_XFER_INT && it.direction == UsbConstants.USB_DIR_IN }
            val aclIn = endpoints.firstOrNull { it.type == UsbConstants.USB_ENDPOINT_XFER_BULK && it.direction == UsbConstants.USB_DIR_IN }
            val aclOut = endpoints.firstOrNull { it.type == UsbConstants.USB_ENDPOINT_XFER_BULK && it.direction == UsbConstants.USB_DIR_OUT }
            if (eventIn == null || aclIn == null || aclOut == null) {
                Log.w(TAG, "HCI endpoints missing on ${device.deviceName}")
                return null
            }
            val connection = runCatching { usbManager.openDevice(device) }.getOrNull() ?: return null
            if (!connection.claimInterface(intf, true)) {
                Log.w(TAG, "claimInterface failed on ${device.deviceName}")
                connection.close()
                return null
            }
            return UsbBtHci(device, connection, intf, eventIn, aclIn, aclOut).also { it.startReaders() }
        }
    }
}
