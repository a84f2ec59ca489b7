/*
 * Raw HTTP reply; json() decodes the body as UTF-8 and requires a top-level JSON object.
 */
package org.veltetia.core

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

data class HttpReply(val status: Int, val body: ByteArray, val headers: Map<String, String> = emptyMap()) {
    fun json(): JsonObject = ProfileJson.json.parseToJsonElement(body.toString(Charsets.UTF_8)).jsonObject
}
