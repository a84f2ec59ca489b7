package org.veltetia.core

/** Un dispositivo que pide entrar a la cuenta. */
data class EnrollmentCandidate(
    val id: String,
    val personId: String,
    val deviceId: String,
    val deviceClass: String,
    val label: String,
    val purpose: String,
    val replacesDeviceId: String?,
    val signingKeyHash: String,
    val receivingPublicKey: String,
    val state: String,
    val expiresAt: Long,
)
