/*
 * Carries trust material as byte arrays plus a time; both flags default to true when omitted.
 */
package org.veltetia.core

data class NativeDocumentTrust(
    val root: ByteArray,
    val issuer: ByteArray,
    val crl: ByteArray,
    val devices: ByteArray,
    val certificates: Array<ByteArray>,
    val now: Long,
    val minimumCrl: ByteArray,
    val permitted: Boolean = true,
    val requestPending: Boolean = true,
)
