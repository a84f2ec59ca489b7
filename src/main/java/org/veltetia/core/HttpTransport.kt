/*
 * Defines the network transport that the identity code calls. Implementations supply `request` and
 * `cancel`, and the two default methods add size limits on top. `requestBounded` checks the
 * outgoing body and then hands off to `requestLimited`. `requestLimited` runs the full `request`
 * and checks the size of the reply only afterwards.
 */
package org.veltetia.core

/**
 * Transporte de red de la aplicación de identidad.
 */
interface HttpTransport {
    /**
     * Realiza una petición HTTP y devuelve el estado y el cuerpo completo.
     */
    fun request(method: String, url: String, headers: Map<String, String>, body: ByteArray?): HttpReply

    /**
     * Realiza una petición HTTP con un tope de bytes aceptados para la respuesta.
     *
     * Una respuesta mayor que el tope se borra y se rechaza con `IllegalArgumentException`.
     */
    fun requestLimited(
        method: String,
        url: String,
        headers: Map<String, String>,
        body: ByteArray?,
        maximumResponseBytes: Int,
    ): HttpReply {
        val reply = request(method, url, headers, body)
        // A body equal to the limit passes: with a limit of 1024, a 1024-byte body is returned and
        // a 1025-byte body is rejected.
        if (reply.body.size > maximumResponseBytes) {
            // The rejected body is zeroed before throwing, so its bytes do not stay in the array.
            reply.body.fill(0)
            throw IllegalArgumentException("Respuesta demasiado grande.")
        }
        return reply
    }

    /**
     * Realiza una petición con topes en ambos sentidos: el cuerpo enviado no puede superar
     * `maximumRequestBytes` y la respuesta se delega en [requestLimited].
     */
    fun requestBounded(
        method: String,
        url: String,
        headers: Map<String, String>,
        body: ByteArray?,
        maximumResponseBytes: Int,
        maximumRequestBytes: Int,
    ): HttpReply {
        // A null body always passes; a body over the limit throws IllegalArgumentException before
        // any request is made.
        require(body == null || body.size <= maximumRequestBytes)
        return requestLimited(method, url, headers, body, maximumResponseBytes)
    }

    /**
     * Cancela la petición que esté en curso.
     */
    fun cancel()
}
