/*
 * Builds and parses the byte layouts exchanged with a Bluetooth controller: HCI command packets,
 * HCI events, ACL data, L2CAP basic frames and fixed parameter blocks for individual commands.
 * Everything is a stateless function or constant on a single object, so calls need no particular
 * order and share no mutable state. Encoders take plain values and return new arrays in the
 * little-endian order the controller expects, throwing IllegalArgumentException when a size rule
 * is broken. Parsers take received bytes, check codes and lengths, and return a data class, or
 * null or an empty list when the input does not fit. Addresses travel as little-endian 6-byte
 * arrays on the wire and as big-endian colon-separated strings elsewhere, and parseBdAddrBytes and
 * encodeBdAddr convert between the two.
 */
package com.evvelin.xcertplay.usbbt

/*
 * HCI 协议常量与线上字节构造/解析。
 */
@Suppress("MemberVisibilityCanBePrivate")
object HciProtocol {

  /**
   * These are the packet-type indicator bytes of H4 framing; parseEvent and parseAcl take buffers
   * that begin after such a byte, with the event code or the handle at offset 0.
   */
  const val HCI_EVENT_PACKET = 0x04
  const val HCI_ACL_PACKET = 0x02
  // 事件头 2 字节 + 最多 255 字节参数。
  const val MAX_EVENT_PACKET_SIZE = 257
  const val L2CAP_CID_SIGNALING = 0x0001
  const val L2CAP_PSM_SDP = 0x0001
  const val L2CAP_PSM_RFCOMM = 0x0003
  const val RFCOMM_DLCI_CONTROL = 0x00

  // RFCOMM 帧类型与多路复用控制命令。
  const val RFCOMM_SABM = 0x2F
  const val RFCOMM_UA = 0x63
  const val RFCOMM_DM = 0x0F
  const val RFCOMM_DISC = 0x43
  const val RFCOMM_UIH = 0xEF
  const val RFCOMM_MCC = 0x33
  const val RFCOMM_MCC_PN = 0x20
  const val RFCOMM_MCC_MSC = 0x38

  // L2CAP 信令命令码。
  const val L2CAP_CMD_CONNECTION_REQ = 0x02
  const val L2CAP_CMD_CONNECTION_RSP = 0x03
  const val L2CAP_CMD_CONFIG_REQ = 0x04
  const val L2CAP_CMD_CONFIG_RSP = 0x05
  const val L2CAP_CMD_DISCONNECTION_REQ = 0x06
  const val L2CAP_CMD_DISCONNECTION_RSP = 0x07
  /**
   * Result values carried in an L2CAP Connection Response.
   */
  const val L2CAP_CONN_SUCCESS = 0x0000
  const val L2CAP_CONN_PENDING = 0x0001

  // Write Scan Enable 的取值。
  const val SCAN_DISABLED = 0x00
  const val SCAN_INQUIRY_AND_PAGE = 0x03

  const val USB_BT_CONTROL_REQUEST = 0x00
  // BMRequestType = 0x20：class / interface / host→device。
  const val USB_BT_REQ_TYPE_CLASS_INTERFACE_OUT = 0x20

  // BT 接口 USB 描述符的 (bInterfaceClass, bInterfaceSubClass, bProtocol)：
  // 0xE0 = Wireless Controller Class，0x01 = Radio Frequency SubClass，
  // 0x01 = Bluetooth Programming Interface。
  const val USB_CLASS_WIRELESS_CONTROLLER = 0xE0
  const val USB_SUBCLASS_RF = 0x01
  const val USB_PROTOCOL_BLUETOOTH = 0x01

  // OGF = Link Control
  val OP_CREATE_CONNECTION = opcode(0x01, 0x0005)
  val OP_DISCONNECT = opcode(0x01, 0x0006)
  val OP_ACCEPT_CONNECTION_REQUEST = opcode(0x01, 0x0009)
  val OP_LINK_KEY_REQUEST_REPLY = opcode(0x01, 0x000B)
  val OP_LINK_KEY_REQUEST_NEGATIVE_REPLY = opcode(0x01, 0x000C)
  val OP_PIN_CODE_REQUEST_REPLY = opcode(0x01, 0x000D)
  val OP_PIN_CODE_REQUEST_NEGATIVE_REPLY = opcode(0x01, 0x000E)
  val OP_AUTHENTICATION_REQUESTED = opcode(0x01, 0x0011)
  val OP_SET_CONNECTION_ENCRYPTION = opcode(0x01, 0x0013)
  // SSP（Secure Simple Pairing）。
  val OP_IO_CAPABILITY_REQUEST_REPLY = opcode(0x01, 0x002B)
  val OP_USER_CONFIRMATION_REQUEST_REPLY = opcode(0x01, 0x002C)
  val OP_USER_CONFIRMATION_REQUEST_NEGATIVE_REPLY = opcode(0x01, 0x002D)

  // OGF = Host Controller & Baseband
  val OP_SET_EVENT_MASK = opcode(0x03, 0x0001)
  val OP_RESET = opcode(0x03, 0x0003)
  val OP_WRITE_LOCAL_NAME = opcode(0x03, 0x0013)
  val OP_WRITE_SCAN_ENABLE = opcode(0x03, 0x001A)
  val OP_WRITE_AUTHENTICATION_ENABLE = opcode(0x03, 0x0020)
  val OP_WRITE_CLASS_OF_DEVICE = opcode(0x03, 0x0024)
  val OP_WRITE_INQUIRY_SCAN_TYPE = opcode(0x03, 0x0043)
  val OP_WRITE_INQUIRY_MODE = opcode(0x03, 0x0045)
  val OP_WRITE_PAGE_SCAN_TYPE = opcode(0x03, 0x0047)
  val OP_WRITE_SIMPLE_PAIRING_MODE = opcode(0x03, 0x0056)
  val OP_WRITE_EXTENDED_INQUIRY_RESPONSE = opcode(0x03, 0x0052)
  val OP_READ_INQUIRY_RESPONSE_TX_POWER = opcode(0x03, 0x0058)
  val OP_WRITE_PAGE_SCAN_ACTIVITY = opcode(0x03, 0x001C)
  val OP_WRITE_INQUIRY_SCAN_ACTIVITY = opcode(0x03, 0x001E)

  // OGF = Link Policy
  val OP_WRITE_DEFAULT_LINK_POLICY = opcode(0x02, 0x000F)

  // OGF = Informational Parameters
  val OP_READ_LOCAL_VERSION = opcode(0x04, 0x0001)
  val OP_READ_LOCAL_FEATURES = opcode(0x04, 0x0003)
  val OP_READ_BUFFER_SIZE = opcode(0x04, 0x0005)
  val OP_READ_BD_ADDR = opcode(0x04, 0x0009)

  // OGF = Vendor Debug
  val OP_BCM_DOWNLOAD_MINIDRIVER = opcode(0x3F, 0x002E)
  val OP_RTL_DOWNLOAD_COMMAND = opcode(0x3F, 0x0020)

  val IAP2_UUID_BYTES: ByteArray = uuidBigEndian(UsbBtIdentity.IAP2_IPHONE_UUID)

  // HCI 层事件码。
  const val EVT_CONNECTION_COMPLETE = 0x03
  const val EVT_CONNECTION_REQUEST = 0x04
  const val EVT_DISCONNECTION_COMPLETE = 0x05
  const val EVT_AUTHENTICATION_COMPLETE = 0x06

  const val EVT_ENCRYPTION_CHANGE = 0x08
  const val EVT_COMMAND_COMPLETE = 0x0E
  const val EVT_COMMAND_STATUS = 0x0F
  const val EVT_NUM_COMPLETED_PACKETS = 0x13

  // SSP 相关事件。
  const val EVT_IO_CAPABILITY_REQUEST = 0x31
  const val EVT_IO_CAPABILITY_RESPONSE = 0x32
  const val EVT_USER_CONFIRMATION_REQUEST = 0x33
  const val EVT_SIMPLE_PAIRING_COMPLETE = 0x36

  // Link Key / PIN 相关事件。
  const val EVT_LINK_KEY_REQUEST = 0x17
  const val EVT_LINK_KEY_NOTIFICATION = 0x18
  const val EVT_PIN_CODE_REQUEST = 0x16

  // IO Capability 取值。
  const val IO_CAP_DISPLAY_ONLY = 0x00
  const val IO_CAP_DISPLAY_YES_NO = 0x01
  const val IO_CAP_NO_INPUT_NO_OUTPUT = 0x03

  /**
   * PDU IDs of the SDP Service Search Attribute request and its response.
   */
  const val SDP_PDU_SERVICE_SEARCH_ATTR_REQ = 0x06
  const val SDP_PDU_SERVICE_SEARCH_ATTR_RSP = 0x07

  // ACL 头里的 Packet_Boundary_Flag 取值。
  const val ACL_PB_FIRST_FLUSHABLE = 2

  /**
   * Writes the opcode low byte, then the opcode high byte, then the parameter length, then the
   * parameters; OP_RESET (0x0C03) with no parameters gives 03 0C 00. The length is a single byte,
   * so the require rejects blocks longer than 255.
   */
  fun encodeCommand(opcode: Int, params: ByteArray = ByteArray(0)): ByteArray {
    require(params.size <= 0xFF) { "HCI params too long: ${params.size}" }
    return ByteArray(3 + params.size).also {
      it[0] = (opcode and 0xFF).toByte()
      it[1] = ((opcode ushr 8) and 0xFF).toByte()
      it[2] = params.size.toByte()
      params.copyInto(it, 3)
    }
  }

  /**
   * Expects the event code at offset 0 and the parameter length at offset 1, and the declared
   * length must match length exactly. For 0E 04 01 03 0C 00 with length 6, plen is 4 and 4 + 2 =
   * 6, so the result is code 0x0E with four parameter bytes; any surplus or shortfall gives null
   * rather than a partial event.
   */
  fun parseEvent(packet: ByteArray, length: Int = packet.size): HciEvent? {
    if (length < 2 || length > packet.size) return null
    val plen = packet[1].toInt() and 0xFF
    if (plen + 2 != length) return null
    return HciEvent(packet[0].toInt() and 0xFF, packet.copyOfRange(2, 2 + plen))
  }

  /**
   * The return parameters follow a credit count and the echoed opcode. Parameters 01 03 0C 00 give
   * one credit, opcode 0x0C03 and returnParams [00]; parseBdAddr and parseBufferSize treat that
   * first byte as a status that must be zero.
   */
  fun parseCommandComplete(event: HciEvent): CommandComplete? {
    if (event.code != EVT_COMMAND_COMPLETE || event.params.size < 3) return null
    val opcode = (event.params[1].toInt() and 0xFF) or
      ((event.params[2].toInt() and 0xFF) shl 8)
    return CommandComplete(
      numHciCommandPackets = event.params[0].toInt() and 0xFF,
      opcode = opcode,
      returnParams = event.params.copyOfRange(3, event.params.size),
    )
  }

  /**
   * Unlike Command Complete, the status comes first and the opcode sits at offsets 2 and 3, so
   * four parameter bytes are the minimum.
   */
  fun parseCommandStatus(event: HciEvent): CommandStatus? {
    if (event.code != EVT_COMMAND_STATUS || event.params.size < 4) return null
    val opcode = (event.params[2].toInt() and 0xFF) or
      ((event.params[3].toInt() and 0xFF) shl 8)
    return CommandStatus(
      status = event.params[0].toInt() and 0xFF,
      numHciCommandPackets = event.params[1].toInt() and 0xFF,
      opcode = opcode,
    )
  }

  // Read BD_ADDR 返回的地址是小端序，转成常规阅读习惯的大端序。
  fun parseBdAddr(returnParams: ByteArray): String? {
    // Needs a zero status byte plus six address bytes. The loop reads offsets 6 down to 1, so wire
    // bytes 01 to 06 after the status come out as 06:05:04:03:02:01.
    if (returnParams.size < 7 || returnParams[0].toInt() != 0) return null
    return (5 downTo 0).joinToString(":") { "%02X".format(returnParams[1 + it]) }
  }

  /**
   * Requires a zero status and eight bytes in all: the ACL length is a u16 LE at offset 1, the SCO
   * length is one byte at 3, and the two counts are u16 LE at 4 and 6. For example, 00 FD 03 40 08
   * 00 00 00 gives an ACL length of 1021, SCO 64, 8 ACL packets and 0 SCO.
   */
  fun parseBufferSize(returnParams: ByteArray): BufferSize? {
    if (returnParams.size < 8 || returnParams[0].toInt() != 0) return null
    fun u16(at: Int) =
      (returnParams[at].toInt() and 0xFF) or ((returnParams[at + 1].toInt() and 0xFF) shl 8)
    return BufferSize(
      aclDataPacketLength = u16(1),
      scoDataPacketLength = returnParams[3].toInt() and 0xFF,
      totalNumAclPackets = u16(4),
      totalNumScoPackets = u16(6),
    )
  }

  /**
   * Always returns 248 bytes: the UTF-8 name is copied to the front and the rest stays zero, so a
   * longer name is cut at byte 248.
   */
  fun encodeLocalName(name: String): ByteArray {
    val raw = name.toByteArray(Charsets.UTF_8)
    return ByteArray(248).also { raw.copyInto(it, 0, 0, minOf(raw.size, 248)) }
  }

  /**
   * Keeps only the low 24 bits, least significant byte first; 0x5A020C becomes 0C 02 5A.
   */
  fun encodeWriteClassOfDevice(cod: Int): ByteArray =
    byteArrayOf(
      (cod and 0xFF).toByte(),
      ((cod ushr 8) and 0xFF).toByte(),
      ((cod ushr 16) and 0xFF).toByte(),
    )

  /**
   * Always returns 241 bytes: the FEC flag byte, then up to 240 bytes of EIR data padded with
   * zeros. Data beyond 240 bytes is dropped.
   */
  fun encodeWriteExtendedInquiryResponse(eirData: ByteArray, fecRequired: Boolean = false): ByteArray =
    ByteArray(241).also {
      it[0] = if (fecRequired) 1.toByte() else 0
      eirData.copyInto(it, 1, 0, minOf(eirData.size, 240))
    }

  // Write Inquiry/Page Scan Type 的参数：0=标准扫描，1=交错扫描。
  fun encodeWriteScanType(interlaced: Boolean): ByteArray =
    byteArrayOf(if (interlaced) 1.toByte() else 0.toByte())

  // Write Page/Inquiry Scan Activity 的参数：interval/window 都是 u16 LE。
  fun encodeWriteScanActivity(interval: Int, window: Int): ByteArray =
    byteArrayOf(
      (interval and 0xFF).toByte(),
      ((interval ushr 8) and 0xFF).toByte(),
      (window and 0xFF).toByte(),
      ((window ushr 8) and 0xFF).toByte(),
    )

  /**
   * Only the low byte of mode is sent.
   */
  fun encodeWriteInquiryMode(mode: Int): ByteArray =
    byteArrayOf((mode and 0xFF).toByte())

  // Write Default Link Policy Settings 的 mask：u16 LE。
  fun encodeWriteDefaultLinkPolicy(policy: Int): ByteArray =
    byteArrayOf((policy and 0xFF).toByte(), ((policy ushr 8) and 0xFF).toByte())

  // Set Event Mask 的 mask：u64 LE（8 字节）。每一位对应一种事件是否向主机上报。
  fun encodeSetEventMask(mask: Long = -0x1L): ByteArray =
    ByteArray(8) { (((mask ushr (8 * it)) and 0xFFL).toInt()).toByte() }

  /**
   * Holds one HCI ACL packet with the 12-bit connection handle split out. flags holds the four
   * bits above the handle: the packet-boundary value in the lower two (2 for
   * ACL_PB_FIRST_FLUSHABLE) and the broadcast value in the upper two.
   */
  data class AclPacket(val handle: Int, val flags: Int, val data: ByteArray) {
    // data 是 ByteArray，按内容比较。
    override fun equals(other: Any?): Boolean {
      if (this === other) return true
      if (other !is AclPacket) return false
      return handle == other.handle && flags == other.flags && data.contentEquals(other.data)
    }

    /**
     * Uses the same three fields that equals compares, so equal packets get equal hashes.
     */
    override fun hashCode(): Int = (handle * 31 + flags) * 31 + data.contentHashCode()
  }

  /**
   * Reads the handle field and the data length as u16 LE from the first four bytes, and ignores
   * any bytes after the declared payload, unlike parseEvent. For 0B 20 05 00 followed by five
   * bytes, the handle is 0x00B, flags is 2 and data holds those five bytes; a header that
   * announces more data than length allows gives null.
   */
  fun parseAcl(packet: ByteArray, length: Int = packet.size): AclPacket? {
    if (length < 4 || length > packet.size) return null
    val handleField = (packet[0].toInt() and 0xFF) or ((packet[1].toInt() and 0xFF) shl 8)
    val dataLen = (packet[2].toInt() and 0xFF) or ((packet[3].toInt() and 0xFF) shl 8)
    if (4 + dataLen > length) return null
    return AclPacket(
      handle = handleField and 0x0FFF,
      flags = (handleField ushr 12) and 0x0F,
      data = packet.copyOfRange(4, 4 + dataLen),
    )
  }

  // 一段缓冲区里可能连着多条 HCI ACL 包，逐条取出；末尾不完整的部分忽略。
  fun parseAclPackets(packet: ByteArray, length: Int = packet.size): List<AclPacket> {
    // Short or inconsistent buffers give an empty list rather than null.
    if (length < 4 || length > packet.size) return emptyList()
    val packets = ArrayList<AclPacket>(2)
    var offset = 0
    // Each pass needs a full 4-byte header; a header that announces more payload than remains ends
    // the loop, and that tail is dropped.
    while (offset + 4 <= length) {
      val handleField = (packet[offset].toInt() and 0xFF) or ((packet[offset + 1].toInt() and 0xFF) shl 8)
      val dataLen = (packet[offset + 2].toInt() and 0xFF) or ((packet[offset + 3].toInt() and 0xFF) shl 8)
      if (offset + 4 + dataLen > length) break
      packets += AclPacket(
        handle = handleField and 0x0FFF,
        flags = (handleField ushr 12) and 0x0F,
        data = packet.copyOfRange(offset + 4, offset + 4 + dataLen),
      )
      // Moves past the header and the payload. With a 9-byte packet followed by a 6-byte one,
      // offset goes 0, 9, 15, and the loop stops at length 15.
      offset += 4 + dataLen
    }
    return packets
  }

  // PB=2（ACL_PB_FIRST_FLUSHABLE）
  fun encodeAcl(handle: Int, data: ByteArray): ByteArray {
    // The length field is two bytes, so payloads over 65535 bytes are rejected.
    require(data.size <= 0xFFFF) { "HCI ACL payload too long: ${data.size}" }
    return ByteArray(4 + data.size).also { out ->
      val h = ((handle and 0x0FFF) or (ACL_PB_FIRST_FLUSHABLE shl 12))
      // Handle 0x00B combined with PB 2 gives 0x200B, written as 0B 20; the length follows, for
      // example 05 00 for five bytes.
      out[0] = (h and 0xFF).toByte()
      out[1] = ((h ushr 8) and 0xFF).toByte()
      out[2] = (data.size and 0xFF).toByte()
      out[3] = ((data.size ushr 8) and 0xFF).toByte()
      data.copyInto(out, 4)
    }
  }

  // 连接句柄只有 12 位。
  fun encodeAuthenticationRequested(handle: Int): ByteArray =
    byteArrayOf((handle and 0xFF).toByte(), ((handle ushr 8) and 0x0F).toByte())

  /**
   * Writes the handle as a 12-bit u16 LE, then 1 to turn encryption on or 0 to turn it off.
   */
  fun encodeSetConnectionEncryption(handle: Int, encrypt: Boolean): ByteArray =
    byteArrayOf(
      (handle and 0xFF).toByte(),
      ((handle ushr 8) and 0x0F).toByte(),
      if (encrypt) 1.toByte() else 0.toByte(),
    )

  /**
   * Holds a decoded event without its two-byte header; params contains exactly the
   * parameter-length bytes.
   */
  data class HciEvent(val code: Int, val params: ByteArray) {
    // params 是 ByteArray，按内容比较。
    override fun equals(other: Any?): Boolean {
      if (this === other) return true
      if (other !is HciEvent) return false
      return code == other.code && params.contentEquals(other.params)
    }

    override fun hashCode(): Int = code * 31 + params.contentHashCode()
  }

  /**
   * Result of parseCommandComplete; returnParams is a fresh copy made by copyOfRange, so callers
   * may keep it.
   */
  data class CommandComplete(
    val numHciCommandPackets: Int,
    val opcode: Int,
    val returnParams: ByteArray,
  )

  /**
   * numHciCommandPackets is the controller's reported count of commands it can accept now.
   */
  data class CommandStatus(val status: Int, val numHciCommandPackets: Int, val opcode: Int)

  data class BufferSize(
    val aclDataPacketLength: Int,
    val scoDataPacketLength: Int,
    val totalNumAclPackets: Int,
    val totalNumScoPackets: Int,
  )

  /**
   * parseL2cap trims payload to the length in the L2CAP header, so trailing bytes of the ACL data
   * are not part of it.
   */
  data class L2capPacket(val cid: Int, val payload: ByteArray)

  // L2CAP 基本头：Length（u16 LE）+ CID（u16 LE），后跟净荷。
  fun encodeL2cap(cid: Int, payload: ByteArray): ByteArray =
    ByteArray(4 + payload.size).also {
      /**
       * The length field counts only the payload, not the 4-byte header; a 10-byte payload on CID
       * 0x0001 starts 0A 00 01 00.
       */
      it[0] = (payload.size and 0xFF).toByte()
      it[1] = ((payload.size ushr 8) and 0xFF).toByte()
      it[2] = (cid and 0xFF).toByte()
      it[3] = ((cid ushr 8) and 0xFF).toByte()
      payload.copyInto(it, 4)
    }

  /**
   * Returns null when fewer bytes are present than the header announces, and ignores any bytes
   * past that length. For example, 04 00 01 00 followed by four bytes gives CID 1
   * (L2CAP_CID_SIGNALING) with those four bytes.
   */
  fun parseL2cap(data: ByteArray): L2capPacket? {
    if (data.size < 4) return null
    val len = (data[0].toInt() and 0xFF) or ((data[1].toInt() and 0xFF) shl 8)
    if (4 + len > data.size) return null
    val cid = (data[2].toInt() and 0xFF) or ((data[3].toInt() and 0xFF) shl 8)
    return L2capPacket(cid, data.copyOfRange(4, 4 + len))
  }

  // 从 at 起的 6 字节小端 BD_ADDR 转成大端冒号分隔字符串。
  fun parseBdAddrBytes(data: ByteArray, at: Int = 0): String? {
    // Unlike parseBdAddr, there is no status byte: the six bytes from at through at + 5 are
    // printed from last to first.
    if (at + 6 > data.size) return null
    return (5 downTo 0).joinToString(":") { "%02X".format(data[at + it]) }
  }

  // 冒号分隔字符串 → 小端 6 字节；格式不对时返回 null。
  fun encodeBdAddr(address: String): ByteArray? {
    // The byte order is reversed so the first octet of the string lands last: 00:11:22:33:44:55
    // becomes 55 44 33 22 11 00.
    val octets = address.split(":")
    if (octets.size != 6) return null
    // An octet that is not hex makes toInt throw, and the catch turns that into null, so callers
    // only need a null check.
    return try {
      ByteArray(6) { octets[5 - it].toInt(16).toByte() }
    } catch (e: Throwable) {
      null
    }
  }

  // OGF=0x01 Link Control
  fun encodeCreateConnection(bdAddr: ByteArray): ByteArray {
    // The result is 13 bytes: the six address bytes exactly as given, which must already be in
    // wire order (such as from encodeBdAddr), then the fixed tail of parameters.
    require(bdAddr.size == 6) { "BD_ADDR must be 6 bytes" }
    // Packet_Type 0xCC18：DM1/DH1/DM3/DH3/DM5/DH5；Page_Scan_Repetition_Mode=1（R1）、
    // Reserved=0、Clock_Offset=0、Allow_Role_Switch=1。
    return bdAddr + byteArrayOf(0x18, 0xCC.toByte(), 0x01, 0x00, 0x00, 0x00, 0x01)
  }

  /**
   * bdAddr is never null when parseConnectionComplete builds it, because its size check guarantees
   * the six address bytes at offset 3.
   */
  data class ConnectionComplete(
    val status: Int,
    val handle: Int,
    val bdAddr: String?,
    val encryptionEnabled: Boolean = false,
  )

  // 参数：Status、Handle（u16 LE）、BD_ADDR（6 字节）、Link_Type、Encryption_Enabled。
  fun parseConnectionComplete(event: HciEvent): ConnectionComplete? {
    /**
     * Needs 11 bytes: status at 0, handle at 1 and 2, address at 3 through 8, link type at 9 (not
     * read), and the encryption flag at 10.
     */
    if (event.code != EVT_CONNECTION_COMPLETE || event.params.size < 11) return null
    /**
     * The high byte is masked after shifting, so only 12 handle bits survive: 0B 20 gives 0x00B.
     */
    val handle = (event.params[1].toInt() and 0xFF) or
      (((event.params[2].toInt() and 0xFF) shl 8) and 0x0FFF)
    return ConnectionComplete(
      status = event.params[0].toInt() and 0xFF,
      handle = handle,
      bdAddr = parseBdAddrBytes(event.params, 3),
      encryptionEnabled = (event.params[10].toInt() and 0xFF) != 0,
    )
  }

  /**
   * rawAddr keeps the six address bytes in wire order, so they can go straight into
   * encodeAcceptConnection or the reply encoders without encoding the string again.
   */
  data class ConnectionRequest(
    val bdAddr: String,
    val classOfDevice: Int,
    val linkType: Int,
    val rawAddr: ByteArray,
  )

  // 参数：BD_ADDR（6 字节）、Class_Of_Device（3 字节 LE）、Link_Type。
  fun parseConnectionRequest(event: HciEvent): ConnectionRequest? {
    /**
     * The elvis return cannot fire after the ten-byte check, because the address needs only bytes
     * 0 to 5. The class of device is read as a 24-bit LE value from bytes 6 to 8, and the link
     * type from byte 9.
     */
    if (event.code != EVT_CONNECTION_REQUEST || event.params.size < 10) return null
    val bdAddr = parseBdAddrBytes(event.params, 0) ?: return null
    val classOfDevice = (event.params[6].toInt() and 0xFF) or
      ((event.params[7].toInt() and 0xFF) shl 8) or
      ((event.params[8].toInt() and 0xFF) shl 16)
    val linkType = event.params[9].toInt() and 0xFF
    return ConnectionRequest(bdAddr, classOfDevice, linkType, event.params.copyOfRange(0, 6))
  }

  /**
   * Sends the address in wire order plus one role byte; in the HCI definition, 0x00 asks to become
   * central and 0x01, the default, asks to stay peripheral.
   */
  fun encodeAcceptConnection(addrBytes: ByteArray, role: Byte = 1): ByteArray {
    require(addrBytes.size == 6) { "BD_ADDR must be 6 bytes" }
    return addrBytes + byteArrayOf(role)
  }

  data class DisconnectionComplete(val status: Int, val handle: Int, val reason: Int)

  /**
   * Uses the same handle masking as parseConnectionComplete; the reason is the single byte at
   * offset 3.
   */
  fun parseDisconnectionComplete(event: HciEvent): DisconnectionComplete? {
    if (event.code != EVT_DISCONNECTION_COMPLETE || event.params.size < 4) return null
    val handle = (event.params[1].toInt() and 0xFF) or
      (((event.params[2].toInt() and 0xFF) shl 8) and 0x0FFF)
    return DisconnectionComplete(
      status = event.params[0].toInt() and 0xFF,
      handle = handle,
      reason = event.params[3].toInt() and 0xFF,
    )
  }

  // Reason 0x13：Remote User Terminated Connection。
  fun encodeDisconnect(handle: Int): ByteArray =
    byteArrayOf((handle and 0xFF).toByte(), ((handle ushr 8) and 0xFF).toByte(), 0x13)

  /**
   * Produces 22 bytes: the address in wire order at 0 to 5, and the 16-byte key at 6 to 21. Wrong
   * sizes throw IllegalArgumentException.
   */
  fun encodeLinkKeyReply(addrBytes: ByteArray, linkKey: ByteArray): ByteArray {
    require(addrBytes.size == 6) { "BD_ADDR must be 6 bytes" }
    require(linkKey.size == 16) { "Link Key must be 16 bytes" }
    return ByteArray(22).also {
      addrBytes.copyInto(it, 0)
      linkKey.copyInto(it, 6)
    }
  }

  /**
   * The negative replies carry only the address; copyOf returns a new array, so later changes to
   * the caller's bytes do not change the returned parameters.
   */
  fun encodeLinkKeyNegativeReply(addrBytes: ByteArray): ByteArray {
    require(addrBytes.size == 6) { "BD_ADDR must be 6 bytes" }
    return addrBytes.copyOf()
  }

  fun encodePinCodeNegativeReply(addrBytes: ByteArray): ByteArray {
    require(addrBytes.size == 6) { "BD_ADDR must be 6 bytes" }
    return addrBytes.copyOf()
  }

  // OpCode = OGF（高 6 位）| OCF（低 10 位）。
  fun opcode(ogf: Int, ocf: Int): Int = (ogf shl 10) or ocf

  // DLCI = 服务器通道号 * 2 + 方向位（非发起方为 1）。
  fun rfcommDlci(serverChannel: Int, initiator: Boolean): Int =
    serverChannel * 2 + (if (!initiator) 1 else 0)
}
