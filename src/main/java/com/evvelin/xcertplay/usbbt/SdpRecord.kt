/*
 * Holds one service record as attribute ids mapped to data elements, sorted by id, and builds the
 * AttributeList sequence for the requested id ranges.
 */
package com.evvelin.xcertplay.usbbt

import java.util.SortedMap
import java.util.TreeMap
import java.util.UUID

/**
 * One SDP service record: an arbitrary handle and its attributes.
 * [attributes] always includes the mandatory
 * `ATTR_SERVICE_RECORD_HANDLE` entry (attribute id 0x0000).
 */
class SdpRecord(
    val handle: Long,
    attributes: Map<Int, DataElement>,
) {
    /**
     * The handle entry is added last in the map sum, so it replaces any 0x0000 value that was
     * passed in; TreeMap keeps the ids ascending.
     */
    val attributes: SortedMap<Int, DataElement> = TreeMap(
        attributes + (SdpCodec.ATTR_SERVICE_RECORD_HANDLE to
            DataElement.UInt(4, handle)),
    )

    /**
     * True when the uuids() result of any attribute value includes uuid.
     */
    operator fun contains(uuid: UUID): Boolean =
        attributes.values.any { it.uuids().contains(uuid) }

    /**
     * Build an SDP `AttributeList` data element from this record, restricted
     * to [ranges] (inclusive `[start, end]` pairs of attribute IDs), in
     * ascending attribute-ID order.
     */
    fun attributeList(ranges: List<IntRange>): DataElement.Sequence {
        // Filtering is done per id, so overlapping ranges still emit each id once, and no ranges
        // gives an empty Sequence.
        val selected = attributes.filterKeys { id ->
            ranges.any { range -> id in range }
        }
        val items = buildList {
            for ((id, value) in selected) {
                // Each id becomes a 2-byte UInt placed before its value, producing alternating
                // id/value pairs.
                add(DataElement.UInt(2, id.toLong()))
                add(value)
            }
        }
        return DataElement.Sequence(items)
    }
}
