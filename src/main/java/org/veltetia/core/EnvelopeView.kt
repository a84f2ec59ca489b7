/*
 * One parsed SDEV envelope: header bytes, manifest size, quorum, the GCM nonce and tag, where the
 * ciphertext sits, the embedded share packets and the trailing signature block.
 */
package org.veltetia.core

/**
 * Built by WireLayouts.envelope. packets and packetBytes share positions: packets[i] is the parsed
 * form of packetBytes[i], or null when that packet cannot be read.
 */
class EnvelopeView(
    val profile: Int,
    val mode: Int,
    val manifestBytes: Int,
    val threshold: Int,
    val lawyers: Int,
    val nonce: ByteArray,
    val tag: ByteArray,
    val ciphertextOffset: Int,
    val ciphertextBytes: Int,
    val packetBlockBytes: Int,
    val packets: List<SealedShareView?>,
    val packetBytes: List<ByteArray>,
    val signatureFieldBytes: Int,
    val signature: ByteArray,
)
