/*
 * Exports a private signing key only when its profile is RSA-PSS and the new password passes
 * validation. For those refusals it returns a user-facing message instead of throwing. The
 * exported pair goes to the caller's write callback, and its bytes are zeroed afterwards.
 */
package org.veltetia.core

import java.io.IOException

/** Longitud admitida, en bytes, de la contraseña del fichero exportado. */
internal val EXPORT_PASSWORD_BYTES = 12..1024

/**
 * Exportación de claves privadas de firma: solo las RSA-PSS, cifradas con una
 * contraseña nueva.
 */
object SigningKeyExport {
    /** Longitud dentro de [EXPORT_PASSWORD_BYTES] y ningún byte nulo. */
    fun passwordValid(password: ByteArray): Boolean =
        password.size in EXPORT_PASSWORD_BYTES && password.none { it == 0.toByte() }

    /**
     * Exporta el par RSA cifrado bajo `password` y lo entrega a `write`.
     * Devuelve el mensaje para mostrar al usuario.
     */
    fun export(
        cryptography: IdentityCryptography,
        handle: Long,
        password: ByteArray,
        write: (ByteArray, ByteArray) -> Unit
    ): String {
        // Profile 2 is the RSA-PSS profile, matching SignatureSidecar.algorithm.
        if (cryptography.signingProfile(handle) != SignatureProfiles.RSA_PSS_3072) {
            return "Sólo las claves RSA-PSS se exportan."
        }
        if (!passwordValid(password)) {
            return "La contraseña no es válida. Use al menos " +
                "${EXPORT_PASSWORD_BYTES.first} caracteres."
        }
        val pair = cryptography.exportSigningPem(handle, password)
        return try {
            // A result of any other size raises IllegalArgumentException, which is not caught
            // here.
            require(pair.size == 2)
            write(pair[0], pair[1])
            "Par de claves de firma exportado."
        } catch (failure: ClientProblem) {
            failure.message ?: "No se pudo exportar el par de claves."
        } catch (_: IOException) {
            "No se pudo escribir el par de claves. Elija otra carpeta."
        } finally {
            // This runs on every path, including a thrown exception, so the exported key bytes are
            // always wiped.
            pair.forEach { it.fill(0) }
        }
    }
}
