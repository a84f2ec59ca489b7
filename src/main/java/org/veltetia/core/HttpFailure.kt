/*
 * Turns a rejected HTTP reply into an exception that carries its status, a checked problem code
 * and a bounded retry delay. The problem code also chooses the exception message, and any unknown
 * code falls back to a generic text that names the status.
 */
package org.veltetia.core

import kotlinx.serialization.json.JsonPrimitive

/*
 * Bounds that HttpFailure applies to problem bodies, problem codes and Retry-After values.
 */

internal const val PROBLEM_MAX_BYTES = 4096

internal val PROBLEM_CODE = Regex("[a-z_]{1,64}")

internal val RETRY_AFTER = Regex("[0-9]{1,4}")

internal const val RETRY_AFTER_MAX_SECONDS = 3600L

/**
 * Una respuesta HTTP que rechaza la petición, con el código de estado, el
 * código estructurado del problema y la cuenta de `Retry-After`, si los hay.
 */
class HttpFailure(val status: Int, val code: String? = null, val retryAfterSeconds: Long? = null) : Exception(message(status, code)) {
    /**
     * El rechazo final: cualquier 4xx salvo 401, 408 y 429.
     */
    internal val finalRefusal: Boolean
        get() = status in 400..499 && status !in listOf(401, 408, 429)

    companion object {
        // The status is copied as is; the code and the delay are null when they are absent or fail
        // their checks.
        fun from(reply: HttpReply): HttpFailure = HttpFailure(reply.status, problemCode(reply), retryAfter(reply))

        /**
         * Los segundos de `Retry-After`: solo un entero decimal de hasta cuatro
         * dígitos, con tope de una hora. Cualquier otro valor se ignora.
         */
        private fun retryAfter(reply: HttpReply): Long? {
            // The header name is matched without regard to case and the first match wins; "120"
            // gives 120, "9999" gives 3600, and a date or "1.5" gives null.
            val raw = reply.headers.entries.firstOrNull { it.key.equals("Retry-After", ignoreCase = true) }?.value?.trim()
            if (raw == null || !RETRY_AFTER.matches(raw)) return null
            return raw.toLong().coerceAtMost(RETRY_AFTER_MAX_SECONDS)
        }

        /**
         * La clave del problema, si cabe leerla. El tope evita parsear cuerpos
         * grandes; un fallo del decodificador deja la clave ausente.
         */
        private fun problemCode(reply: HttpReply): String? {
            if (reply.body.size > PROBLEM_MAX_BYTES) return null
            return try {
                (reply.json()["code"] as? JsonPrimitive)?.takeIf { it.isString }?.content?.takeIf { PROBLEM_CODE.matches(it) }
            } catch (e: Exception) {
                null
            }
        }

        // This is evaluated for the superclass constructor, so the message is fixed at creation;
        // e.g. status 403 with no code gives the generic text ending "(HTTP 403)".
        private fun message(status: Int, code: String?): String = when (code) {
            "direct_sharing" -> "Esta versión está en modo directo: se abre sin solicitud ni aportaciones."
            "last_administrator" -> "No se puede desactivar ni quitar la verificación del último administrador."
            "last_administrator_device" -> "No se puede retirar el último equipo activo de un administrador."
            "signature_scheme_mismatch" -> "El esquema de firma de la configuración no es el de la persona. Pida al administrador la configuración corregida."
            else -> "La API rechazó la solicitud (HTTP $status)."
        }
    }
}
