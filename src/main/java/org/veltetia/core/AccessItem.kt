/*
 * Holds one access request for a document version, with its requester, state, expiry, intent and
 * per-device decisions.
 */
package org.veltetia.core

data class AccessItem(
    val id: String,
    val documentId: String,
    val version: Long,
    val requesterPersonId: String,
    val requesterDeviceId: String,
    // "pending" | "completed" | "canceled" | "expired"
    val state: String,
    val expiresAt: Long,
    // "open" | "rotate"
    val intent: String,
    val decisions: List<AccessDecisionItem>
)
