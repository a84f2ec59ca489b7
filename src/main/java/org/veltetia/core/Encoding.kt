/*
 * Hexadecimal, Base64 and big-endian 64-bit encodings shared by the wire, trust and trace code.
 */
package org.veltetia.core

import java.math.BigInteger
import java.nio.ByteBuffer
import java.util.Base64

/** Encodings of identifiers, keys and integers on the wire. */
internal object Encoding {
    private val HEX_DIGITS = "0123456789abcdef".toCharArray()
    private val UINT64_LIMIT = BigInteger.ONE.shiftLeft(64)

    /** Lowercase hexadecimal, two digits per byte, no separators. */
    fun hex(bytes: ByteArray): String {
        val text = CharArray(bytes.size * 2)
        bytes.forEachIndexed { index, byte ->
            text[index * 2] = HEX_DIGITS[(byte.toInt() shr 4) and 0x0f]
            text[index * 2 + 1] = HEX_DIGITS[byte.toInt() and 0x0f]
        }
        return String(text)
    }

    /** Exactly [bytes] bytes from `2 * bytes` lowercase hex digits; anything else is refused. */
    fun hex(text: String, bytes: Int): ByteArray {
        require(text.length == bytes * 2 && text.all { it in '0'..'9' || it in 'a'..'f' }) {
            "Se esperaban $bytes bytes en hexadecimal."
        }
        return ByteArray(bytes) { text.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }

    /** Standard Base64 with padding. */
    fun base64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)

    /** Strict Base64 decode of at most [maxBytes] bytes; malformed or longer input is refused. */
    fun base64(text: String, maxBytes: Int): ByteArray {
        // The text length bounds the decoded size before anything is decoded.
        require(text.length <= (maxBytes + 2) / 3 * 4) { "Base64 demasiado largo." }
        val bytes = Base64.getDecoder().decode(text)
        require(bytes.size <= maxBytes) { "Base64 demasiado largo." }
        return bytes
    }

    /** Signed big-endian 64-bit integer at [offset]. */
    fun int64(bytes: ByteArray, offset: Int): Long = ByteBuffer.wrap(bytes, offset, 8).long

    /** Unsigned big-endian 64-bit integer at [offset], as a decimal. */
    fun uint64(bytes: ByteArray, offset: Int): String = int64(bytes, offset).toULong().toString()

    /** Eight big-endian bytes of a canonical unsigned decimal. */
    fun uint64(decimal: String): ByteArray {
        require(decimal.matches(Regex("0|[1-9][0-9]{0,19}"))) { "Número de 64 bits no válido." }
        val value = BigInteger(decimal)
        require(value < UINT64_LIMIT) { "Número de 64 bits no válido." }
        return ByteBuffer.allocate(8).putLong(value.toLong()).array()
    }
}
