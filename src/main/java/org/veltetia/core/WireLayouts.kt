/*
 * Reads four fixed binary layouts (envelopes, share packets, contributions and requests) into view
 * objects, taking integers big-endian from fixed offsets. Each public reader runs its parse inside
 * tolerant, so a failed require or an out-of-range index gives null instead of an exception. Every
 * layout is checked by its four-byte magic. Envelopes, packets and contributions end in a
 * signature block that must run exactly to the last byte. An envelope carries embedded share
 * packets, which it parses again through sharePacket.
 */
package org.veltetia.core

import java.nio.ByteBuffer

/** Readers for the fixed wire layouts; malformed input yields null. */
object WireLayouts {
    fun envelope(bytes: ByteArray): EnvelopeView? = tolerant { parseEnvelope(bytes) }

    /**
     * Everything before the signature length field has a fixed size, so only the signature varies
     * in length.
     */
    fun sharePacket(bytes: ByteArray): SealedShareView? = tolerant {
        require(magic(bytes) == "SDSP")
        val profile = bytes[PROFILE_OFFSET].toInt()
        val signature = signatureBlock(bytes, PACKET_SIGNATURE_LENGTH, profile)
        SealedShareView(profile, suite(bytes), Encoding.hex(bytes.slice(PACKET_RECIPIENT_PERSON, ID_BYTES)),
            Encoding.hex(bytes.slice(PACKET_RECIPIENT_DEVICE, ID_BYTES)), u8(bytes, PACKET_ROLE),
            u8(bytes, PACKET_INDEX), bytes.slice(PACKET_ENC, HPKE_ENC_BYTES),
            bytes.slice(PACKET_CIPHERTEXT, HPKE_CIPHERTEXT_BYTES),
            signature,
        )
    }

    /**
     * Uses the same view as a share packet with shifted offsets; there is only a contributor
     * person id, so the device slot is null, and suite reads the same header offsets for every
     * layout.
     */
    fun contribution(bytes: ByteArray): SealedShareView? = tolerant {
        require(magic(bytes) == "SDAC")
        val profile = bytes[PROFILE_OFFSET].toInt()
        val signature = signatureBlock(bytes, CONTRIBUTION_SIGNATURE_LENGTH, profile)
        SealedShareView(profile, suite(bytes), Encoding.hex(bytes.slice(CONTRIBUTOR_PERSON, ID_BYTES)), null,
            u8(bytes, CONTRIBUTION_ROLE), u8(bytes, CONTRIBUTION_INDEX),
            bytes.slice(CONTRIBUTION_ENC, HPKE_ENC_BYTES),
            bytes.slice(CONTRIBUTION_CIPHERTEXT, HPKE_CIPHERTEXT_BYTES),
            signature,
        )
    }

    fun request(bytes: ByteArray): RequestView? = tolerant {
        require(magic(bytes) == "SDAR")
        val created = i64(bytes, REQUEST_CREATED)
        val expires = i64(bytes, REQUEST_EXPIRES)
        // The last field is expires minus created as read; for example, 1000 and 4600 give 3600.
        RequestView(bytes[PROFILE_OFFSET].toInt(), u8(bytes, REQUEST_THRESHOLD), u8(bytes, REQUEST_LAWYERS),
            bytes.slice(REQUEST_TEMPORARY_PUBLIC, 32), expires - created)
    }

    private fun parseEnvelope(bytes: ByteArray): EnvelopeView {
        require(magic(bytes) == "SDEV")
        val profile = bytes[PROFILE_OFFSET].toInt()
        // The manifest length is unsigned, and the sum on the next line is computed as a Long, so
        // a huge value fails that bounds check instead of wrapping.
        val manifestLength = u32(bytes, MANIFEST_LENGTH_OFFSET); require(manifestLength >= MANIFEST_HEADER_BYTES)
        require(MANIFEST_OFFSET + manifestLength <= bytes.size)
        val lawyers = u8(bytes, MANIFEST_OFFSET + MANIFEST_LAWYERS); val contentLength = i64(bytes, MANIFEST_OFFSET + MANIFEST_CONTENT_LENGTH)
        // Rejects negative lengths and any length larger than the whole buffer, which also keeps
        // the later toInt exact.
        require(contentLength in 0..bytes.size)
        // Nonce, tag and ciphertext follow the manifest back to back and are kept as offsets; with
        // a 129-byte manifest the nonce sits at 148, the tag at 160 and the ciphertext at 176.
        var cursor = MANIFEST_OFFSET + manifestLength.toInt(); val nonce = cursor; cursor += NONCE_BYTES
        val tag = cursor; cursor += TAG_BYTES
        val ciphertextLength = contentLength.toInt(); val ciphertext = cursor; cursor += ciphertextLength
        require(cursor <= bytes.size)
        val packetStart = cursor; val packets = mutableListOf<ByteArray>()
        // One packet per lawyer plus one more; each is a two-byte length followed by that many
        // bytes, so a zero length yields an empty packet.
        repeat(lawyers + 1) {
            val length = u16(bytes, cursor); cursor += 2
            require(cursor + length <= bytes.size)
            packets += bytes.copyOfRange(cursor, cursor + length); cursor += length
        }
        // Profile 2 uses a two-byte signature length field, the others a single byte.
        val fieldBytes = if (profile == SignatureProfiles.RSA_PSS_3072) 2 else 1
        // Whatever follows the last packet must be exactly one signature block.
        val signature = signatureBlock(bytes, cursor, profile)
        return EnvelopeView(profile, u8(bytes, MODE_OFFSET), manifestLength.toInt(), u8(bytes, MANIFEST_OFFSET + MANIFEST_THRESHOLD),
            lawyers, bytes.copyOfRange(nonce, nonce + NONCE_BYTES), bytes.copyOfRange(tag, tag + TAG_BYTES),
            ciphertext, ciphertextLength, cursor - packetStart, packets.map { sharePacket(it) }, packets, fieldBytes, signature,
        )
    }

    /**
     * Reads a length-prefixed signature at start; the profile must pass SignatureProfiles.valid
     * and sets the prefix width.
     */
    private fun signatureBlock(bytes: ByteArray, start: Int, profile: Int): ByteArray {
        require(SignatureProfiles.valid(profile))
        val fieldBytes: Int
        val length: Int
        if (profile == SignatureProfiles.RSA_PSS_3072) {
            fieldBytes = 2
            length = u16(bytes, start)
        } else {
            fieldBytes = 1
            length = u8(bytes, start)
        }
        // Trailing bytes and short signatures both fail; for example, profile 2 at start 500 with
        // length 256 needs exactly 758 bytes.
        require(start + fieldBytes + length == bytes.size)
        return bytes.copyOfRange(start + fieldBytes, bytes.size)
    }
    private fun suite(bytes: ByteArray): String = "KEM 0x%04x · KDF 0x%04x · AEAD 0x%04x".format(u16(bytes, PACKET_KEM), u16(bytes, PACKET_KDF), u16(bytes, PACKET_AEAD))
    /**
     * Fewer than four bytes throws, which the calling tolerant turns into null.
     */
    private fun magic(bytes: ByteArray): String = bytes.slice(0, 4).decodeToString()
    private fun u8(bytes: ByteArray, offset: Int): Int = bytes[offset].toInt() and 0xff
    /**
     * ByteBuffer reads big-endian by default; the mask makes 0xFFFF read as 65535, not -1.
     */
    private fun u16(bytes: ByteArray, offset: Int): Int = ByteBuffer.wrap(bytes, offset, 2).short.toInt() and 0xffff
    private fun u32(bytes: ByteArray, offset: Int): Long = ByteBuffer.wrap(bytes, offset, 4).int.toLong() and 0xffffffffL
    /**
     * Signed, unlike the other readers.
     */
    private fun i64(bytes: ByteArray, offset: Int): Long = ByteBuffer.wrap(bytes, offset, 8).long
    private fun ByteArray.slice(offset: Int, size: Int): ByteArray = copyOfRange(offset, offset + size)
    /**
     * RuntimeException covers require's IllegalArgumentException and the index errors from
     * copyOfRange and ByteBuffer.wrap; Errors still propagate.
     */
    private inline fun <T> tolerant(read: () -> T): T? = try { read() } catch (e: RuntimeException) { null }
}

private const val PROFILE_OFFSET = 13; private const val MODE_OFFSET = 14; private const val MANIFEST_LENGTH_OFFSET = 15; private const val MANIFEST_OFFSET = 19
private const val MANIFEST_THRESHOLD = 119
/**
 * Manifest fields are offsets from MANIFEST_OFFSET; the 129-byte minimum is the content length
 * offset 121 plus its 8 bytes.
 */
private const val MANIFEST_LAWYERS = 120; private const val MANIFEST_CONTENT_LENGTH = 121; private const val MANIFEST_HEADER_BYTES = 129; private const val NONCE_BYTES = 12; private const val TAG_BYTES = 16
private const val PACKET_KEM = 7; private const val PACKET_KDF = 9; private const val PACKET_AEAD = 11
private const val PACKET_RECIPIENT_PERSON = 151; private const val PACKET_RECIPIENT_DEVICE = 167
private const val PACKET_ROLE = 215; private const val PACKET_INDEX = 216; private const val PACKET_ENC = 219
/**
 * Each offset follows the one before it: 219 plus 32 bytes puts the ciphertext at 251, and 251
 * plus 54 puts the signature length at 305.
 */
private const val PACKET_CIPHERTEXT = 251; private const val PACKET_SIGNATURE_LENGTH = 305
private const val CONTRIBUTOR_PERSON = 249; private const val CONTRIBUTION_ROLE = 345; private const val CONTRIBUTION_INDEX = 346
/**
 * Same chain as share packets: 347 + 32 = 379 and 379 + 54 = 433.
 */
private const val CONTRIBUTION_ENC = 347; private const val CONTRIBUTION_CIPHERTEXT = 379; private const val CONTRIBUTION_SIGNATURE_LENGTH = 433
private const val REQUEST_THRESHOLD = 87; private const val REQUEST_LAWYERS = 88; private const val REQUEST_TEMPORARY_PUBLIC = 201
/**
 * Created is an 8-byte field, so expires starts at 233 + 8 = 241.
 */
internal const val REQUEST_CREATED = 233; internal const val REQUEST_EXPIRES = 241; private const val HPKE_ENC_BYTES = 32; private const val HPKE_CIPHERTEXT_BYTES = 54
