/*
 * Record of authority byte arrays; its generated equals compares those arrays by reference.
 */
package org.veltetia.core

data class VerifiedAuthority(
    val root: ByteArray,
    val issuer: ByteArray,
    val crl: ByteArray,
    val now: Long,
    val minimumCrl: ByteArray,
    val evidence: ByteArray,
)
