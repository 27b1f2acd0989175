/*
 * Stand-in for a USB Bluetooth dongle and a phone in its range (test class path only). It stands
 * for a Realtek RTL8761BU dongle (USB 0bda:8771, class E0/01/01) that comes up with its ROM
 * firmware and runs the patch a host downloads to it, or for a CSR one that needs no patch, and
 * for an iPhone that pages in or is paged,
 * pairs by numeric comparison, serves its iAP2 record over SDP and takes an RFCOMM DLC on the
 * record's channel. The controller answers HCI commands as the Core specification says (Command
 * Complete / Command Status, then the link events), counts ACL buffers back with Number Of
 * Completed Packets, and carries L2CAP frames to and from the phone. The host reaches it through
 * StandInUsbDeviceConnection, the Robolectric shadow of UsbDeviceConnection.
 */
package com.evvelin.xcertplay.usbbt

import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Parcelable
import java.io.ByteArrayOutputStream
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.robolectric.Shadows.shadowOf

class StandInDongle private constructor(val device: UsbDevice, private val context: Context, private val realtek: Boolean) {
    val bdAddr = "00:E0:4C:87:61:01"
    /** ROM ECO version the chip reports to 0xFC6D. */
    private val romVersion = 0
    private val random = SecureRandom()

    /** Bytes of the downloaded patch; the chip runs it once the last fragment (flag 0x80) arrives. */
    val patch = ByteArrayOutputStream()
    @Volatile var patched = false
        private set
    val commands: MutableList<Int> = java.util.Collections.synchronizedList(mutableListOf())

    private val events = LinkedBlockingQueue<ByteArray>()
    private val aclToHost = LinkedBlockingQueue<ByteArray>()
    @Volatile private var detached = false

    val phone = Phone()
    private val handle = 0x000B
    @Volatile private var linkUp = false
    @Volatile private var authenticated = false

    // ---------------- USB side ----------------

    /** A class control transfer carries one HCI command. */
    @Synchronized
    fun control(requestType: Int, buffer: ByteArray, length: Int): Int {
        if (detached || requestType != 0x20 || length < 3) return -1
        val opcode = (buffer[0].toInt() and 0xFF) or ((buffer[1].toInt() and 0xFF) shl 8)
        val params = buffer.copyOfRange(3, 3 + (buffer[2].toInt() and 0xFF))
        commands += opcode
        command(opcode, params)
        return length
    }

    /** Interrupt IN 0x81 gives events, bulk IN 0x82 gives ACL data, bulk OUT 0x02 takes ACL data. */
    fun bulk(endpoint: Int, buffer: ByteArray, offset: Int, length: Int, timeoutMs: Int): Int {
        if (detached) return -1
        if (endpoint == 0x02) return synchronized(this) { fromHostAcl(buffer.copyOfRange(offset, offset + length)); length }
        val queue = if (endpoint == 0x81) events else aclToHost
        val data = queue.poll(if (timeoutMs <= 0) Long.MAX_VALUE else timeoutMs.toLong(), TimeUnit.MILLISECONDS) ?: return -1
        data.copyInto(buffer, offset, 0, minOf(data.size, length))
        return minOf(data.size, length)
    }

    /** Pulls the dongle out: transfers fail and the system announces the detach. */
    fun unplug() {
        detached = true
        plugged.remove(device.deviceName)
        val um = context.getSystemService(Context.USB_SERVICE) as UsbManager
        shadowOf(um).removeUsbDevice(device)
        context.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
    }

    // ---------------- Controller ----------------

    private fun event(code: Int, vararg params: ByteArray) {
        val p = params.fold(ByteArray(0)) { a, b -> a + b }
        events.offer(byteArrayOf(code.toByte(), p.size.toByte()) + p)
    }

    private fun complete(opcode: Int, vararg ret: ByteArray) = event(0x0E, byteArrayOf(1), le16(opcode), *ret)
    private fun status(opcode: Int, status: Int = 0) = event(0x0F, byteArrayOf(status.toByte(), 1), le16(opcode))
    private val ok = byteArrayOf(0)
    private val addrBytes get() = phone.addrBytes

    private fun command(opcode: Int, p: ByteArray) {
        when (opcode) {
            0x0C03 -> { linkUp = false; authenticated = false; complete(opcode, ok) }
            // Status, HCI version, HCI revision, LMP version, manufacturer 93, LMP subversion 0x8761;
            // the running patch reports its version stamp (the image's last bytes) as revision.
            0x1001 -> if (realtek) complete(opcode, ok, byteArrayOf(10), le16(if (patched) revisionOfPatch() else 0x000B), byteArrayOf(10), le16(93), le16(0x8761))
                else complete(opcode, ok, byteArrayOf(6), le16(0x22BB), byteArrayOf(6), le16(10), le16(0x22BB)) // CSR BlueCore ROM
            0xFC6D -> complete(opcode, ok, byteArrayOf(romVersion.toByte()))
            0xFC20 -> {
                patch.write(p, 1, p.size - 1)
                if (p[0].toInt() and 0x80 != 0) patched = true
                complete(opcode, ok, byteArrayOf(p[0]))
            }
            0x1009 -> complete(opcode, ok, HciProtocol.encodeBdAddr(bdAddr)!!)
            0x1005 -> complete(opcode, ok, le16(ACL_LENGTH), byteArrayOf(64), le16(8), le16(0))
            0x1003 -> complete(opcode, ok, ByteArray(8) { 0xFF.toByte() })
            0x0C58 -> complete(opcode, ok, byteArrayOf(4))
            0x0405 -> { // Create_Connection: the phone answers the page when the address is its own.
                status(opcode)
                if (p.copyOfRange(0, 6).contentEquals(addrBytes)) connectionComplete(0) else
                    event(0x03, byteArrayOf(0x04), le16(0), p.copyOfRange(0, 6), byteArrayOf(1, 0))
            }
            0x0409 -> { status(opcode); connectionComplete(0) }
            0x0411 -> { status(opcode); event(0x17, addrBytes) } // Authentication_Requested → Link_Key_Request
            0x040B -> { // Link_Key_Request_Reply
                complete(opcode, ok, addrBytes)
                authenticated = phone.linkKey?.contentEquals(p.copyOfRange(6, 22)) == true
                event(0x06, byteArrayOf(if (authenticated) 0 else 0x06), le16(handle))
            }
            0x040C -> { complete(opcode, ok, addrBytes); event(0x31, addrBytes) } // → IO_Capability_Request
            0x042B -> { // IO_Capability_Request_Reply: the phone is DisplayYesNo too, so numeric comparison.
                complete(opcode, ok, addrBytes)
                phone.numeric = random.nextInt(1_000_000)
                event(0x32, addrBytes, byteArrayOf(1, 0, 3))
                event(0x33, addrBytes, le32(phone.numeric))
            }
            0x042C, 0x042D -> {
                complete(opcode, ok, addrBytes)
                phone.hostAnswer = opcode == 0x042C
                if (phone.hostAnswer == true && phone.accepts) {
                    val key = ByteArray(16).also(random::nextBytes)
                    phone.linkKey = key
                    authenticated = true
                    event(0x36, ok, addrBytes)
                    event(0x18, addrBytes, key, byteArrayOf(0x05))
                    event(0x06, ok, le16(handle))
                } else {
                    event(0x36, byteArrayOf(0x05), addrBytes)
                    event(0x06, byteArrayOf(0x05), le16(handle))
                }
            }
            0x0413 -> { status(opcode); event(0x08, byteArrayOf(if (authenticated) 0 else 0x05), le16(handle), byteArrayOf(1)) }
            0x0406 -> { status(opcode); linkUp = false; event(0x05, ok, le16(handle), byteArrayOf(0x16)) }
            0x040E, 0x040D -> complete(opcode, ok, addrBytes)
            else -> if (opcode ushr 10 == 0x03 || opcode ushr 10 == 0x02) complete(opcode, ok) else complete(opcode, byteArrayOf(0x01))
        }
    }

    private fun revisionOfPatch(): Int = patch.toByteArray().let { it.takeLast(2).fold(0) { v, b -> (v shl 8) or (b.toInt() and 0xFF) } }

    private fun connectionComplete(status: Int) {
        linkUp = status == 0
        event(0x03, byteArrayOf(status.toByte()), le16(handle), addrBytes, byteArrayOf(1, 0))
    }

    /** The phone pages the dock: Connection_Request for an ACL link. */
    fun phoneConnects() = event(0x04, addrBytes, byteArrayOf(0x0C, 0x02, 0x5A), byteArrayOf(1))

    /** The host's L2CAP frame being joined from its ACL fragments (PB 2 starts, PB 1 continues). */
    private val hostFrame = ByteArrayOutputStream()

    private fun fromHostAcl(packet: ByteArray) {
        val acl = HciProtocol.parseAcl(packet) ?: return
        event(0x13, byteArrayOf(1), le16(acl.handle), le16(1)) // Number_Of_Completed_Packets
        check(acl.data.size <= ACL_LENGTH) { "ACL packet longer than the controller's buffer" }
        if (!linkUp || acl.handle != handle) return
        if (acl.flags and 3 != 1) hostFrame.reset()
        hostFrame.write(acl.data)
        val frame = hostFrame.toByteArray()
        HciProtocol.parseL2cap(frame)?.takeIf { frame.size == it.payload.size + 4 }?.let { hostFrame.reset(); phone.l2cap(it.cid, it.payload) }
    }

    /** Frames to the host arrive in baseband-sized fragments of at most ACL_LENGTH bytes. */
    private fun toHost(cid: Int, payload: ByteArray) {
        HciProtocol.encodeL2cap(cid, payload).asList().chunked(ACL_LENGTH).forEachIndexed { i, part ->
            aclToHost.offer(HciProtocol.encodeAcl(handle, part.toByteArray()).also { if (i > 0) it[1] = (it[1].toInt() and 0x0F or 0x10).toByte() })
        }
    }

    // ---------------- Phone ----------------

    /** The phone's L2CAP, SDP and RFCOMM (it answers; the dock initiates). */
    inner class Phone {
        val address = "F0:99:B6:21:43:65"
        internal val addrBytes = HciProtocol.encodeBdAddr(address)!!
        /** RFCOMM channel of the phone's iAP2 service, as its SDP record tells. */
        val iap2Channel = 5
        /** Whether the phone's user confirms the same number. */
        @Volatile var accepts = true
        /** Whether the phone takes RFCOMM's credit-based flow, and whether it grants more credits as frames arrive. */
        @Volatile var creditFlow = true
        @Volatile var grantsCredits = true
        @Volatile var numeric = -1
        /** The dock's answer to the numeric comparison, as it reached the phone. */
        @Volatile var hostAnswer: Boolean? = null
        @Volatile var linkKey: ByteArray? = null
        val received = LinkedBlockingQueue<Byte>()

        private val channels = ConcurrentHashMap<Int, IntArray>() // phone CID → (host CID, PSM)
        private val nextCid = AtomicInteger(0x0040)
        private val sdp = SdpServer(listOf(SdpRecord(0x00010000L, mapOf(
            SdpCodec.ATTR_SERVICE_CLASS_ID_LIST to DataElement.Sequence(DataElement.Uuid.of128(UsbBtIdentity.IAP2_IPHONE_UUID)),
            SdpCodec.ATTR_PROTOCOL_DESCRIPTOR_LIST to DataElement.Sequence(
                DataElement.Sequence(DataElement.Uuid.of16(SdpCodec.UUID_L2CAP)),
                DataElement.Sequence(DataElement.Uuid.of16(SdpCodec.UUID_RFCOMM), DataElement.UInt(1, iap2Channel.toLong())),
            ),
        ))))
        private var rfcommCid = -1
        @Volatile private var dlci = -1
        private var txCredits = 0
        private var rxCredits = 0

        internal fun l2cap(cid: Int, payload: ByteArray) {
            if (cid == 1) return signaling(payload)
            val (hostCid, psm) = channels[cid]?.let { it[0] to it[1] } ?: return
            if (psm == 1) toHost(hostCid, sdp.handle(payload, 672)) else rfcomm(payload)
        }

        private fun signal(code: Int, id: Int, vararg fields: Int) =
            toHost(1, byteArrayOf(code.toByte(), id.toByte()) + le16(fields.size * 2) + fields.fold(ByteArray(0)) { a, f -> a + le16(f) })

        private fun signaling(p: ByteArray) {
            val code = p[0].toInt() and 0xFF
            val id = p[1].toInt() and 0xFF
            fun u16(at: Int) = (p[4 + at].toInt() and 0xFF) or ((p[5 + at].toInt() and 0xFF) shl 8)
            when (code) {
                0x02 -> { // Connection Request (PSM, source CID) → Response, then our Configuration Request
                    val mine = nextCid.getAndIncrement()
                    channels[mine] = intArrayOf(u16(2), u16(0))
                    if (u16(0) == 3) rfcommCid = u16(2)
                    signal(0x03, id, mine, u16(2), 0, 0)
                    signal(0x04, 0x80 + (mine and 0x3F), u16(2), 0)
                }
                0x04 -> channels[u16(0)]?.let { signal(0x05, id, it[0], 0, 0) }
                0x06 -> { channels.remove(u16(0)); signal(0x07, id, u16(0), u16(2)) }
            }
        }

        // RFCOMM, TS 07.10 basic option with the Bluetooth credit extension.
        private fun fcs(bytes: ByteArray): Byte {
            var crc = 0xFF
            for (b in bytes) {
                crc = crc xor (b.toInt() and 0xFF)
                repeat(8) { crc = if (crc and 1 != 0) (crc ushr 1) xor 0xE0 else crc ushr 1 }
            }
            return (0xFF - crc).toByte()
        }

        /** Frames the phone sends are commands (C/R 0 from the responder) or responses (C/R 1). */
        private fun frame(dlci: Int, control: Int, info: ByteArray = ByteArray(0), response: Boolean = false, credits: Int? = null) {
            val head = byteArrayOf(((dlci shl 2) or (if (response) 2 else 0) or 1).toByte(),
                (control or if (credits != null || control != 0xEF) 0x10 else 0).toByte(), ((info.size shl 1) or 1).toByte())
            val fcs = fcs(if (control == 0xEF) head.copyOf(2) else head)
            toHost(rfcommCid, head + (credits?.let { byteArrayOf(it.toByte()) } ?: ByteArray(0)) + info + fcs)
        }

        private fun mcc(type: Int, value: ByteArray, command: Boolean) =
            frame(0, 0xEF, byteArrayOf(((type shl 2) or (if (command) 2 else 0) or 1).toByte(), ((value.size shl 1) or 1).toByte()) + value)

        private fun rfcomm(f: ByteArray) {
            val d = (f[0].toInt() and 0xFF) ushr 2
            val control = f[1].toInt() and 0xEF
            val pf = f[1].toInt() and 0x10 != 0
            val twoByteLength = f[2].toInt() and 1 == 0
            val length = ((f[2].toInt() and 0xFF) ushr 1) or (if (twoByteLength) (f[3].toInt() and 0xFF) shl 7 else 0)
            var at = if (twoByteLength) 4 else 3
            check(f.last() == fcs(f.copyOf(if (control == 0xEF) 2 else at))) { "RFCOMM FCS mismatch" }
            when (control) {
                0x2F -> if (d == 0 || (d == dlci && d == iap2Channel * 2)) frame(d, 0x63, response = true) else frame(d, 0x0F, response = true) // SABM → UA / DM
                0x43 -> frame(d, 0x63, response = true)
                0xEF -> {
                    if (pf && d != 0) synchronized(this) { txCredits += f[at++].toInt() and 0xFF; (this as Object).notifyAll() }
                    val info = f.copyOfRange(at, at + length)
                    if (d == 0) multiplexer(info) else if (info.isNotEmpty()) {
                        val topUp = if (!creditFlow) 0 else synchronized(this) {
                            check(rxCredits > 0) { "UIH frame without credit" }
                            if (--rxCredits <= 2 && grantsCredits) (7 - rxCredits).also { rxCredits += it } else 0
                        }
                        info.forEach { received.offer(it) }
                        if (topUp > 0) frame(dlci, 0xEF, credits = topUp)
                    }
                }
            }
        }

        private fun multiplexer(m: ByteArray) {
            val type = (m[0].toInt() and 0xFF) ushr 2
            val command = m[0].toInt() and 2 != 0
            val value = m.copyOfRange(2, 2 + ((m[1].toInt() and 0xFF) ushr 1))
            when {
                type == 0x20 && command -> { // PN: a DLC on our iAP2 channel, credit-based flow with K credits for us
                    require(value.size == 8 && (value[1].toInt() and 0xF0) == 0xF0) { "PN without credit-based flow" }
                    dlci = value[0].toInt() and 0x3F
                    synchronized(this) { txCredits = value[7].toInt(); rxCredits = 7 }
                    // A phone without credit-based flow answers CL 0 and grants no credits.
                    mcc(0x20, byteArrayOf(value[0], if (creditFlow) 0xE0.toByte() else 0, value[2], 0, value[4], value[5], 0, if (creditFlow) 7 else 0), command = false)
                }
                type == 0x38 && command -> { // MSC: answer it, then send our own signals
                    require(value.size >= 2 && (value[0].toInt() and 0xFF) ushr 2 == dlci) { "MSC for another DLC" }
                    mcc(0x38, value, command = false)
                    mcc(0x38, byteArrayOf(value[0], 0x8D.toByte()), command = true)
                }
            }
        }

        /** The phone writes [data] on its iAP2 DLC, spending one credit per frame. */
        fun send(data: ByteArray) = synchronized(this) {
            val deadline = System.currentTimeMillis() + 5_000
            while (creditFlow && txCredits <= 0) check(System.currentTimeMillis() < deadline) { "no credits from the dock" }.also { (this as Object).wait(100) }
            txCredits--
            frame(dlci, 0xEF, data)
        }

        fun receive(count: Int, timeoutMs: Long = 5_000): ByteArray =
            ByteArray(count) { received.poll(timeoutMs, TimeUnit.MILLISECONDS) ?: error("phone received only $it bytes") }
    }

    companion object {
        private const val ACL_LENGTH = 64
        private val plugged = ConcurrentHashMap<String, StandInDongle>()
        private val serial = AtomicInteger(1)

        fun attached(deviceName: String): StandInDongle? = plugged[deviceName]

        /**
         * Plugs a dongle into the shadowed USB host, with or without the app's USB permission: the
         * Realtek one that needs its patch (stubs/assets/usbbt_fw/rtl_bt/rtl8761bu_fw.bin, a made-up
         * v1 epatch for project 14 with one patch for ROM ECO 0), or a CSR one (0a12:0001) that runs
         * from ROM.
         */
        fun plugIn(context: Context, hasPermission: Boolean = true, realtek: Boolean = true): StandInDongle {
            val endpoints = arrayOf<Parcelable>(
                UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 16, 1),
                UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
            )
            val hci = UsbInterface(0, 0, "Bluetooth HCI", 0xE0, 1, 1).apply { setEndpoints(endpoints) }
            val config = UsbConfiguration(1, "", 0xE0, 50).apply { setInterfaces(arrayOf<Parcelable>(hci)) }
            val device = UsbDevice.Builder(
                "/standin/usb/001/%03d".format(serial.getAndIncrement()), if (realtek) 0x0BDA else 0x0A12,
                if (realtek) 0x8771 else 0x0001, 0xE0, 1, 1, if (realtek) "Realtek" else "CSR", "Bluetooth Radio", "2.00", arrayOf(config), "00E04C876101", false, false, false, false, false,
            ).build(object : IUsbSerialReader.Stub() { override fun getSerial(packageName: String?) = "00E04C876101" })
            val dongle = StandInDongle(device, context.applicationContext, realtek)
            plugged[device.deviceName] = dongle
            shadowOf(context.getSystemService(Context.USB_SERVICE) as UsbManager).addOrUpdateUsbDevice(device, hasPermission)
            return dongle
        }

        private fun le16(v: Int) = byteArrayOf((v and 0xFF).toByte(), ((v ushr 8) and 0xFF).toByte())
        private fun le32(v: Int) = le16(v) + le16(v ushr 16)
    }
}
