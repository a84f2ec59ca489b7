/*
 * Wraps an HttpTransport to send authorized, size-bounded requests under the profile's /api/v1
 * base URL and to turn the replies into JSON. call sets the headers and byte limits, then rejects
 * any reply outside 2xx. json builds on call, adds an optional Idempotency-Key and zeroes the raw
 * body once it is parsed. pages repeats json over cursor-linked pages until no cursor remains.
 * Reply bodies are zeroed on every failure path.
 */
package org.veltetia.core

import java.net.URLEncoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

internal class DocumentHttp(
    private val config: ProfileConfig,
    private val transport: HttpTransport,
    private val authorization: () -> String,
) {
    fun call(
        method: String,
        path: String,
        body: ByteArray? = null,
        headers: Map<String, String> = emptyMap(),
        binaryResponse: Boolean = false,
    ): HttpReply {
        // Caller headers come first, so the Authorization and Accept entries added after them
        // replace any same-named ones the caller passed.
        val requestHeaders = headers +
            ("Authorization" to authorization()) +
            (
                "Accept" to if (binaryResponse) {
                    "application/octet-stream"
                } else {
                    "application/json"
                }
            )
        // Binary replies get the larger response cap, and every other reply is held to the JSON
        // cap.
        val maximumResponse = if (binaryResponse) {
            SignatureProfiles.ENVELOPE_MAX_BYTES
        } else {
            8_388_608
        }
        // The first matching case wins, so an octet-stream body keeps the large cap even on a
        // completion or activation path. Those two path shapes get the middle cap, and any other
        // request is capped at 16_384 bytes.
        val maximumRequest = when {
            headers["Content-Type"] == "application/octet-stream" -> SignatureProfiles.ENVELOPE_MAX_BYTES
            path.startsWith("/delivery-batches/") &&
                path.endsWith("/completion") -> 262_144
            path.startsWith("/enrollments/") &&
                path.endsWith("/activation") -> 262_144
            else -> 16_384
        }
        // Trailing slashes are trimmed from apiUrl so that a base URL ending in '/' does not
        // produce a doubled slash before /api/v1.
        val reply = transport.requestBounded(
            method = method,
            url = "${config.apiUrl.trimEnd('/')}/api/v1$path",
            headers = requestHeaders,
            body = body,
            maximumResponseBytes = maximumResponse,
            maximumRequestBytes = maximumRequest,
        )
        try {
            // Authorization is invoked once more after the reply arrives, and anything it throws
            // takes the catch path just like a status failure.
            authorization()
            if (reply.status !in 200..299) {
                throw HttpFailure.from(reply)
            }
            return reply
        } catch (failure: Throwable) {
            // The body is zeroed before any failure leaves, so a rejected reply's bytes are not
            // left in memory, and the exception is rethrown unchanged.
            reply.body.fill(0)
            throw failure
        }
    }

    fun json(
        method: String,
        path: String,
        body: ByteArray? = null,
        action: String? = null,
        headers: Map<String, String> = emptyMap(),
    ): JsonObject {
        // A non-null action becomes the Idempotency-Key header and replaces any such header the
        // caller set.
        val finalHeaders = if (action == null) {
            headers
        } else {
            headers + ("Idempotency-Key" to action)
        }
        val reply = call(
            method = method,
            path = path,
            body = body,
            headers = finalHeaders,
        )
        // The raw body is zeroed whether parsing succeeds or throws, so only the parsed JsonObject
        // outlives the call.
        return try {
            reply.json()
        } finally {
            reply.body.fill(0)
        }
    }

    /**
     * Collects every page of a listing at 100 items a page and returns all items in order. The
     * first request has no cursor, and each later one sends the previous next_cursor, URL-encoded.
     */
    fun pages(path: String): List<JsonObject> {
        val result = mutableListOf<JsonObject>()
        var cursor: String? = null
        val cursors = mutableSetOf<String>()
        do {
            val query = if (cursor == null) {
                "?limit=100"
            } else {
                "?limit=100&cursor=${
                    URLEncoder.encode(cursor, Charsets.UTF_8.name())
                }"
            }
            val page = json(
                method = "GET",
                path = "$path$query",
            )
            val items = page.getValue("items").jsonArray
            // A page above 100 items or a running total above 10,000 is refused before it is
            // added; for example, 9,950 collected plus 100 new fails.
            require(items.size <= 100 && result.size + items.size <= 10_000) {
                "Catálogo demasiado grande."
            }
            result += items.map(JsonElement::jsonObject)
            // A missing next_cursor ends the loop.
            cursor = page["next_cursor"]?.jsonPrimitive?.content
            // A cursor must be bounded and never repeat, so paging always ends.
            if (cursor != null) require(
                cursor.length in 1..512 && cursors.add(cursor),
            )
        } while (cursor != null)
        return result
    }
}
