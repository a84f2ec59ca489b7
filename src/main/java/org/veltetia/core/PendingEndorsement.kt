/*
 * Serializable record of one signed endorsement for a document version and person, with optional
 * upload and rejection details.
 */
package org.veltetia.core

import kotlinx.serialization.Serializable

/**
 * The optional fields default to null, so input that leaves them out still decodes.
 */
@Serializable
data class PendingEndorsement(
    val documentId: String,
    val version: Long,
    val personId: String,
    val idempotencyKey: String,
    val signedEndorsement: String,
    val uploadId: String? = null,
    val rejection: String? = null,
    val rejectionStatus: Int? = null,
    val rejectionCode: String? = null,
)
