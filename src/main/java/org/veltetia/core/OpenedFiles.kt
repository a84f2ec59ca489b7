/*
 * Holds at most one decrypted file and takes it from decoding through authentication to export,
 * rotation or disposal. decode turns an encrypted blob into a validated name, mime and bytes, and
 * hold installs the file as current. finish or showDirect then publish it to the view through
 * update. export and rotate need a current file with no pending request, and clear wipes it and
 * resets the view.
 */
package org.veltetia.core

import kotlinx.serialization.json.JsonObject

internal class OpenedFiles(
    private val identity: Long,
    private val http: DocumentHttp,
    private val update: ((DocumentView) -> DocumentView) -> Unit,
    private val cryptography: DocumentCryptography,
) {
    var current: LocalOpenedFile? = null
        private set

    /**
     * The input array is zeroed even when decoding throws, so callers must not reuse it
     * afterwards.
     */
    fun decode(content: ByteArray): DecodedFile {
        val decoded = try {
            cryptography.fileDecode(content)
        } finally {
            content.fill(0)
        }
        // Only the validated file content survives; every other decoded part is wiped.
        var kept: ByteArray? = null
        return try {
            // Exactly three parts are expected: name, mime and content. Any other count fails, and
            // then every part is wiped because kept is still null.
            require(decoded.size == 3)
            val name = decoded[0].decodeToString(throwOnInvalidSequence = true)
            val mime = decoded[1].decodeToString(throwOnInvalidSequence = true)
            // The returned name and mime come from validation, not from the raw decoded strings.
            val data = FileContent.validate(name, decoded[2], mime)
            kept = decoded[2]
            DecodedFile(data.name, data.mime, decoded[2])
        } finally {
            decoded.forEach { item -> if (item !== kept) item.fill(0) }
        }
    }

    fun hold(file: LocalOpenedFile) {
        // A second file cannot be held until clear has run.
        check(current == null) { "Cierre el archivo abierto." }
        current = file
    }

    fun finish(file: LocalOpenedFile): JsonObject {
        val request = checkNotNull(file.pendingRequest)
        val token = checkNotNull(file.completionAction)
        val body = """{"document_authenticated":true}""".encodeToByteArray()
        val completed = try {
            http.json("POST", "/access-requests/$request/completion", body, token)
        } catch (error: HttpFailure) {
            // The completion may already have gone through; accept it if the request reports completed.
            val shown = http.json("GET", "/access-requests/$request")
            // Any state other than completed rethrows the original POST failure, not an error from
            // the GET.
            if (text(shown, "state") == "completed") shown else throw error
        }
        // Whichever path produced the response, it must name this request and report completed.
        require(id(completed, "request_id") == request && text(
            completed,
            "state"
        ) == "completed")
        file.pendingRequest = null
        val rotation = file.intent == "rotate"
        val status = if (rotation) {
            "Archivo autenticado para rotación. Elija receptores de la política vigente y publique."
        } else {
            "Archivo autenticado. Exportar crea una copia local en claro."
        }
        // Both intents are shown in joint mode, and canRotateOpened simply follows whether the
        // intent is rotate.
        update { view ->
            view.copy(
                selectedRequest = AccessResponses.item(completed),
                pendingRequestId = null,
                opened = info(file),
                canOpen = false,
                canContribute = false,
                canDecline = false,
                canRotateOpened =
                    rotation,
                openedVersion = OpenedVersion(file.documentId, file.version, file.intent, "joint"),
                message = status
            )
        }
        return completed
    }

    fun showDirect(file: LocalOpenedFile) {
        // Direct mode is limited to plain opens with nothing pending, and it shows no access
        // response.
        check(file.pendingRequest == null && file.intent == "open")
        update { view ->
            view.copy(
                selectedRequest = null,
                pendingRequestId = null,
                opened = info(file),
                canOpen = false,
                canContribute = false,
                canDecline = false,
                canRotateOpened = false,
                openedVersion = OpenedVersion(file.documentId, file.version, file.intent, "direct"),
                message = "Archivo autenticado en modo directo. Exportar crea una copia local en claro."
            )
        }
    }

    /**
     * Only open intents get a text preview. Rotation files expose only name, mime and size.
     */
    private fun info(file: LocalOpenedFile) = OpenedFileInfo(
        name = file.name,
        mime = file.mime,
        size = file.bytes.size,
        previewText = if (file.intent == "open") FileContent.textPreview(file.mime, file.bytes) else null
    )

    /**
     * The plaintext leaves only through write, and this object keeps its own copy until clear.
     */
    fun export(write: (String, String, ByteArray) -> Unit) {
        val file = checkNotNull(current)
        check(file.pendingRequest == null)
        require(file.intent == "open") {
            "La autorización de rotación sólo permite volver a cifrar el archivo."
        }
        write(file.name, file.mime, file.bytes)
        update { view -> view.copy(message = "Copia local exportada. Su custodia queda fuera del almacén cifrado.") }
    }

    /**
     * False when no file is held or nothing is pending. Expiry is inclusive, so now equal to
     * expires already counts as expired.
     */
    fun completionExpired(now: Long): Boolean { val file = current ?: return false; return file.pendingRequest != null && now >= file.expires }

    fun clear(pendingRequestId: String?) {
        val file = current
        // Bytes are zeroed before current is dropped, so no held reference outlives the wipe.
        file?.bytes?.fill(0); current = null
        // The endorsement is reset only when a file was actually held.
        update { view -> view.copy(pendingRequestId = pendingRequestId, opened = null, canRotateOpened = false, endorsement = if (file == null) view.endorsement else null, openedVersion = null) }
        // Rotation files skip release. Only open intents return their endorsement.
        if (file?.intent == "open") release(file.documentId, file.version)
    }

    fun release(documentId: String, version: Long) { cryptography.releaseEndorsement(identity, Encoding.hex(documentId, 16), version) }

    /**
     * Returns the case id only for a rotation file whose request is completed.
     */
    fun rotationCase(): String { val target = checkNotNull(current); require(target.pendingRequest == null && target.intent == "rotate"); return target.caseId }

    fun rotate(pendingRequestId: String?, publish: (String, Long, String, String, String, ByteArray) -> Unit) {
        val target = checkNotNull(current); require(target.pendingRequest == null && target.intent == "rotate")
        // clear runs even if publish throws, so the plaintext is wiped either way. Because the
        // intent is rotate, no endorsement is released.
        try { publish(target.documentId, target.version, target.caseId, target.name, target.mime, target.bytes) } finally { clear(pendingRequestId) }
    }
}
