/*
 * Holds one delivery's byte arrays and admission time; the generated equals compares these arrays
 * by reference, not content.
 */
package org.veltetia.core

data class NativeDeliveryInput(
    val context: ByteArray,
    val manifest: ByteArray,
    val sourcePacket: ByteArray,
    val sourceSigningCertificate: ByteArray,
    val sourceReceivingCertificate: ByteArray,
    val recipientSigningCertificate: ByteArray,
    val recipientReceivingCertificate: ByteArray,
    val sourceAdmittedAt: Long,
)
