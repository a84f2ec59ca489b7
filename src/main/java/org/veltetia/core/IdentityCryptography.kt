package org.veltetia.core

/**
 * Criptografía de la identidad, con las operaciones que se hacen sobre un handle de claves.
 */
interface IdentityCryptography {
    /** Claves públicas de la identidad. */
    fun identityPublic(handle: Long): Array<ByteArray>
    /** Perfil de firma de la clave. */
    fun signingProfile(handle: Long): Int

    /** Clave de firma exportada en PEM, protegida con contraseña. */
    fun exportSigningPem(handle: Long, password: ByteArray): Array<ByteArray>

    /** Libera las claves del handle. */
    fun close(handle: Long)

    /** Firma del reto de inicio de sesión (SDLG). */
    fun signLogin(handle: Long, service: ByteArray, challenge: ByteArray, now: Long): ByteArray

    /**
     * Prueba de inscripción: abre el sobre y firma la prueba de posesión, en una sola operación.
     */
    fun enrollmentProof(
        handle: Long,
        service: ByteArray,
        enrollment: ByteArray,
        transcript: ByteArray,
        encapsulatedKey: ByteArray,
        ciphertext: ByteArray,
        now: Long,
    ): Array<ByteArray>

    /** Valida la cadena de certificados y la CRL contra la identidad. */
    fun validateCertificates(
        handle: Long,
        root: ByteArray,
        issuer: ByteArray,
        crl: ByteArray,
        signing: ByteArray,
        receiving: ByteArray,
        now: Long,
        minimumCrl: ByteArray,
    ): ByteArray

    /** Protege datos localmente. */
    fun protectLocal(handle: Long, service: ByteArray, resource: ByteArray, purpose: Int, plaintext: ByteArray): ByteArray

    /** Recupera lo protegido localmente. */
    fun unprotectLocal(handle: Long, service: ByteArray, resource: ByteArray, purpose: Int, wire: ByteArray): ByteArray
}
