/*
 * Implements IdentityCryptography by forwarding each call on a Long identity handle to
 * NativeBridge and returning the native result unchanged. The object holds no state of its own.
 * The handle is owned by the caller and is handed back through close.
 */
package org.veltetia.core

object JniIdentityCryptography : IdentityCryptography {
    override fun identityPublic(handle: Long): Array<ByteArray> = NativeBridge.identityPublic(handle)
    /**
     * The interface names and the native names differ here. signingProfile calls identityProfile
     * and exportSigningPem calls identityExportPem, so a search by one name misses the other.
     */
    override fun signingProfile(handle: Long): Int = NativeBridge.identityProfile(handle)
    override fun exportSigningPem(handle: Long, password: ByteArray): Array<ByteArray> =
        NativeBridge.identityExportPem(handle, password)
    override fun close(handle: Long) = NativeBridge.close(handle)
    /**
     * The time arrives as now from the caller rather than being read here, so this wrapper adds no
     * dependence on the clock.
     */
    override fun signLogin(handle: Long, service: ByteArray, challenge: ByteArray, now: Long): ByteArray =
        NativeBridge.signLogin(handle, service, challenge, now)
    override fun enrollmentProof(
        handle: Long,
        service: ByteArray,
        enrollment: ByteArray,
        transcript: ByteArray,
        encapsulatedKey: ByteArray,
        ciphertext: ByteArray,
        now: Long,
    ): Array<ByteArray> = NativeBridge.enrollmentProof(
        handle,
        service,
        enrollment,
        transcript,
        encapsulatedKey,
        ciphertext,
        now,
    )
    /**
     * minimumCrl comes last in both parameter lists. Keep the two orders aligned, because every
     * certificate argument is a ByteArray and a swap would still compile.
     */
    override fun validateCertificates(
        handle: Long,
        root: ByteArray,
        issuer: ByteArray,
        crl: ByteArray,
        signing: ByteArray,
        receiving: ByteArray,
        now: Long,
        minimumCrl: ByteArray,
    ): ByteArray = NativeBridge.validateCertificates(handle, root, issuer, crl, signing, receiving, now, minimumCrl)
    override fun protectLocal(
        handle: Long,
        service: ByteArray,
        resource: ByteArray,
        purpose: Int,
        plaintext: ByteArray,
    ): ByteArray = NativeBridge.protectLocal(handle, service, resource, purpose, plaintext)
    override fun unprotectLocal(
        handle: Long,
        service: ByteArray,
        resource: ByteArray,
        purpose: Int,
        wire: ByteArray,
    ): ByteArray = NativeBridge.unprotectLocal(handle, service, resource, purpose, wire)
}
