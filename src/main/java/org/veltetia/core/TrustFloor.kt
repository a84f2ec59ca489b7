/*
 * Serializable record of an authority's number together with when it was observed.
 */
package org.veltetia.core

import kotlinx.serialization.Serializable

@Serializable
data class TrustFloor(
    val authority: String,
    val number: String,
    val observedAt: Long,
)
