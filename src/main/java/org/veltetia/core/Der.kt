/*
 * Walks DER tag-length headers to locate the subjectPublicKeyInfo field of an X.509 certificate.
 * read parses one tag and length at an offset and returns the element's bounds, and
 * subjectPublicKeyInfo chains read calls through the certificate and TBSCertificate sequences,
 * skipping fields by their end offsets.
 */
package org.veltetia.core

/**
 * Extracts X.509 SubjectPublicKeyInfo without accepting trailing ambiguity.
 */
public object Der {
    public const val SEQUENCE: Int = 0x30
    private const val INTEGER: Int = 0x02
    private const val EXPLICIT_VERSION: Int = 0xa0

    public class Element(
        public val tag: Int,
        public val headerStart: Int,
        public val start: Int,
        public val end: Int,
    )

    /**
     * Only single-byte tags are read, and long-form lengths must use one to three bytes, so a
     * length stays below 2^24 and cannot overflow Int.
     */
    public fun read(bytes: ByteArray, offset: Int): Element {
        require(offset + 2 <= bytes.size)
        val tag = bytes[offset].toInt() and 0xff
        val short = bytes[offset + 1].toInt() and 0xff
        var cursor = offset + 2
        val length = if (short < 0x80) {
            short
        } else {
            val bytesCount = short and 0x7f
            require(bytesCount in 1..3 && cursor + bytesCount <= bytes.size)
            var value = 0
            repeat(bytesCount) {
                value = (value shl 8) or (bytes[cursor].toInt() and 0xff)
                cursor++
            }
            value
        }
        require(length >= 0 && cursor + length <= bytes.size)
        return Element(tag, offset, cursor, cursor + length)
    }

    public fun subjectPublicKeyInfo(certificate: ByteArray): ByteArray {
        val outer = read(certificate, 0)
        require(outer.tag == SEQUENCE && outer.end == certificate.size)
        val tbs = read(certificate, outer.start)
        require(tbs.tag == SEQUENCE)
        var cursor = read(certificate, tbs.start)
        // The [0] version is optional; after it come the serial INTEGER and four SEQUENCEs
        // (signature algorithm, issuer, validity, subject), which are skipped before the key.
        if (cursor.tag == EXPLICIT_VERSION) {
            cursor = read(certificate, cursor.end)
        }
        require(cursor.tag == INTEGER)
        repeat(4) {
            cursor = read(certificate, cursor.end)
            require(cursor.tag == SEQUENCE)
        }
        cursor = read(certificate, cursor.end)
        require(
            cursor.tag == SEQUENCE && cursor.end <= tbs.end,
        )
        // The returned copy includes the SEQUENCE header, since it starts at headerStart.
        return certificate.copyOfRange(cursor.headerStart, cursor.end)
    }
}
