/*
 * Defines the client's own displayable rejection and a guard that throws it. It also maps any
 * exception to user-facing text, keeping only HTTP-failure and client-problem messages.
 */
package org.veltetia.core

/**
 * Rechazo interno del cliente con mensaje mostrable: una forma mal dada, una firma
 * falsificada por el servidor, un caso degradado del protocolo.
 */
class ClientProblem(message: String) : IllegalArgumentException(message)

/** Guarda de una precondición del cliente: falla con un [ClientProblem] mostrable. */
inline fun requireClient(condition: Boolean, message: () -> String) {
    /**
     * message is a lambda, so its text is built only when the condition fails.
     */
    if (!condition) throw ClientProblem(message())
}

/**
 * El mensaje mostrable de un fallo: el de una operación propia o HTTP conserva su
 * texto; cualquier otra excepción degrada al mensaje genérico [fallback].
 */
fun userMessage(failure: Exception, fallback: String): String = when (failure) {
    is HttpFailure -> failure.message ?: fallback
    is ClientProblem -> failure.message ?: fallback
    else -> fallback
}
