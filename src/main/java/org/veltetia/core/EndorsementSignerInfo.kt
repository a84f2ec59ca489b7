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
    /** True when the signer's commit matches this device's opening; null when undeterminable. */
    val matchesLocal: Boolean? = null,
    /** Person name as the service lists it (display_name). */
    val displayName: String? = null,
    /** Status of the signer's certificate; null when unknown. */
    val certificateStatus: Int? = null,
)
