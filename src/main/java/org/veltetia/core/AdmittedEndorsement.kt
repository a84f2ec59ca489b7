/*
 * Carries an admitted endorsement's identity, role, profile and signing data; only code in this
 * module can construct it.
 */
package org.veltetia.core

class AdmittedEndorsement internal constructor(
    val personId: String,
    val deviceId: String,
    val role: Int,
    val profile: Int,
    val serverTime: Long,
    val sden: ByteArray,
    val signingCertificate: ByteArray,
    val displayName: String? = null
)
