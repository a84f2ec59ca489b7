/*
 * Defines the network transport that the identity code calls. Implementations supply `request` and
 * `cancel`, and the two default methods add size limits on top. `requestBounded` checks the
 * outgoing body and then hands off to `requestLimited`. `requestLimited` runs the full `request`
 * and checks the size of the reply only afterwards.
 */
package org.veltetia.core

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

/** Tope por defecto de una respuesta, en bytes. */
private const val DEFAULT_RESPONSE_BYTES = 1024 * 1024

/** Tope de la respuesta para descargas binarias, en bytes. */
private const val MAXIMUM_BINARY_BYTES = 16_980_274

/** Tope por defecto del cuerpo de una petición JSON, en bytes. */
private const val DEFAULT_JSON_REQUEST_BYTES = 16 * 1024

/** Tope máximo del cuerpo de una petición JSON, en bytes. */
internal const val MAXIMUM_JSON_REQUEST_BYTES = 512 * 1024

/** Tamaño del bloque de lectura usado al acopiar el cuerpo de la respuesta. */
internal const val READ_BUFFER_BYTES = 8192

/** Texto (primitivo JSON) de la propiedad [key]. */
fun JsonObject.text(key: String): String = getValue(key).jsonPrimitive.content

/** Número (primitivo JSON) de la propiedad [key]. */
fun JsonObject.number(key: String): Long = getValue(key).jsonPrimitive.long

/** Objeto anidado de la propiedad [key]. */
fun JsonObject.objectAt(key: String): JsonObject = getValue(key).jsonObject

/** [JsonObject.text] de [json], para quien no tiene el objeto como receptor. */
@JvmName("textOf")
fun text(json: JsonObject, key: String): String = json.text(key)

/** [JsonObject.number] de [json]. */
@JvmName("numberOf")
fun number(json: JsonObject, key: String): Long = json.number(key)

/** [JsonObject.objectAt] de [json]. */
@JvmName("objectAtOf")
fun objectAt(json: JsonObject, key: String): JsonObject = json.objectAt(key)

/** [JsonObject.id] de [json]. */
@JvmName("idOf")
fun id(json: JsonObject, key: String): String = json.id(key)

/** [JsonObject.revision] de [json]. */
@JvmName("revisionOf")
fun revision(json: JsonObject, key: String): Long = json.revision(key)

/** [JsonObject.items] de [json]. */
@JvmName("itemsOf")
fun items(json: JsonObject, key: String): List<JsonObject> = json.items(key)

/** [JsonObject.optionalText] de [json]. */
@JvmName("optionalTextOf")
fun optionalText(json: JsonObject, key: String): String? = json.optionalText(key)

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
