/*
 * Records a version's envelope, hashes, certificates and admission time; arrays compare by
 * reference in equals.
 */
package org.veltetia.core

data class NativeDocumentVersion(
    val envelope: ByteArray,
    val manifestHash: ByteArray,
    val envelopeHash: ByteArray,
    val signingCertificate: ByteArray,
    val receivingCertificate: ByteArray,
    val admittedAt: Long,
)
