/*
 * Flat record of signature details for one document version; its generated equals compares every
 * field by value.
 */
package org.veltetia.core

data class VersionSignatureInfo(
    val documentId: String,
    val version: Long,
    val authorDeviceId: String,
    val profile: Int,
    val signatureBase64: String,
    val signerKeyId: String,
    val envelopeSha3: String,
    val envelopeBytes: Int,
)
