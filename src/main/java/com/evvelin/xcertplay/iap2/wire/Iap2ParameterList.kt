package com.evvelin.xcertplay.iap2.wire

import java.io.IOException

/** One iAP2 parameter: its id and payload. */
class Iap2Parameter(val id: Int, val payload: ByteArray)

/**
 * The parameters of an iAP2 message or group. Each is a 2-byte big-endian length that counts its
 * 4-byte header, a 2-byte big-endian id, then the payload.
 */
class Iap2ParameterList(private val parameters: List<Iap2Parameter>) {
    fun all(id: Int): List<Iap2Parameter> = parameters.filter { it.id == id }

    fun first(id: Int): Iap2Parameter? = parameters.firstOrNull { it.id == id }

    companion object {
        private const val HEADER = 4

        /** Throws IOException for a length shorter than the header or past the end of [bytes]. */
        fun parse(bytes: ByteArray): Iap2ParameterList {
            val parameters = ArrayList<Iap2Parameter>()
            var offset = 0
            while (offset < bytes.size) {
                if (bytes.size - offset < HEADER) throw IOException("iAP2 parameter header cut at $offset")
                val length = u16(bytes, offset)
                if (length < HEADER || offset + length > bytes.size) {
                    throw IOException("iAP2 parameter length $length at $offset")
                }
                parameters += Iap2Parameter(u16(bytes, offset + 2), bytes.copyOfRange(offset + HEADER, offset + length))
                offset += length
            }
            return Iap2ParameterList(parameters)
        }

        private fun u16(bytes: ByteArray, offset: Int): Int =
            ((bytes[offset].toInt() and 0xff) shl 8) or (bytes[offset + 1].toInt() and 0xff)
    }
}
