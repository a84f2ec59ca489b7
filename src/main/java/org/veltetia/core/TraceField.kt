/*
 * Models the data a trace step can carry as a closed set of field kinds, so a `when` over
 * TraceField, like the one in TraceFormat.summary, must handle every kind. Bytes and Digest copy
 * the array they are given, so later writes to the caller's array do not show through. Only Bytes
 * may keep less than it reports.
 */
package org.veltetia.core

/** A datum captured at a [TraceStep]: a raw byte chain, a digest, a short text value, or a
 *  binary [Layout] drawn as a byte map. */
public sealed interface TraceField {
    /** The field's label. */
    public val name: String

    /** A byte chain shown as a short hexadecimal preview plus its byte size. */
    public class Bytes(
        override val name: String,
        value: ByteArray,
        /** The true size, which may exceed what was kept. */
        public val size: Int = value.size,
    ) : TraceField {
        /** At most 512 bytes of the chain; the rest is only counted in [size]. */
        public val value: ByteArray = value.copyOf(minOf(value.size, FIELD_MAX_BYTES))

        /** Whether [value] is only the beginning of the chain. */
        public val truncated: Boolean
            get() = size > value.size

        init {
            // Here `value` is the constructor's full array, not the kept copy, so size may exceed
            // the array but never fall below it. A 600-byte array with the default size keeps 512
            // bytes and reports truncated, while passing size 100 throws IllegalArgumentException.
            require(size >= value.size)
        }
    }

    /** A digest datum, summarized as `algorithm · short hex`. */
    public class Digest(
        override val name: String,
        public val algorithm: String,
        value: ByteArray,
    ) : TraceField {
        /**
         * Copied whole, never shortened as Bytes is, so the bytes cannot change through the
         * caller's array after construction.
         */
        public val value: ByteArray = value.copyOf()
    }

    /** A short textual datum such as a size or a file name. */
    public data class Text(
        override val name: String,
        public val value: String,
    ) : TraceField

    /** A boolean invariant rendered as a check mark plus an optional detail value. */
    public data class Check(
        override val name: String,
        public val ok: Boolean,
        public val detail: String? = null,
    ) : TraceField

    /** A datum that exists but is not disclosed: only its size is shown. */
    public data class Hidden(
        override val name: String,
        /** The datum's size in bytes. */
        public val size: Int,
    ) : TraceField

    /** A binary container's layout, one entry per segment in byte order. */
    public data class Layout(
        override val name: String,
        public val segments: List<Segment>,
    ) : TraceField {
        /**
         * Recomputed on every read by summing the segment sizes, so an empty layout has size 0.
         */
        public val size: Int
            get() = segments.sumOf { it.size }
    }
}
