package org.veltetia.core

/** Resultado de preparar el sello de una versión. */
class SignedEnvelope(
    val info: VersionSignatureInfo, val envelope: ByteArray,
    val signedLength: Int, val signerSpki: ByteArray
)
