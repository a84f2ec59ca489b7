/*
 * Builds each REST request from the profile's API or CA base URL plus optional authorization and
 * idempotency headers, then sends it through the injected transport. Any reply body that will not
 * reach the caller is wiped. checkOpen runs before sending and again once the reply arrives. json
 * layers parsing on top of call, and wipes the body whether parsing succeeds or fails.
 */
package org.veltetia.core

import kotlinx.serialization.json.JsonObject

/**
 * La frontera HTTP de la superficie del cliente: la URL sale del `ProfileConfig`
 * (con CA en su endpoint propio), se añaden los encabezados de autorización e
 * idempotencia y la petición va por el transporte inyectado.
 */
class ClientHttp(
    private val config: ProfileConfig,
    private val transport: HttpTransport,
    private val checkOpen: () -> Unit,
) {
    /** Una llamada REST. [action] es la clave de idempotencia. */
    fun call(
        method: String,
        path: String,
        body: ByteArray? = null,
        authorization: String? = null,
        action: String? = null,
        ca: Boolean = false,
    ): HttpReply {
        checkOpen()
        val headers = LinkedHashMap<String, String>()
        if (authorization != null) headers["Authorization"] = authorization
        if (action != null) headers["Idempotency-Key"] = action
        val base = if (ca) config.caUrl else config.apiUrl
        // Trailing slashes on the base are trimmed, so base host/ with path /sessions gives
        // host/api/v1/sessions with no double slash. path is expected to begin with a slash.
        val url = base.trimEnd('/') + "/api/v1" + path
        val reply = transport.request(method, url, headers, body)
        // Si el cliente se cerró durante el viaje o la respuesta no es 2xx, el caller
        // nunca recibirá el buffer, así que se borra aquí antes de propagar.
        try {
            checkOpen()
            // The failure is built from the reply before the catch wipes its body, so
            // HttpFailure.from still sees the original bytes.
            if (reply.status !in 200..299) throw HttpFailure.from(reply)
            return reply
        } catch (failure: Throwable) {
            // Covers both a client closed mid-flight and a non-2xx status; the same throwable is
            // rethrown unchanged.
            reply.body.fill(0)
            throw failure
        }
    }

    /** Una llamada que devuelve JSON; el cuerpo se borra tras parsearlo. */
    fun json(
        method: String,
        path: String,
        body: ByteArray? = null,
        authorization: String? = null,
        action: String? = null,
        ca: Boolean = false,
    ): JsonObject {
        val reply = call(method, path, body, authorization, action, ca)
        try {
            return reply.json()
        } finally {
            // call only wipes on failure; this finally covers the success path and a parse error,
            // so the bytes end up zeroed either way.
            reply.body.fill(0)
        }
    }
}
