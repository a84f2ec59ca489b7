/*
 * Builds a device-signed request to open a document. The native cryptography layer signs the
 * request and returns a handle. The result becomes a LocalOpening that holds the handle, the
 * parsed request id and expiry, and a JSON body for the server. The handle stays open on success,
 * and any failure after it exists closes it.
 */
package org.veltetia.core

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal class DocumentRequestProtocol(
    private val config: ProfileConfig,
    private val identity: Long,
    private val clock: ClientClock,
    private val cryptography: DocumentCryptography,
    private val entropy: ClientEntropy,
    private val trace: CryptoTrace = CryptoTrace.shared,
) {
    fun prepare(
        documentId: String,
        versionNumber: Long,
        intent: String,
        context: JsonObject,
        version: NativeDocumentVersion,
        trust: NativeDocumentTrust,
    ): LocalOpening {
        // One random draw is used twice: its decoded bytes are the action id inside the signed
        // request, and its hex form is kept as LocalOpening.action.
        val nonce = entropy.action()
        val service = Encoding.hex(config.serviceId, 32)
        val caseUuid = Encoding.hex(context.id("case_id"), 16)
        val permissionRevision = context.revision("permission_revision")
        val actionId = Encoding.hex(nonce, 16)

        val signed = trace.measure(
            TraceFlow.ABRIR,
            DocumentTrace.REQUEST,
            DocumentTrace.DEVICE_SIGNATURE,
            fields = DocumentTrace::requested,
        ) {
            cryptography.request(
                identity,
                service,
                caseUuid,
                permissionRevision,
                actionId,
                if (intent == "open") 1 else 2,
                version,
                trust,
                900L,
            )
        }

        // The first element must be an 8-byte int64 handle. A missing element, a wrong size or a
        // non-positive value throws here, before the try, so nothing is closed.
        require(signed.isNotEmpty() && signed[0].size == Long.SIZE_BYTES)
        val handle = Encoding.int64(signed[0], 0)
        check(handle > 0)

        // Declared outside the try so that the catch can zero whatever JSON bytes were already
        // built.
        var publicJson: ByteArray? = null
        try {
            require(signed.size == 3 && SignatureProfiles.accessRequestSizeValid(signed[1].size))
            // Fields are read at fixed offsets of the signed request: bytes 185 up to 201 (16
            // bytes) give the request id, and the int64 at offset 241 gives the expiry.
            val requestId = Encoding.hex(signed[1].copyOfRange(185, 201))
            val expiresUnix = Encoding.int64(signed[1], REQUEST_EXPIRES)

            publicJson = buildJsonObject {
                put("signed_request", Encoding.base64(signed[1]))
                put("case_id", context.id("case_id"))
                put("permission_revision", context.text("permission_revision"))
                put("intent", intent)
                put("intent_signature", Encoding.base64(signed[2]))
            }.toString().encodeToByteArray()

            return LocalOpening(
                handle = handle,
                id = requestId,
                documentId = documentId,
                version = versionNumber,
                expires = expiresUnix,
                started = clock.monotonicNanos(),
                action = nonce,
                body = publicJson,
                caseId = context.id("case_id"),
                intent = intent,
                cancellationAction = entropy.action(),
            )
        } catch (error: Throwable) {
            publicJson?.fill(0)
            try {
                cryptography.closeOpening(handle)
            } catch (failure: Throwable) {
                // A failed close is attached to the original error, which is still the one thrown.
                error.addSuppressed(failure)
            }
            throw error
        }
    }
}
