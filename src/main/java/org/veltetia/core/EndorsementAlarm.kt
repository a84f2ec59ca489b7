/*
 * Serializable record of an own endorsement the server refused because its commit differs from the
 * other party's; kept as evidence of the content divergence.
 */
package org.veltetia.core

import kotlinx.serialization.Serializable

/**
 * [signedEndorsement] holds the SDEN in Base64, as it was sent.
 */
@Serializable
data class EndorsementAlarm(
    val documentId: String,
    val version: Long,
    val personId: String,
    val signedEndorsement: String,
)
