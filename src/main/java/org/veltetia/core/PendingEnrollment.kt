/*
 * Holds one device enrollment with its expiry, plus display labels and a short signing fingerprint
 * derived from its raw codes.
 */
package org.veltetia.core

data class PendingEnrollment(
    val id: String,
    val personId: String,
    val personName: String,
    val personKind: String,
    val deviceId: String,
    val deviceClass: String,
    val label: String,
    val purpose: String,
    val replacesDeviceId: String?,
    val signingKeyHash: String,
    val receivingPublicKey: String,
    val state: String,
    val expiresAt: Long,
) {
    /**
     * These are getters, so each label is recomputed from the stored codes on every read.
     */
    val kindLabel get() = EnrollmentLabels.kind(personKind)
    val classLabel get() = EnrollmentLabels.deviceClass(deviceClass)
    val purposeLabel get() = EnrollmentLabels.purpose(purpose)
    val signingFingerprint get() = SigningFingerprint.short(signingKeyHash)
}
