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
    /** Two branches with identical state_epoch and different audit root. */
    val divergence: Boolean = false,
    /** sharing_mode analysis found inconsistent forward references. */
    val modeMismatch: Boolean = false,
)
