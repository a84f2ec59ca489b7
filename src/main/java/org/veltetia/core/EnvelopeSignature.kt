package org.veltetia.core

/** Firma de un sobre junto con el dispositivo remitente y el hash de su clave. */
class EnvelopeSignature(
    val profile: Int,
    val signedLength: Int,
    val signature: ByteArray,
    val senderDeviceId: String,
    val senderKeyHash: ByteArray,
)
