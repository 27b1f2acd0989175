/*
 * Runs a one-shot health check of an external USB Bluetooth adapter using raw USB transfers. It
 * picks an adapter, checks permission, opens the device, claims its HCI interface and locates one
 * interrupt-in endpoint and two bulk endpoints. It then sends three HCI commands in a fixed order
 * (Reset, Read BD_ADDR, Read Buffer Size). Each command goes out as a class control transfer,
 * followed by a poll of the interrupt endpoint for the Command Complete carrying the same opcode.
 * Each step either appends a line to a shared details list and logs it, or returns a failure
 * Report whose status names the step; cleanup runs on every exit from the try block.
 */
package com.evvelin.xcertplay.usbbt

import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import java.util.concurrent.TimeUnit

/**
 * 发现并验证 USB 蓝牙硬件与通讯。
 * * 验证流程（每步都是纯硬件控制/批量传输，不创建音频通路）：
 *   1. 发现 USB 蓝牙适配器并检查权限；
 *   2. 打开连接、声明 HCI 接口、定位 Event/ACL 端点；
 *   3. 发送 HCI Reset，等待 Command Complete 事件确认芯片响应；
 *   4. 读取本地 BD_ADDR（真实 USB 通讯数据）；
 *   5. 读取 ACL 缓冲区大小（确认芯片能力数据可解析）。
 * * 任何一步失败都立即返回 ok=false。
 */
object UsbBtSelfTest {

    private const val TAG = "UsbBtSelfTest"
    /**
     * Used as the timeout of each control transfer and as the default total wait of each pollEvent
     * call, so one command can block for roughly twice this value.
     */
    private const val TIMEOUT_MS = 2000

    /**
     * 自检报告。各步骤仅在 [ok] 为 false 时需要关注 [status] 与 [message]。
     */
    data class Report(
        val ok: Boolean,
        val status: String,
        val message: String,
        val device: UsbDevice? = null,
        val bdAddr: String? = null,
        val vendorLabel: String? = null,
        val needsPermission: Boolean = false,
        val details: List<String> = emptyList()
    )

    /**
     * 执行一次完整自检。可在后台线程调用，内部会阻塞等待设备响应。
     */
    fun run(context: Context, targetDevice: UsbDevice? = null): Report {
        /**
         * Wrapping the lookup means a thrown exception, or a service that is not a UsbManager,
         * yields the NoUsbManager report instead of a crash.
         */
        val usbManager = runCatching {
            context.getSystemService(Context.USB_SERVICE) as? UsbManager
        }.getOrNull() ?: return Report(false, "NoUsbManager",
            "USB Host service unavailable on this system")

        return runWithManager(context, usbManager, targetDevice)
    }

    /**
     * 使用已有 UsbManager 执行自检。
     */
    fun runWithManager(context: Context, usbManager: UsbManager,
            targetDevice: UsbDevice? = null): Report {
        UsbBtLog.log(context, TAG, "=== 开始外置蓝牙硬件与通讯自检 ===")
        val detector = UsbBtDongleDetector(context.applicationContext)
        val dongles = detector.findDongles(usbManager)
        // A requested device is first matched by equality against the detected adapters, then
        // passed to identify. If both give null, or no target was passed, the first detected
        // adapter is used, so the check may run on a device other than targetDevice.
        val dongle = targetDevice?.let { t ->
            dongles.firstOrNull { it.device == t } ?: detector.identify(t)
        } ?: dongles.firstOrNull()

        if (dongle == null) {
            UsbBtLog.warn(context, TAG, "自检中止: 未检测到外置 USB 蓝牙适配器")
            return Report(false, "NoDongle", "未检测到外置 USB 蓝牙适配器")
        }
        val device = dongle.device
        val vendor = dongle.vendorLabel
        val details = mutableListOf<String>()
        // Ids are printed in lowercase hex without zero padding; for example, vendorId 2652
        // becomes 0xa5c.
        val head = "设备: $vendor (VID=0x${device.vendorId.toString(16)} " +
                "PID=0x${device.productId.toString(16)})"
        details.add(head)
        UsbBtLog.log(context, TAG, head)

        // P1: 检查 USB 权限
        if (!usbManager.hasPermission(device)) {
            UsbBtLog.warn(context, TAG, "自检中止: 未获取 USB 权限")
            return Report(false, "NeedsPermission", "未获取 USB 权限，请点击授权",
                device = device, vendorLabel = vendor, needsPermission = true,
                details = details)
        }

        // openDevice runs before the try, so this failure path has nothing to close; from here on
        // every return passes through the finally block.
        val connection = usbManager.openDevice(device)
            ?: run {
                UsbBtLog.warn(context, TAG, "自检中止: 打开 USB 设备连接失败 (openDevice returned null)")
                return Report(false, "OpenFailed", "打开 USB 设备连接失败 (openDevice returned null)",
                    device = device, vendorLabel = vendor, details = details)
            }

        // Declared outside the try so the finally block can release exactly the interface that was
        // claimed.
        var hciInterface: UsbInterface? = null
        // Set only after claimInterface succeeds, which keeps the finally block from releasing an
        // interface that was never claimed, as on the NoInterface and ClaimFailed paths.
        var claimed = false
        try {
            // P2: 找到蓝牙 HCI 接口（Class=0xE0 Bluetooth, SubClass=0x01, Protocol=0x01）
            hciInterface = findBluetoothInterface(device)
                ?: run {
                    UsbBtLog.warn(context, TAG, "自检中止: 未找到可用的蓝牙 HCI 接口")
                    return Report(false, "NoInterface", "未找到可用的蓝牙 HCI 接口",
                        device = device, vendorLabel = vendor, details = details)
                }
            details.add("HCI 接口 ID: ${hciInterface.id}")
            UsbBtLog.log(context, TAG, "HCI 接口 ID: ${hciInterface.id}")

            // The force flag true lets Android detach a kernel driver bound to the interface
            // before claiming it.
            if (!connection.claimInterface(hciInterface, true)) {
                UsbBtLog.warn(context, TAG, "自检中止: 占用接口失败 (claimInterface returned false)")
                return Report(false, "ClaimFailed", "占用接口失败 (claimInterface returned false)",
                    device = device, vendorLabel = vendor, details = details)
            }
            claimed = true

            // P3: 定位 Event / ACL 端点
            val endpoints = findEndpoints(hciInterface)
                ?: run {
                    UsbBtLog.warn(context, TAG, "自检中止: 未找到完整 HCI 端点")
                    return Report(false, "NoEndpoints",
                        "未找到完整 HCI 端点 (需要中断输入及批量收发端点)",
                        device = device, vendorLabel = vendor, details = details)
                }
            val epMsg = "端点: Event=0x${endpoints.event.address.toString(16)} " +
                    "ACL_IN=0x${endpoints.aclIn.address.toString(16)} " +
                    "ACL_OUT=0x${endpoints.aclOut.address.toString(16)}"
            details.add(epMsg)
            UsbBtLog.log(context, TAG, epMsg)

            // P4: 发送 HCI Reset -> 等待 Command Complete
            // 0x20: 类请求、接收方为接口、主机到设备
            val resetCmd = HciProtocol.encodeCommand(HciProtocol.OP_RESET)
            // HCI commands go out on the default control pipe with request 0, value 0 and the
            // interface number as index. A return equal to the command length means the whole
            // packet was accepted; a negative value signals an error.
            val resetSent = connection.controlTransfer(
                HciProtocol.USB_BT_REQ_TYPE_CLASS_INTERFACE_OUT, HciProtocol.USB_BT_CONTROL_REQUEST, 0,
                hciInterface.id, resetCmd, resetCmd.size, TIMEOUT_MS
            )
            if (resetSent != resetCmd.size) {
                val m = "HCI Reset 控制传输失败 (sent $resetSent/${resetCmd.size})"
                UsbBtLog.warn(context, TAG, "自检中止: $m")
                return Report(false, "ResetFailed", m,
                    device = device, vendorLabel = vendor, details = details)
            }
            details.add("HCI Reset 命令发送成功")
            UsbBtLog.log(context, TAG, "HCI Reset 命令发送成功")

            // Only a Command Complete whose opcode equals OP_RESET ends the wait; other events
            // already queued by the controller are read and dropped.
            val resetEvent = pollEvent(connection, endpoints.event, HciProtocol.OP_RESET)
                ?: run {
                    UsbBtLog.warn(context, TAG, "自检中止: HCI Reset 响应超时")
                    return Report(false, "ResetTimeout",
                        "HCI Reset 响应超时",
                        device = device, vendorLabel = vendor, details = details)
                }
            // The first return parameter byte is the HCI status. It is masked to 0..255 so that a
            // byte such as -1 reads as 0xff rather than a negative number.
            val resetStatus = resetEvent.returnParams.firstOrNull()
                ?.let { it.toInt() and 0xFF }
            // A null status, from empty return parameters, also differs from 0, so such an event
            // counts as a failed reset and is reported as "missing".
            if (resetStatus != 0) {
                val statusStr = resetStatus?.let { "0x${it.toString(16)}" } ?: "missing"
                return failedReport(context, device, vendor, details, "ResetFailed",
                    "HCI Reset 失败 (status=$statusStr)")
            }
            details.add("HCI Reset 响应正常 (Command Complete)")
            UsbBtLog.log(context, TAG, "HCI Reset 响应正常 (Command Complete)")

            // P5: 读取本地 BD_ADDR
            val readBdCmd = HciProtocol.encodeCommand(HciProtocol.OP_READ_BD_ADDR)
            // This repeats the Reset sequence. Because each command waits for its own opcode, a
            // late reply to an earlier command is never taken as this command's answer.
            val bdSent = connection.controlTransfer(
                HciProtocol.USB_BT_REQ_TYPE_CLASS_INTERFACE_OUT, HciProtocol.USB_BT_CONTROL_REQUEST, 0,
                hciInterface.id, readBdCmd, readBdCmd.size, TIMEOUT_MS
            )
            if (bdSent != readBdCmd.size) {
                return failedReport(context, device, vendor, details, "ReadBdAddrFailed",
                    "读取本地 BD_ADDR 控制传输失败 (sent $bdSent/${readBdCmd.size})")
            }
            val bdEvent = pollEvent(connection, endpoints.event, HciProtocol.OP_READ_BD_ADDR)
            // A timeout and a parse failure both leave bdAddr null and end in the same
            // ReadBdAddrFailed report.
            val bdAddr = bdEvent?.let { HciProtocol.parseBdAddr(it.returnParams) }
            if (bdAddr == null) {
                return failedReport(context, device, vendor, details, "ReadBdAddrFailed",
                    "读取本地 BD_ADDR 失败、超时或格式不符")
            }
            val bdMsg = "读取本地 BD_ADDR: $bdAddr"
            details.add(bdMsg)
            UsbBtLog.log(context, TAG, bdMsg)

            // P6: 读取 ACL 缓冲区能力
            val bufCmd = HciProtocol.encodeCommand(HciProtocol.OP_READ_BUFFER_SIZE)
            val bufSent = connection.controlTransfer(
                HciProtocol.USB_BT_REQ_TYPE_CLASS_INTERFACE_OUT, HciProtocol.USB_BT_CONTROL_REQUEST, 0,
                hciInterface.id, bufCmd, bufCmd.size, TIMEOUT_MS
            )
            if (bufSent != bufCmd.size) {
                return failedReport(context, device, vendor, details, "ReadBufferSizeFailed",
                    "读取缓冲区控制传输失败 (sent $bufSent/${bufCmd.size})")
            }
            val bufEvent = pollEvent(connection, endpoints.event, HciProtocol.OP_READ_BUFFER_SIZE)
            val buffer = bufEvent?.let { HciProtocol.parseBufferSize(it.returnParams) }
            // Besides a missing or unparseable reply, a zero or negative packet length or packet
            // count is also treated as invalid ACL capacity.
            if (buffer == null || buffer.aclDataPacketLength <= 0 ||
                buffer.totalNumAclPackets <= 0) {
                return failedReport(context, device, vendor, details, "ReadBufferSizeFailed",
                    "读取缓冲区失败、超时或 ACL 容量无效")
            }
            val aclMsg = "ACL 数据包限制: ${buffer.aclDataPacketLength} 字节, " +
                    "容量: ${buffer.totalNumAclPackets}"
            details.add(aclMsg)
            UsbBtLog.log(context, TAG, aclMsg)

            val success = "自检通过: 芯片通讯正常 (MAC: $bdAddr)"
            UsbBtLog.log(context, TAG, "=== $success ===")
            // Only this path sets bdAddr; the buffer sizes reach the caller only through the
            // details text.
            return Report(true, "Success", success,
                device = device, bdAddr = bdAddr, vendorLabel = vendor,
                details = details)
        } catch (throwable: Throwable) {
            // Any throwable from the transfers or the parsing, including Errors, becomes an
            // Exception report. The message falls back to the class's simple name when the
            // throwable has none.
            UsbBtLog.warn(context, TAG, "自检异常", throwable)
            return Report(false, "Exception",
                "自检异常: ${throwable.message ?: throwable.javaClass.simpleName}",
                device = device, vendorLabel = vendor, details = details)
        } finally {
            // Both cleanup calls are wrapped so that a failing release or close cannot replace the
            // report being returned. Release runs before close because it needs the open
            // connection.
            if (claimed) hciInterface?.let { runCatching { connection.releaseInterface(it) } }
            runCatching { connection.close() }
        }
    }

    /**
     * toList copies details, so the returned report holds a snapshot that later additions to the
     * mutable list cannot change.
     */
    private fun failedReport(context: Context, device: UsbDevice, vendor: String?,
                             details: List<String>, status: String, message: String): Report {
        UsbBtLog.warn(context, TAG, message)
        return Report(false, status, message, device = device, vendorLabel = vendor,
            details = details.toList())
    }

    // P2: 定位 Class=0xE0 SubClass=0x01 Protocol=0x01 蓝牙 HCI 接口，找不到时回退到第一个接口
    private fun findBluetoothInterface(device: UsbDevice): UsbInterface? {
        // Interfaces are scanned in index order, and the first one with the wireless-controller
        // class, subclass 1 and protocol 1 is returned.
        for (i in 0 until device.interfaceCount) {
            val iface = device.getInterface(i)
            if (iface.interfaceClass == UsbConstants.USB_CLASS_WIRELESS_CONTROLLER &&
                iface.interfaceSubclass == HciProtocol.USB_SUBCLASS_RF &&
                iface.interfaceProtocol == HciProtocol.USB_PROTOCOL_BLUETOOTH) {
                return iface
            }
        }
        // When nothing matches, interface 0 is returned unchecked, so any device with at least one
        // interface reaches claimInterface; only a device with zero interfaces yields null.
        return if (device.interfaceCount > 0) device.getInterface(0) else null
    }

    private data class Endpoints(
        val event: UsbEndpoint,
        val aclIn: UsbEndpoint,
        val aclOut: UsbEndpoint
    )

    // P3: 遍历端点，按传输类型区分中断 Event Endpoint 与批量 ACL 读写端点
    private fun findEndpoints(iface: UsbInterface): Endpoints? {
        /**
         * Each slot keeps the first matching endpoint in descriptor order, and later endpoints of
         * the same kind are ignored.
         */
        var event: UsbEndpoint? = null
        var aclIn: UsbEndpoint? = null
        var aclOut: UsbEndpoint? = null
        for (i in 0 until iface.endpointCount) {
            val ep = iface.getEndpoint(i)
            val isIn = ep.direction == UsbConstants.USB_DIR_IN
            when (ep.type) {
                // Interrupt-out endpoints and endpoints of any other transfer type, such as
                // isochronous, fall through and are skipped.
                UsbConstants.USB_ENDPOINT_XFER_INT -> if (isIn && event == null) event = ep
                UsbConstants.USB_ENDPOINT_XFER_BULK -> {
                    if (isIn && aclIn == null) aclIn = ep
                    if (!isIn && aclOut == null) aclOut = ep
                }
            }
        }
        /**
         * All three endpoints are required: if any one is missing the method returns null, which
         * the caller reports as NoEndpoints.
         */
        val ev = event ?: return null
        val inp = aclIn ?: return null
        val out = aclOut ?: return null
        return Endpoints(ev, inp, out)
    }

    // P4: 从 Event Endpoint 轮询等待匹配 opcode 的 Command Complete 事件
    private fun pollEvent(connection: UsbDeviceConnection, eventEndpoint: UsbEndpoint,
                          expectedOpcode: Int,
                          timeoutMs: Int = TIMEOUT_MS): HciProtocol.CommandComplete? {
        // nanoTime is monotonic, so wall-clock changes cannot stretch or cut short the wait.
        val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs.toLong())
        // 257 bytes fits the largest HCI event: a 1-byte event code, a 1-byte length and up to 255
        // parameter bytes.
        val buffer = ByteArray(HciProtocol.MAX_EVENT_PACKET_SIZE)
        while (System.nanoTime() < deadline) {
            // Each read waits for the remaining budget, clamped to 1..500 ms. With the default
            // 2000 ms the first read may block 500 ms, and with 320 ms left it blocks 320 ms. With
            // 0.4 ms left, integer division gives 0, which is raised to 1.
            val remainingMs = ((deadline - System.nanoTime()) /
                    1_000_000L).coerceIn(1L, 500L).toInt()
            val read = connection.bulkTransfer(eventEndpoint, buffer, buffer.size,
                remainingMs)
            // A zero or negative count from a timed-out or failed read is not fatal here; the loop
            // reads again until the deadline passes.
            if (read <= 0) continue
            val event = HciProtocol.parseEvent(buffer, read) ?: continue
            // 0x0E: HCI Command Complete 事件
            if (event.code != HciProtocol.EVT_COMMAND_COMPLETE) continue
            val complete = HciProtocol.parseCommandComplete(event) ?: continue
            // A Command Complete for any other opcode is discarded and the wait continues, so a
            // returned result always carries expectedOpcode.
            if (complete.opcode == expectedOpcode) return complete
        }
        return null
    }
}
