/*
 * Turns trace data into short display strings and computes widths for drawing a layout as a strip.
 * The helpers hold no state. The summary function dispatches on the field kind and reuses size and
 * shortHex. Every hex form writes two lowercase digits per byte.
 */
package org.veltetia.core

import java.util.Locale

/**
 * These are the bytes kept from the front in shortHex. Together with TAIL_BYTES, values of 12
 * bytes or fewer are shown whole.
 */
private const val HEAD_BYTES = 8

private const val TAIL_BYTES = 4

/** Presentation helpers: grouped hex, byte sizes, elapsed times, and the one-line summary
 *  of a [TraceField]. */
public object TraceFormat {
    /** Grouped hexadecimal — four characters per space. */
    public fun hex(value: ByteArray): String = value.joinToString("") { "%02x".format(it.toInt() and 0xff) }
        .chunked(4).joinToString(" ")

    /** Plain hexadecimal, no grouping. */
    public fun plainHex(value: ByteArray): String = value.joinToString("") { "%02x".format(it.toInt() and 0xff) }

    /** A one-line preview: head and tail of the value. */
    public fun shortHex(value: ByteArray): String {
        val full = value.joinToString("") { "%02x".format(it.toInt() and 0xff) }
        // A 12-byte value prints as 24 digits unchanged. A 13-byte one becomes 16 head digits, an
        // ellipsis and 8 tail digits.
        if (value.size <= HEAD_BYTES + TAIL_BYTES) return full
        val head = full.take(HEAD_BYTES * 2)
        val tail = full.takeLast(TAIL_BYTES * 2)
        return "$head…$tail"
    }

    /**
     * Thresholds are binary, so 1023 gives "1023 B" and 1536 gives "1.5 KiB". Locale.ROOT keeps
     * the decimal point the same whatever the device locale.
     */
    public fun size(bytes: Int): String = when {
        bytes < 1024 -> "$bytes B"
        bytes < 1 shl 20 -> "%.1f KiB".format(Locale.ROOT, bytes / 1024.0)
        else -> "%.1f MiB".format(Locale.ROOT, bytes / (1024.0 * 1024.0))
    }

    /**
     * For example, 1500 gives "1.5 ms" and 2,500,000 gives "2.50 s". Negative input falls into the
     * microsecond branch.
     */
    public fun duration(micros: Long): String = when {
        micros < 1_000 -> "$micros \u00b5s"
        micros < 1_000_000 -> "%.1f ms".format(Locale.ROOT, micros / 1_000.0)
        else -> "%.2f s".format(Locale.ROOT, micros / 1_000_000.0)
    }

    /** The one-line summary of a field's value. A [TraceField.Layout] returns its size and
     *  segment count. */
    public fun summary(field: TraceField): String = when (field) {
        is TraceField.Bytes -> "${size(field.size)} · ${shortHex(field.value)}"
        is TraceField.Digest -> "${field.algorithm} · ${shortHex(field.value)}"
        is TraceField.Text -> field.value
        is TraceField.Check -> (if (field.ok) "✓" else "✗") + (field.detail?.let { " $it" } ?: "")
        is TraceField.Layout -> "${size(field.size)} · ${field.segments.size} campos"
        is TraceField.Hidden -> "${size(field.size)} · oculto"
    }

    /**
     * The widths for [layout]'s segments: proportional to each segment's size, each at least
     * [minimum] where [total] allows it, and summing to exactly [total].
     */
    public fun stripWidths(layout: TraceField.Layout, total: Int, minimum: Int): List<Int> {
        val segments = layout.segments
        if (segments.isEmpty()) return emptyList()
        // The minimum drops to an even share when total cannot fit it. With 3 segments, total 20
        // and minimum 10, floor is 6.
        val floor = minOf(minimum, total / segments.size)
        // The rest is shared by byte size. In the example above only 2 remains.
        val free = total - floor * segments.size
        // This guards against dividing by zero when every segment is empty, in which case each
        // gets only the floor.
        val whole = layout.size.coerceAtLeast(1)
        // With sizes 10 and 30, total 100 and minimum 10, floor is 10 and free is 80, giving
        // widths 30 and 70.
        val widths = segments.map { floor + (free.toLong() * it.size / whole).toInt() }.toMutableList()
        // Integer division leaves crumbs; the largest segment keeps them.
        val largest = widths.indexOf(widths.max())
        // Ties go to the first maximal entry. With sizes 1, 1, 1, total 10 and minimum 2, the
        // widths 3, 3, 3 become 4, 3, 3.
        widths[largest] += total - widths.sum()
        return widths
    }
}
