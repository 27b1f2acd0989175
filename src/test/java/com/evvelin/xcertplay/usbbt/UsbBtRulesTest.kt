/*
 * Checks, with no USB device, the byte rules of the Bluetooth stack: HCI and ACL framing, address
 * byte order, SDP elements and paged replies, Realtek patch choice and fragmenting, the firmware
 * download sequences and retry timing. Controller traffic is faked by lambdas that record each
 * opcode and return canned parameters. The timing test supplies its own sleep and clock, so
 * backoff is measured without waiting.
 */
package com.evvelin.xcertplay.usbbt

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.UUID

/** The byte rules the USB Bluetooth stack rests on, without a device. */
class UsbBtRulesTest {
    /**
     * Each Int is cut to its low byte, so 0xFF becomes -1 and the tests can write unsigned hex.
     */
    private fun bytes(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }

    @Test
    fun hciPacketsParseOnlyWhenTheirLengthsAgree() {
        // The opcode goes low byte first, then a zero parameter length.
        assertArrayEquals(bytes(0x03, 0x0C, 0x00), HciProtocol.encodeCommand(HciProtocol.OP_RESET))
        // Command Complete parameters: one allowed command packet, opcode 03 0C, then the return
        // parameters, here the single status byte 0.
        val cc = HciProtocol.parseCommandComplete(HciProtocol.parseEvent(bytes(0x0E, 0x04, 0x01, 0x03, 0x0C, 0x00))!!)!!
        assertEquals(HciProtocol.OP_RESET, cc.opcode)
        assertArrayEquals(bytes(0), cc.returnParams)
        // The length byte claims four parameters but only three follow.
        assertNull(HciProtocol.parseEvent(bytes(0x0E, 0x04, 0x01, 0x03, 0x0C)))
        // Too many bytes is refused as well: a claimed length of 2 with three bytes following
        // gives null, so the length must match exactly.
        assertNull(HciProtocol.parseEvent(bytes(0x0E, 0x02, 0x01, 0x03, 0x0C)))
        // Command Status puts the status (0x0C) before the packet count and the opcode (11 04),
        // unlike Command Complete.
        val cs = HciProtocol.parseCommandStatus(HciProtocol.HciEvent(0x0F, bytes(0x0C, 0x01, 0x11, 0x04)))!!
        assertEquals(0x0C to HciProtocol.OP_AUTHENTICATION_REQUESTED, cs.status to cs.opcode)

        // Handle 0x00B with PB 2; the header's length bounds the data.
        val acl = HciProtocol.encodeAcl(0x00B, bytes(1, 2, 3, 4, 5))
        // The 12-bit handle and the PB flag in bits 12 and 13 give 0x200B, sent as 0B 20, then the
        // length 5 as 05 00.
        assertArrayEquals(bytes(0x0B, 0x20, 0x05, 0x00), acl.copyOf(4))
        // The extra byte 9 is ignored because only the five bytes the header counts are read.
        assertEquals(HciProtocol.AclPacket(0x00B, 2, bytes(1, 2, 3, 4, 5)), HciProtocol.parseAcl(acl + bytes(9)))
        assertNull(HciProtocol.parseAcl(acl, 8))
        // The trailing header claims nine bytes with none following, so only the two whole packets
        // come back.
        assertEquals(2, HciProtocol.parseAclPackets(acl + acl + bytes(0x0B, 0x20, 9, 0)).size)

        val address = "F0:99:B6:21:43:65"
        val wire = HciProtocol.encodeBdAddr(address)!!
        // On the wire the six octets run in reverse of the written address.
        assertArrayEquals(bytes(0x65, 0x43, 0x21, 0xB6, 0x99, 0xF0), wire)
        assertNull(HciProtocol.encodeBdAddr("F0:99:B6:21:43"))
        // Parameters: status 0, handle bytes 0B 20 (the flag bits are dropped, leaving 0x00B),
        // address, link type 1, then encryption 1.
        val conn = HciProtocol.parseConnectionComplete(HciProtocol.HciEvent(0x03, bytes(0, 0x0B, 0x20) + wire + bytes(1, 1)))!!
        assertEquals(Triple(0x00B, address, true), Triple(conn.handle, conn.bdAddr, conn.encryptionEnabled))
        // Seven bytes led by 0x02 rather than a zero first byte yield no address.
        assertNull(HciProtocol.parseBdAddr(bytes(0x02) + wire))
        // Status 0, ACL length FD 03 = 1021, SCO length 0x40 = 64 in one byte, 8 ACL packets and 0
        // SCO packets as 16-bit values.
        assertEquals(HciProtocol.BufferSize(1021, 64, 8, 0), HciProtocol.parseBufferSize(bytes(0, 0xFD, 0x03, 0x40, 0x08, 0, 0, 0)))
        // DLCI = channel * 2 on the initiating side's connection to the responder's server channel.
        assertEquals(10, HciProtocol.rfcommDlci(5, initiator = true))
        // Numeric_Value is a u32 LE shown as six decimal digits.
        assertEquals(967295, UsbBtPairingAgent.extractSixDigitNumber(ByteArray(6) + bytes(0xFF, 0xFF, 0xFF, 0xFF)))
        // Nine bytes are one short of six address bytes plus the four-byte value. With ten,
        // 0xFFFFFFFF = 4294967295 keeps its last six digits, 967295.
        assertNull(UsbBtPairingAgent.extractSixDigitNumber(ByteArray(9)))
    }

    /**
     * The 300-character name makes the attribute list far longer than one 40-byte reply, forcing
     * continuation. Channel 7 sits after the RFCOMM UUID.
     */
    private val iphoneRecord = SdpRecord(0x00010000L, mapOf(
        SdpCodec.ATTR_SERVICE_CLASS_ID_LIST to DataElement.Sequence(DataElement.Uuid.of128(UsbBtIdentity.IAP2_IPHONE_UUID)),
        SdpCodec.ATTR_PROTOCOL_DESCRIPTOR_LIST to DataElement.Sequence(
            DataElement.Sequence(DataElement.Uuid.of16(SdpCodec.UUID_L2CAP)),
            // The RFCOMM UUID in its 128-bit form.
            DataElement.Sequence(DataElement.Uuid.of128(SdpCodec.baseUuid(0x0003)), DataElement.UInt(1, 7)),
        ),
        SdpCodec.ATTR_SERVICE_NAME to DataElement.Text("x".repeat(300)),
    ))

    @Test
    fun sdpElementsRoundTripAndLongRepliesContinue() {
        // Covers nil, an 8-byte unsigned built from a negative Long, a boolean, a 32-bit UUID and
        // a nested alternative.
        val tree = DataElement.Sequence(
            DataElement.Nil, DataElement.UInt(8, -2L), DataElement.Bool(true), DataElement.Uuid.of32(0x12345678L),
            DataElement.Alternative(DataElement.Uuid.of16(0x1101), DataElement.Text("iAP")),
        )
        val encoded = tree.encode()
        assertEquals(tree, SdpCodec.decode(encoded).first)
        // decode also returns how many bytes it consumed, which must be the whole encoding.
        assertEquals(encoded.size, SdpCodec.decode(encoded).second)
        // The SDP header byte is type << 3 | size index: UUID type 3 with index 1 (two bytes)
        // gives 0x19.
        assertArrayEquals(bytes(0x19, 0x11, 0x01), DataElement.Uuid.of16(0x1101).encode())
        // Text is type 4; index 6 means a two-byte length follows, 0x012C = 300.
        assertArrayEquals(bytes(0x26, 0x01, 0x2C), DataElement.Text("x".repeat(300)).encode().copyOf(3))
        // A 128-bit UUID on the Bluetooth base UUID compares equal to its 16-bit form.
        assertEquals(DataElement.Uuid.of16(3), DataElement.Uuid.of128(UUID.fromString("00000003-0000-1000-8000-00805f9b34fb")))
        // The sequence claims five bytes but only two follow.
        assertTrue(runCatching { SdpCodec.decode(bytes(0x35, 0x05, 0x19, 0x11)) }.exceptionOrNull() is SdpCodec.Malformed)

        // ServiceSearchAttribute for the iPhone's iAP2 UUID, all attributes, answered 40 bytes at a time.
        val pattern = DataElement.Sequence(DataElement.Uuid.of128(UsbBtIdentity.IAP2_IPHONE_UUID)).encode()
        // One 32-bit range: start 0x0000 in the high half, end 0xFFFF in the low half.
        val ranges = DataElement.Sequence(DataElement.UInt(4, 0x0000FFFFL)).encode()
        // PDU 0x06, then the transaction id and parameter length, both big-endian, then pattern, a
        // maximum byte count of 0xFFFF, ranges and continuation state.
        fun request(tid: Int, continuation: ByteArray): ByteArray {
            val params = pattern + bytes(0xFF, 0xFF) + ranges + continuation
            return bytes(0x06, tid shr 8, tid and 0xFF, params.size shr 8, params.size and 0xFF) + params
        }
        val server = SdpServer(listOf(iphoneRecord))
        val joined = java.io.ByteArrayOutputStream()
        // A lone zero byte is an empty continuation state, so the first request starts a fresh
        // answer.
        var continuation = bytes(0)
        var tid = 1
        do {
            val reply = server.handle(request(tid, continuation), 50)
            assertEquals(0x07, reply[0].toInt())
            // The attribute byte count sits big-endian after the PDU id, transaction id and
            // parameter length.
            val count = ((reply[5].toInt() and 0xFF) shl 8) or (reply[6].toInt() and 0xFF)
            assertTrue(count <= 40)
            joined.write(reply, 7, count)
            // Whatever follows the list is the continuation state, sent back unchanged. Its first
            // byte being 0 ends the loop.
            continuation = reply.copyOfRange(7 + count, reply.size)
            tid++
        } while (continuation[0].toInt() != 0)
        // tid starts at 1 and rises once per reply, so above 3 means at least three replies were
        // needed.
        assertTrue(tid > 3)
        val all = joined.toByteArray()
        // Only the pieces joined together decode, giving the record's full attribute list.
        assertEquals(DataElement.Sequence(iphoneRecord.attributeList(listOf(0..0xFFFF))), SdpCodec.decode(all).first)
        // A pull the server no longer holds is refused; so is a pattern that is not UUIDs.
        assertArrayEquals(bytes(0x01, 0, 9, 0, 2, 0, 0x05), server.handle(request(9, bytes(2, 0, 40)), 50))
        // The pattern holds a 16-bit integer (0x09) instead of a UUID. The error code's low byte
        // ends the reply.
        assertEquals(0x0003, server.handle(bytes(0x06, 0, 3, 0, 4, 0x35, 0x02, 0x09, 0x00), 50).last().toInt())

        // A hand-built response with transaction id 5. The parameter length is the two-byte count
        // plus the list plus the one-byte empty continuation.
        val pdu = bytes(0x07, 0, 5, (all.size + 3) shr 8, (all.size + 3) and 0xFF, all.size shr 8, all.size and 0xFF) + all + bytes(0)
        // Expecting transaction id 6 refuses a reply that carries 5.
        assertNull(SdpClient.parseResponse(pdu, 6))
        // The channel is found even though the record names RFCOMM by its 128-bit UUID.
        assertEquals(7, SdpClient.extractRfcommChannel(SdpClient.parseResponse(pdu, 5)!!))
    }

    /** A v1 epatch (Realtech) for project 14 holding one patch per ROM ECO in [patches]. */
    private fun epatch(project: Int, vararg patches: ByteArray): ByteArray {
        // The header is 8 signature bytes, a 4-byte version stamp and a 2-byte count, 0x0e in all,
        // followed by 8 bytes per patch.
        val n = patches.size
        val out = java.io.ByteArrayOutputStream()
        out.write("Realtech".toByteArray())
        out.write(bytes(0x78, 0x56, 0x34, 0x12, n, 0))
        // Chip ids run from 1, so ROM ECO e takes the patch with id e + 1.
        patches.indices.forEach { out.write(bytes(it + 1, 0)) }
        patches.forEach { out.write(bytes(it.size and 0xFF, it.size shr 8)) }
        // Data starts after the header and the per-patch id, length and offset tables: 0x0e + 2×8
        // = 0x1e for two patches.
        var offset = 0x0e + n * 8
        patches.forEach { out.write(bytes(offset, offset shr 8, 0, 0)); offset += it.size }
        patches.forEach { out.write(it) }
        // The trailer carries the project number ahead of fixed bytes.
        out.write(bytes(project, 1, 0, 0x51, 0x04, 0xFD, 0x77))
        return out.toByteArray()
    }

    @Test
    fun realtekPatchIsPickedByProjectRomAndRevision() {
        // Version fields are HCI version, HCI revision, manufacturer and LMP subversion.
        val bu = RealtekFirmware.match(RealtekFirmware.Version(11, 0x0b, 93, 0x8852))!!
        assertEquals("rtl8852bu", bu.name)
        assertEquals("rtl8852btu", RealtekFirmware.match(RealtekFirmware.Version(12, 0x87, 93, 0x8852))!!.name)
        // Manufacturer 29 matches no profile, even with the same subversion.
        assertNull(RealtekFirmware.match(RealtekFirmware.Version(11, 0x0b, 29, 0x8852)))
        // Read Local Version parameters: status 0, HCI version 10, revision 0x000b, LMP version 10
        // (not kept), manufacturer 93, subversion 0x8761.
        assertEquals(RealtekFirmware.Version(10, 0x0b, 93, 0x8761), RealtekFirmware.Version.parse(bytes(0, 10, 0x0b, 0, 10, 93, 0, 0x61, 0x87)))

        val rtl8761bu = RealtekFirmware.profiles.single { it.name == "rtl8761bu" }
        val firmware = epatch(14, ByteArray(8) { 1 }, ByteArray(8) { 2 })
        // ROM ECO 1 takes the second patch; its last four bytes become the header's version stamp.
        assertArrayEquals(bytes(2, 2, 2, 2, 0x78, 0x56, 0x34, 0x12), RealtekFirmware.image(firmware, null, rtl8761bu, 1))
        // A project-13 image is refused by a profile that expects another project.
        assertTrue(runCatching { RealtekFirmware.image(epatch(13, ByteArray(8)), null, rtl8761bu, 0) }.exceptionOrNull() is IllegalArgumentException)
        // ROM ECO 2 would need chip id 3, which neither patch has.
        assertTrue(runCatching { RealtekFirmware.image(firmware, null, rtl8761bu, 2) }.exceptionOrNull() is IllegalArgumentException)
        val frags = RealtekFirmware.fragments(ByteArray(600)).toList()
        assertEquals(listOf(0x00, 0x01, 0x82), frags.map { it[0].toInt() and 0xFF })
        // Each fragment is an index byte plus up to 252 data bytes: 252 + 252 + 96 = 600. The last
        // index carries 0x80, hence 0x82.
        assertEquals(listOf(253, 253, 97), frags.map { it.size })

        // A controller that still reports its ROM identity after the download has not taken the patch.
        val rom = bytes(0, 10, 0x0b, 0, 10, 93, 0, 0x61, 0x87)
        val sent = mutableListOf<Int>()
        val stuck = UsbBtFirmwareLoader({ op, payload, _ ->
            sent += op
            // 0xFC6D answers ROM ECO 0, the 300-byte patch goes in two 0xFC20 fragments, and the
            // second version read still reports ROM revision 0x000b.
            UsbBtHci.HciResult.Ok(when (op) { 0x1001 -> rom; 0xFC6D -> bytes(0, 0); else -> bytes(0, payload.firstOrNull()?.toInt() ?: 0) })
        }, { if (it == rtl8761bu.firmwareAsset) epatch(14, ByteArray(300) { 5 }) else null })
        val failed = stuck.loadForDevice(0x0BDA, 0x8771) as UsbBtFirmwareLoader.LoadResult.Failed
        assertTrue(failed.reason, failed.reason.contains("unpatched ROM"))
        assertEquals(listOf(0x1001, 0xFC6D, 0xFC20, 0xFC20, 0x1001), sent)

        // Broadcom: minidriver, the .hcd records in file order, then a reset.
        sent.clear()
        // The .hcd holds two records, each an opcode low byte first, a length and data: 0xFC4C
        // with one byte, then 0xFC4E with none.
        val broadcom = UsbBtFirmwareLoader({ op, _, _ -> sent += op; UsbBtHci.HciResult.Ok(bytes(0)) },
            { if (it == "usbbt_fw/0a5c_21e8.hcd") bytes(0x4C, 0xFC, 1, 9, 0x4E, 0xFC, 0) else null })
        assertTrue(broadcom.loadForDevice(0x0A5C, 0x21E8) is UsbBtFirmwareLoader.LoadResult.Uploaded)
        assertEquals(listOf(0xFC2E, 0xFC4C, 0xFC4E, 0x0C03), sent)
        // The record claims two data bytes but holds one.
        assertNull(UsbBtFirmwareLoader.HcdParser.parse(bytes(0x4C, 0xFC, 2, 9)))
        // A 0x0A12:0x0001 device needs no download.
        assertTrue(broadcom.loadForDevice(0x0A12, 0x0001) is UsbBtFirmwareLoader.LoadResult.NoFirmwareNeeded)
    }

    @Test
    fun timedStepsRetryWithGrowingBackoff() {
        val sleeps = mutableListOf<Long>()
        var now = 0L
        var calls = 0
        // Sleeping advances the fake clock, so the measured time is exactly the backoff total.
        val (result, timing) = UsbBtTiming.runTimed("reset", UsbBtTiming.RESET_POLICY, { sleeps += it; now += it }, { now }) { timeout ->
            assertEquals(2000, timeout)
            // A thrown exception counts as a failed attempt and is retried, just like a returned
            // failure.
            if (++calls < 3) throw IllegalStateException("no answer $calls") else Result.success("ok")
        }
        assertEquals("ok", result.getOrNull())
        assertEquals(listOf(500L, 1000L), sleeps)
        // 500 + 1000 ms of backoff is the 1500 ms elapsed. Three attempts, success, no error.
        assertEquals(UsbBtTiming.StepTiming("reset", 1500, 3, true, null), timing)
        // No sleeping and a clock fixed at 0, so the failing step reports 0 ms.
        val (failed, failedTiming) = UsbBtTiming.runTimed<Unit>("write", UsbBtTiming.READ_POLICY, { }, { 0 }) {
            Result.failure(RuntimeException("status 0x0c"))
        }
        assertEquals("status 0x0c", failed.exceptionOrNull()?.message)
        // READ_POLICY stops after two attempts and keeps the last failure's message.
        assertEquals(2, failedTiming.attempts)
        assertTrue(UsbBtTiming.TimingReport(listOf(timing, failedTiming), 9).toText().contains("write: FAIL 0ms attempts=2 err=status 0x0c"))
    }
}
