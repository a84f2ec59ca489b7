/*
 * Reads the author's signature block and sender identity from an SDEV envelope, hashes byte
 * sequences with SHA3-256 and tells a signing key's profile from its SubjectPublicKeyInfo.
 */
package org.veltetia.core

import java.math.BigInteger

/** Firma del sobre, resumen SHA3-256 y perfil de la clave de firma. */
internal object EnvelopeSignatures {
    // The sender device id and signing-key hash sit at manifest offsets 71 and 87, after the
    // 19 bytes of envelope prefix and manifest length.
    private const val SENDER_DEVICE_OFFSET = 90
    private const val SENDER_KEY_HASH_OFFSET = 106
    private const val OBJECT_IDENTIFIER = 0x06
    private const val BIT_STRING = 0x03
    private const val INTEGER = 0x02
    private const val RSA_BITS = 3072

    // DER contents of the OIDs: id-ecPublicKey, secp256k1, rsaEncryption and RSASSA-PSS.
    private val EC_PUBLIC_KEY = byteArrayOf(0x2a, 0x86.toByte(), 0x48, 0xce.toByte(), 0x3d, 0x02, 0x01)
    private val SECP256K1 = byteArrayOf(0x2b, 0x81.toByte(), 0x04, 0x00, 0x0a)
    private val RSA_ENCRYPTION = byteArrayOf(0x2a, 0x86.toByte(), 0x48, 0x86.toByte(), 0xf7.toByte(), 0x0d, 0x01, 0x01, 0x01)
    private val RSASSA_PSS = byteArrayOf(0x2a, 0x86.toByte(), 0x48, 0x86.toByte(), 0xf7.toByte(), 0x0d, 0x01, 0x01, 0x0a)

    /**
     * Parses the envelope through WireLayouts, so a malformed one throws. signedLength is the
     * offset of the signature length field: the signature covers every byte before its block.
     */
    fun parse(envelope: ByteArray): EnvelopeSignature {
        val view = requireNotNull(WireLayouts.envelope(envelope)) { "Sobre ilegible." }
        return EnvelopeSignature(
            view.profile,
            envelope.size - view.signatureFieldBytes - view.signature.size,
            view.signature,
            Encoding.hex(envelope.copyOfRange(SENDER_DEVICE_OFFSET, SENDER_DEVICE_OFFSET + 16)),
            envelope.copyOfRange(SENDER_KEY_HASH_OFFSET, SENDER_KEY_HASH_OFFSET + 32),
        )
    }

    /** SHA3-256 of the parts joined in order, computed by the native library; 32 bytes. */
    fun sha3(vararg parts: ByteArray): ByteArray = NativeBridge.sha3(arrayOf(*parts))

    /**
     * 1 for an EC key on secp256k1, 2 for an RSA key (rsaEncryption or RSASSA-PSS) of 3072 bits.
     * Any other key is refused.
     */
    fun spkiProfile(spki: ByteArray): Int {
        val outer = Der.read(spki, 0)
        require(outer.tag == Der.SEQUENCE && outer.end == spki.size)
        val algorithm = Der.read(spki, outer.start)
        require(algorithm.tag == Der.SEQUENCE)
        val oid = Der.read(spki, algorithm.start)
        require(oid.tag == OBJECT_IDENTIFIER)
        val key = Der.read(spki, algorithm.end)
        require(key.tag == BIT_STRING && key.end == outer.end && key.start < key.end)
        val oidBytes = spki.copyOfRange(oid.start, oid.end)
        if (oidBytes.contentEquals(EC_PUBLIC_KEY)) {
            val curve = Der.read(spki, oid.end)
            if (curve.tag == OBJECT_IDENTIFIER && spki.copyOfRange(curve.start, curve.end).contentEquals(SECP256K1)) {
                return SignatureProfiles.ECDSA_SECP256K1
            }
        } else if (oidBytes.contentEquals(RSA_ENCRYPTION) || oidBytes.contentEquals(RSASSA_PSS)) {
            // The bit string starts with its unused-bits count, then holds RSAPublicKey
            // { modulus, publicExponent }.
            val rsaKey = Der.read(spki, key.start + 1)
            require(rsaKey.tag == Der.SEQUENCE)
            val modulus = Der.read(spki, rsaKey.start)
            require(modulus.tag == INTEGER)
            if (BigInteger(spki.copyOfRange(modulus.start, modulus.end)).bitLength() == RSA_BITS) {
                return SignatureProfiles.RSA_PSS_3072
            }
        }
        throw ClientProblem("La clave de firma no es de un esquema admitido.")
    }
}
