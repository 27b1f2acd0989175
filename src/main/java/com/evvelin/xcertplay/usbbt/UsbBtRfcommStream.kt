/*
 * Adapts one RFCOMM DLC to a blocking duplex byte stream. Writes go straight to RfcommLayer.send.
 * Chunks that the layer delivers for this DLC are queued and handed out by recv in pieces no
 * larger than the caller asks for. Bytes left over from a chunk stay in a buffer and are returned
 * before the queue is polled again.
 */
package com.evvelin.xcertplay.usbbt

import com.evvelin.xcertplay.transport.BlockingDuplexByteStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * [BlockingDuplexByteStream] adapter that delegates writes to
 * [RfcommLayer.send] and reads from an inbox queue populated by the
 * RFCOMM RX path via [RfcommLayer.onData].
 *
 * A single inbox queue + a single reassembly buffer carries *all* RX
 * traffic for this DLC.
 */
internal class UsbBtRfcommStream(
    private val rfcomm: RfcommLayer,
    private val dlc: RfcommLayer.Dlc,
    private val onClose: () -> Unit,
) : BlockingDuplexByteStream {

    private val inbound = LinkedBlockingQueue<ByteArray>()
    private val closed = AtomicBoolean(false)
    private val reassembly = ByteArrayOutputStream()

    init {
        // The listener is registered at construction, so chunks that arrive before the first recv
        // are queued. The queue is unbounded, so offer does not reject a chunk.
        rfcomm.onData(dlc) { chunk ->
            inbound.offer(chunk)
        }
    }

    val isClosed: Boolean get() = closed.get()

    override fun send(data: ByteArray) {
        if (closed.get()) throw IOException("stream closed")
        if (!rfcomm.send(dlc, data)) throw IOException("RFCOMM send failed")
    }

    override fun recv(maxBytes: Int, timeoutMillis: Long): ByteArray? {
        // After close, recv returns an empty array, while null means the timeout passed with no
        // data.
        if (closed.get()) return ByteArray(0)
        // Drain anything already in reassembly first.
        synchronized(reassembly) {
            if (reassembly.size() > 0) return takeFromReassembly(maxBytes)
        }
        val first = inbound.poll(timeoutMillis, TimeUnit.MILLISECONDS)
            ?: return null
        synchronized(reassembly) {
            reassembly.write(first, 0, first.size)
            return takeFromReassembly(maxBytes)
        }
    }

    /**
     * The caller holds the reassembly lock. With maxBytes 4 and 10 buffered bytes, this returns
     * the first 4 and keeps 6 for the next call, which returns 4 more and then 2 on the call after
     * that.
     */
    private fun takeFromReassembly(maxBytes: Int): ByteArray {
        val all = reassembly.toByteArray()
        return if (all.size <= maxBytes) {
            reassembly.reset()
            all
        } else {
            val taken = all.copyOf(maxBytes)
            reassembly.reset()
            reassembly.write(all, maxBytes, all.size - maxBytes)
            taken
        }
    }

    override fun close() {
        if (closed.compareAndSet(false, true)) {
            // Each call is guarded separately, so if one throws the other still runs.
            // compareAndSet makes any repeated close do nothing.
            runCatching { rfcomm.close() }
            runCatching { onClose() }
        }
    }
}
