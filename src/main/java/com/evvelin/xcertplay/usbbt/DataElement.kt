/*
 * Models SDP data elements as a sealed tree whose leaves are values (nil, unsigned integers,
 * UUIDs, text, booleans) and whose branches are sequences and alternatives holding further
 * elements. uuids() walks the tree and returns every UUID it finds, and encode() passes the whole
 * tree to SdpCodec to write its bytes. UUIDs are always kept widened to full java.util.UUID
 * values, with their encoded width recorded separately.
 */
package com.evvelin.xcertplay.usbbt

import java.io.ByteArrayOutputStream
import java.util.UUID

/**
 * An SDP *Data Element*: the self-describing, recursively nestable tagged union that SDP records
 * are built from. Encoding to bytes is delegated to [SdpCodec].
 */
sealed class DataElement {

    /** Nil element, carries no value. */
    object Nil : DataElement()

    /** Unsigned integer [bytes] wide, its [value] held in a [Long]. */
    data class UInt(val bytes: Int, val value: Long) : DataElement()

    /** UUID in its shortest form (16/32/128 bit). Use [of16], [of32], [of128] to construct. */
    class Uuid private constructor(val uuid: UUID, val bytes: Int) : DataElement() {
        override fun uuids(): List<UUID> = listOf(uuid)
        /**
         * Equality and hashing use only the widened UUID and ignore the width, so of16 and of128
         * elements that name the same UUID compare equal.
         */
        override fun equals(other: Any?): Boolean = other is Uuid && uuid == other.uuid
        override fun hashCode(): Int = uuid.hashCode()
        override fun toString(): String = "Uuid($uuid, bytes=$bytes)"

        /**
         * of16 keeps only the low 16 bits and of32 only the low 32, so of16(0x12345) widens
         * 0x2345.
         */
        companion object {
            /** A 16-bit short UUID (widens to the Base UUID). */
            fun of16(value: Int) = Uuid(SdpCodec.baseUuid((value and 0xFFFF).toLong()), 2)
            /** A 32-bit short UUID (widens to the Base UUID). */
            fun of32(value: Long) = Uuid(SdpCodec.baseUuid(value and 0xFFFFFFFFL), 4)
            /** A full 128-bit UUID. */
            fun of128(uuid: UUID) = Uuid(uuid, 16)
        }
    }

    /** UTF-8/byte-string Text element. */
    class Text(val value: ByteArray) : DataElement() {
        constructor(text: String) : this(text.toByteArray(Charsets.UTF_8))
        /**
         * Compares the bytes by content, because ByteArray equality would otherwise compare
         * identity.
         */
        override fun equals(other: Any?): Boolean = other is Text && value.contentEquals(other.value)
        override fun hashCode(): Int = value.contentHashCode()
        /**
         * The bytes are decoded as UTF-8 only for display, so invalid sequences appear as
         * replacement characters.
         */
        override fun toString(): String = "Text(${String(value, Charsets.UTF_8)})"
    }

    /** Boolean element. */
    data class Bool(val value: Boolean) : DataElement()

    /** Data Element Sequence (DES). */
    data class Sequence(val items: List<DataElement>) : DataElement() {
        constructor(vararg items: DataElement) : this(items.toList())
        /**
         * Collects UUIDs depth-first in item order and keeps duplicates.
         */
        override fun uuids(): List<UUID> = items.flatMap { it.uuids() }
    }

    /** Data Element Alternative (DEA). */
    data class Alternative(val items: List<DataElement>) : DataElement() {
        constructor(vararg items: DataElement) : this(items.toList())
        override fun uuids(): List<UUID> = items.flatMap { it.uuids() }
    }

    /** Every UUID referenced anywhere under this element (recursing into sequences and alternatives). */
    open fun uuids(): List<UUID> = emptyList()

    /** Encode this element to its byte sequence. */
    fun encode(): ByteArray {
        // Builds a fresh buffer on each call, so repeated calls return separate arrays.
        val out = ByteArrayOutputStream()
        SdpCodec.encodeTo(this, out)
        return out.toByteArray()
    }
}
