/*
 * Holds an admitted packet, its hash, two certificates and admission time.
 */
package org.veltetia.core

data class NativeAcceptedShare(
    val packet: ByteArray,
    val packetHash: ByteArray,
    val signingCertificate: ByteArray,
    val receivingCertificate: ByteArray,
    val admittedAt: Long,
)
