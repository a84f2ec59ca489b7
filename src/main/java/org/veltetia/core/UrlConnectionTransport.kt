/*
 * Sends single HTTPS requests with caps on request and response size, and returns the status, the
 * body and any Retry-After header. request uses the default response cap. requestLimited picks the
 * request cap from the Content-Type header. Both end in requestBounded, which opens the connection
 * and reads the reply through readReply. HttpURLConnection refuses PATCH, so requestBounded sends
 * that method through patch, on the JDK's HttpClient, with the same headers, caps and timeouts.
 * Only one request may run per instance at a time; active tracks it so that cancel, called from
 * another thread, can disconnect it.
 */
package org.veltetia.core

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.HttpsURLConnection

/**
 * Transporte HTTPS de tamaño acotado.
 */
class UrlConnectionTransport : HttpTransport {
    /**
     * Holds the connection in flight, or for a PATCH its request, exchange and then body stream,
     * or null; it is set only while requestBounded runs and is read by cancel.
     */
    private val active = AtomicReference<Any?>()

    /** Built on the first PATCH, so that it takes the default SSLContext in force by then. */
    private val client by lazy {
        HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NEVER)
            .build()
    }

    override fun request(
        method: String,
        url: String,
        headers: Map<String, String>,
        body: ByteArray?,
    ): HttpReply = requestLimited(
        method = method,
        url = url,
        headers = headers,
        body = body,
        maximumResponseBytes = MAXIMUM_RESPONSE_BYTES,
    )

    override fun requestLimited(
        method: String,
        url: String,
        headers: Map<String, String>,
        body: ByteArray?,
        maximumResponseBytes: Int,
    ): HttpReply {
        // Octet-stream bodies get the large binary cap; any other value, including a missing
        // Content-Type, gets the 16 KiB cap.
        val maximumRequestBytes = if (headers["Content-Type"] == "application/octet-stream") {
            MAXIMUM_BINARY_BYTES
        } else {
            MAXIMUM_REQUEST_BYTES
        }
        return requestBounded(
            method = method,
            url = url,
            headers = headers,
            body = body,
            maximumResponseBytes = maximumResponseBytes,
            maximumRequestBytes = maximumRequestBytes,
        )
    }

    override fun requestBounded(
        method: String,
        url: String,
        headers: Map<String, String>,
        body: ByteArray?,
        maximumResponseBytes: Int,
        maximumRequestBytes: Int,
    ): HttpReply {
        // Both caps must be positive and no larger than the binary cap, otherwise
        // IllegalArgumentException is thrown before any connection opens.
        require(maximumResponseBytes in 1..MAXIMUM_BINARY_BYTES)
        require(maximumRequestBytes in 1..MAXIMUM_BINARY_BYTES)
        // Solo HTTPS y sin credenciales en la URL.
        val uri = URI(url)
        // Rejects plain http, any other scheme, and URLs carrying user info such as
        // user:password@.
        require(uri.scheme == "https" && uri.userInfo == null)
        if (method == "PATCH") return patch(uri, headers, body, maximumResponseBytes, maximumRequestBytes)
        val connection = uri.toURL().openConnection() as HttpsURLConnection
        // A second concurrent call on the same instance fails here with IllegalStateException
        // instead of replacing the tracked connection.
        check(active.compareAndSet(null, connection))
        try {
            connection.requestMethod = method
            // Redirects come back as 3xx replies instead of being followed.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 10_000
            connection.readTimeout = 15_000
            connection.useCaches = false
            requestHeaders(method, headers, body, maximumRequestBytes)
                .forEach { (name, value) -> connection.setRequestProperty(name, value) }
            if (body != null) {
                connection.doOutput = true
                // Declares the exact body length up front, so the body is streamed with that
                // Content-Length.
                connection.setFixedLengthStreamingMode(body.size)
                connection.outputStream.use { output -> output.write(body) }
            }
            val status = connection.responseCode
            // Status 400 and above is read from errorStream, which can be null; in that case the
            // reply has an empty body.
            val stream = if (status < 400) connection.inputStream else connection.errorStream
            return readReply(status, stream, connection.getHeaderField("Retry-After"), maximumResponseBytes)
        } finally {
            // Clears active only if it still holds this connection, then disconnects on both
            // success and failure.
            active.compareAndSet(connection, null)
            connection.disconnect()
        }
    }

    /**
     * The headers both paths send, after checking the body against the request cap. Accept comes
     * first and caller headers after it, so they can replace it.
     */
    private fun requestHeaders(
        method: String,
        headers: Map<String, String>,
        body: ByteArray?,
        maximumRequestBytes: Int,
    ): Map<String, String> {
        val binary = headers["Content-Type"] == "application/octet-stream"
        if (body != null) {
            require(body.size <= maximumRequestBytes)
            // A non-binary body is also refused when the request cap exceeds 524_288 bytes,
            // even if the body itself is small.
            require(binary || maximumRequestBytes <= MAXIMUM_JSON_REQUEST_BYTES)
        }
        // POST, PUT and PATCH count as JSON even with no body, and the JSON Content-Type then
        // overrides any non-octet-stream value the caller sent.
        val hasJsonBody = body != null || method in listOf("POST", "PUT", "PATCH")
        val json = if (!binary && hasJsonBody) mapOf("Content-Type" to "application/json") else emptyMap()
        return mapOf("Accept" to "application/json, application/pkix-crl") + headers + json
    }

    /**
     * Sends a PATCH through HttpClient: no redirects, the 10 s connect timeout, and 15 s for the
     * reply to arrive. active moves from the request to the exchange and then to the body stream,
     * so that cancel cancels the exchange or closes the stream.
     */
    private fun patch(
        uri: URI,
        headers: Map<String, String>,
        body: ByteArray?,
        maximumResponseBytes: Int,
        maximumRequestBytes: Int,
    ): HttpReply {
        val request = HttpRequest.newBuilder(uri)
            .timeout(Duration.ofSeconds(15))
            .method("PATCH", body?.let { HttpRequest.BodyPublishers.ofByteArray(it) } ?: HttpRequest.BodyPublishers.noBody())
            .apply { requestHeaders("PATCH", headers, body, maximumRequestBytes).forEach { (name, value) -> setHeader(name, value) } }
            .build()
        check(active.compareAndSet(null, request))
        try {
            val exchange = client.sendAsync(request, HttpResponse.BodyHandlers.ofInputStream())
            active.set(exchange)
            val response = try {
                exchange.get()
            } catch (failure: ExecutionException) {
                throw failure.cause ?: failure
            }
            active.set(response.body())
            val retryAfter = response.headers().firstValue("Retry-After").orElse(null)
            return readReply(response.statusCode(), response.body(), retryAfter, maximumResponseBytes)
        } finally {
            active.set(null)
        }
    }

    private fun readReply(
        status: Int,
        stream: InputStream?,
        retryAfter: String?,
        maximumResponseBytes: Int,
    ): HttpReply {
        val bytes = ByteArrayOutputStream()
        stream?.use { input ->
            val buffer = ByteArray(READ_BUFFER_BYTES)
            try {
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    // The cap is checked before copying: with a 1_048_576 cap, 1_044_480 bytes
                    // held plus a read of 8_192 gives 1_052_672, which throws instead of writing.
                    require(bytes.size() + read <= maximumResponseBytes) {
                        "Respuesta demasiado grande."
                    }
                    bytes.write(buffer, 0, read)
                }
            } finally {
                // Wipes the copy buffer so that response bytes do not linger in it.
                buffer.fill(0)
            }
        }
        // Only Retry-After is passed on; all other response headers are dropped.
        val headers = retryAfter
            ?.let { mapOf("Retry-After" to it) }
            .orEmpty()
        return HttpReply(status, bytes.toByteArray(), headers)
    }

    override fun cancel() {
        // Disconnects whatever request is in flight so that its blocked call ends; with nothing
        // active, this does nothing.
        when (val inFlight = active.get()) {
            is HttpURLConnection -> inFlight.disconnect()
            is Future<*> -> inFlight.cancel(true)
            is Closeable -> inFlight.close()
        }
    }

    private companion object {
        /**
         * The default response cap that request applies.
         */
        const val MAXIMUM_RESPONSE_BYTES = 1_048_576
        const val MAXIMUM_REQUEST_BYTES = 16 * 1_024
        const val MAXIMUM_BINARY_BYTES = 16_980_274
    }
}
