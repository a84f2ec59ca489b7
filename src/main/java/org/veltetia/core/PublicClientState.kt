/*
 * Collects the client's stored state in one serializable record; every property has a default, so
 * decoding an empty JSON object yields an empty state.
 */
package org.veltetia.core

import kotlinx.serialization.Serializable

@Serializable
data class PublicClientState(
    val enrollment: EnrollmentDraft? = null,
    val certificates: StoredCertificates? = null,
    val trust: TrustFloor? = null,
    val recovery: RecoveryProgress = RecoveryProgress(),
    val pendingEndorsements: List<PendingEndorsement> = emptyList(),
    val endorsementAlarms: List<EndorsementAlarm> = emptyList(),
    val caseModes: Map<String, String> = emptyMap(),
)
