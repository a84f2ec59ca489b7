package org.veltetia.core

/**
 * Endorsement state of a document version.
 */
data class EndorsementStatus(
    val documentId: String,
    val version: Long,
    /** Decoded sharing mode. */
    val sharingMode: String,
    val signers: List<EndorsementSignerInfo>,
    /** Every signer verified and no mode/divergence problem. */
    val completeVerified: Boolean,
    /** Whether the local user can sign. */
    val canSign: Boolean,
    /** Integrity problem, if any. */
    val problem: String? = null,
    /** Certificate notice, if any. */
    val certificateNotice: String? = null,
    /** The service refused an endorsement whose commit differs from the others' (content divergence). */
    val divergence: Boolean = false,
    /** A signed sharing mode differs from the mode the listing declares. */
    val modeMismatch: Boolean = false,
)
