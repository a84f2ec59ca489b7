/*
 * Checks a document version and opens it for this device alone, then hands the resulting file to
 * OpenedFiles for display. verifiedMode runs the signature check inside a CryptoTrace measurement
 * and reads the sharing mode from the envelope. open fetches any accepted share for the context
 * and calls openDirect under its own measurement. It then decodes the first output into a file,
 * holds it and shows it. The share packet is zeroed whether or not opening succeeds; if decoding
 * or holding fails, the outputs and decoded bytes are zeroed and the held file is released.
 */
package org.veltetia.core

import kotlinx.serialization.json.JsonObject

/** Byte offset of the sharing mode in a direct envelope. */
private const val SHARING_MODE_OFFSET = 14

/**
 * Matched exactly against the message of an IllegalStateException from openDirect; only this
 * message is turned into NOT_A_RECIPIENT.
 */
private const val NO_PACKET = "insufficient authorized shares"

/**
 * Direct document access: verify a version, open the envelope directly, and show the produced file.
 */
internal class DirectAccess(
    private val identity: Long,
    private val deviceId: String,
    private val repository: DocumentRepository,
    private val files: OpenedFiles,
    private val cryptography: DocumentCryptography,
    private val trace: CryptoTrace = CryptoTrace.shared,
) {
    /**
     * Verify the version's signature and return the envelope's declared sharing mode.
     */
    fun verifiedMode(version: NativeDocumentVersion, trust: NativeDocumentTrust): String {
        // The profile only labels the trace with a signature primitive and standard; it does not
        // change what verifyVersion checks.
        val profile = DocumentTrace.envelopeProfile(version.envelope)
        try {
            trace.measure(
                TraceFlow.ABRIR,
                DocumentTrace.VERIFY,
                DocumentTrace.signaturePrimitive(profile),
                DocumentTrace.signatureStandard(profile),
                fields = { _ -> DocumentTrace.verified(version) },
            ) {
                cryptography.verifyVersion(identity, version, trust)
            }
        } catch (failure: RuntimeException) {
            // Only RuntimeException is translated; the original failure stays attached as the
            // cause.
            throw ClientProblem("No se pudo verificar la firma de esta versión.").apply { initCause(failure) }
        }
        // Byte 14 of the envelope is its sharing mode.
        return SharingModes.name(version.envelope[SHARING_MODE_OFFSET].toInt())
    }

    /** Open the envelope and show the produced file. */
    fun open(
        documentId: String,
        versionNumber: Long,
        context: JsonObject,
        version: NativeDocumentVersion,
        trust: NativeDocumentTrust,
    ) {
        // Read before the try so the finally block can zero its packet; when it is null, the trace
        // shows the envelope's own packet for deviceId instead.
        val accepted = repository.acceptedShare(context)
        val result = try {
            val openTrust = repository.atUse(context, trust)
            trace.measure(
                TraceFlow.ABRIR,
                DocumentTrace.OPEN_DIRECT,
                DocumentTrace.DIRECT_OPEN,
                DocumentTrace.SEAL_STANDARD,
                fields = { outputs ->
                    val packet = accepted?.packet
                        ?: DocumentTrace.ownPacket(version.envelope, deviceId)
                    DocumentTrace.openedDirect(packet, accepted != null, outputs)
                },
            ) {
                cryptography.openDirect(identity, version, openTrust, accepted)
            }
        } catch (failure: IllegalStateException) {
            if (failure.message == NO_PACKET) {
                throw ClientProblem(NOT_A_RECIPIENT).apply { initCause(failure) }
            }
            // Any other IllegalStateException passes through unchanged.
            throw failure
        } finally {
            // The packet is zeroed here on every path, so it must not be read after this block.
            accepted?.packet?.fill(0)
        }
        // checkNotNull throws IllegalStateException if the measurement yields null.
        val produced = checkNotNull(result)
        // Kept outside the try so the catch block can zero the decoded bytes if hold fails.
        var decoded: DecodedFile? = null
        try {
            // produced holds the file bundle and a 32-byte second output, which is cleared right away.
            require(produced.size == 2 && produced[1].size == 32)
            produced[1].fill(0)
            val file = this.files.decode(produced[0])
            decoded = file
            this.files.hold(
                LocalOpenedFile(
                    file.name,
                    file.mime,
                    file.bytes,
                    null,
                    null,
                    0L,
                    documentId,
                    versionNumber,
                    context.id("case_id"),
                    "open",
                    "direct",
                ),
            )
        } catch (failure: Throwable) {
            // Zero every output and the decoded bytes, then release; a release failure is added as
            // suppressed so the original failure is the one rethrown.
            for (item in produced) {
                item.fill(0)
            }
            decoded?.bytes?.fill(0)
            try {
                this.files.release(documentId, versionNumber)
            } catch (cleanup: Throwable) {
                failure.addSuppressed(cleanup)
            }
            throw failure
        }
        files.showDirect(checkNotNull(files.current))
    }
}
