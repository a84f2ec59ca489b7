package org.veltetia.core

/** Per-signer status of an endorsement. */
data class EndorsementSignerInfo(
    val personId: String,
    val role: String,
    val signed: Boolean,
    val verified: Boolean,
    val signatureProfile: Int? = null,
    val deviceId: String? = null,
    val serverTime: Long? = null,
    /** True if this is the local user's branch; null when undeterminable. */
    val matchesLocal: Boolean? = null,
    /** Person name from the signer's certificate. */
    val displayName: String? = null,
    /** Status of the signer's certificate; null when unknown. */
    val certificateStatus: Int? = null,
)
