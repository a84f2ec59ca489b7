/*
 * Coordinates a document client's upload, endorsement, access-request and signature-inspection
 * work behind one observable DocumentView. DocumentAccess, EndorsementWorkflow and DocumentUpload
 * each receive the private update function and change the shared view only through it. This class
 * itself keeps the single inspected signed envelope. Most public methods forward to one helper,
 * while the signature and rotation methods add their own checks. Envelope and CRL bytes are
 * zero-filled once no longer needed.
 */
package org.veltetia.core

import java.io.IOException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

internal class DocumentWorkflow(
    private val config: ProfileConfig,
    private val identity: Long,
    private val signerProfile: Int,
    private val clock: ClientClock,
    private val http: DocumentHttp,
    private val repository: DocumentRepository,
    private val current: () -> PublicClientState,
    private val save: (PublicClientState) -> Unit,
    private val cryptography: DocumentCryptography = JniDocumentCryptography,
    private val entropy: ClientEntropy = SecureClientEntropy,
    private val trace: CryptoTrace = CryptoTrace.shared
) {
    private val mutableState = MutableStateFlow(DocumentView())
    val state: StateFlow<DocumentView> = mutableState
    /**
     * Set only by a successful inspectSignature and read by exportSignature; its envelope bytes
     * are zeroed whenever it is replaced or dropped.
     */
    private var signedEnvelope: SignedEnvelope? = null
    internal val access = DocumentAccess(config, identity, clock, http, repository, ::update, cryptography, entropy, trace)
    /**
     * Order matters here: access::export is bound now, so access must already exist, while upload
     * is reached through a lambda because it is only initialized on the next line.
     */
    internal val endorsements: EndorsementWorkflow = EndorsementWorkflow(config, identity, http, repository, current, save, ::update, ({ mutableState.value }), access::export, ({ upload.unpublished() }), cryptography, entropy)
    private val upload: DocumentUpload = DocumentUpload(config, identity, signerProfile, http, repository, current, save, ::update, ({ mutableState.value }), endorsements::keepAuthorEndorsement, endorsements::confirmUpload, endorsements::submitPending, cryptography, entropy, trace)

    /**
     * Replaces the view with a copy built by the lambda, so update { copy(signature = null) } leaves
     * every other field as it was.
     */
    private fun update(change: DocumentView.() -> DocumentView) {
        mutableState.value = mutableState.value.change()
    }

    fun listCases() = upload.listCases()

    /**
     * Restores the message that was showing before read, even when read throws, so status text set
     * inside read is discarded.
     */
    fun keepingMessage(read: () -> Unit) {
        val message = state.value.message
        try {
            read()
        } finally {
            update { copy(message = message) }
        }
    }

    fun selectCase(caseId: String) = upload.selectCase(caseId)

    fun refreshDocuments() = upload.refreshDocuments()

    fun uploadFile(
        name: String,
        mime: String,
        bytes: ByteArray,
        recipients: Map<String, String>,
        documentId: String?,
        confirmedMode: String? = null
    ) = upload.uploadFile(name, mime, bytes, recipients, documentId, confirmedMode)

    fun retryUpload() = upload.retryUpload()

    /**
     * If verification or sidecar building throws, the loaded envelope is zero-filled before the
     * exception is rethrown. On success the SignedEnvelope is kept for export.
     */
    fun inspectSignature(documentId: String, version: Long) {
        clearSignature()
        val loaded = repository.version(documentId, version)
        try {
            verify(loaded)
            val signed = SignatureSidecar.signed(
                documentId,
                version,
                loaded.envelope,
                loaded.envelopeHash,
                loaded.signingCertificate
            )
            signedEnvelope = signed
            update { copy(signature = signed.info) }
        } catch (failure: Throwable) {
            loaded.envelope.fill(0)
            throw failure
        }
    }

    private fun verify(loaded: NativeDocumentVersion) {
        // The CRL bytes are zeroed in finally whether verification passes or fails, and runtime
        // errors become a ClientProblem that keeps the original cause.
        val trust = repository.trust(emptyList())
        try {
            cryptography.verifyVersion(identity, loaded, trust)
        } catch (failure: RuntimeException) {
            throw ClientProblem("No se pudo verificar la firma de esta versión.").apply { initCause(failure) }
        } finally {
            trust.crl.fill(0)
        }
    }

    /**
     * Only an IOException turns into a retry message; other failures propagate. Saving report.pdf
     * reports both report.pdf and report.pdf.sig.json.
     */
    fun exportSignature(fileName: String, write: (ByteArray, ByteArray) -> Unit) {
        val signed = signedEnvelope ?: throw ClientProblem("Consulte primero la firma.")
        val sidecar = SignatureSidecar.json(signed, fileName)
        try {
            write(signed.envelope, sidecar)
        } catch (_: IOException) {
            update { copy(message = "No se pudo guardar el sobre. Elija otra carpeta.") }
            return
        }
        update { copy(message = "Guardados $fileName y $fileName.sig.json.") }
    }

    fun clearSignature() {
        signedEnvelope?.envelope?.fill(0)
        signedEnvelope = null
        update { copy(signature = null) }
    }

    fun listAccessRequests() {
        val requests = http.pages("/access-requests").map(AccessResponses::item)
        update { copy(requests = requests, message = "Solicitudes autorizadas actualizadas.") }
    }

    fun requestAccess(documentId: String, version: Long) = access.request(documentId, version)

    fun requestRotation(documentId: String, version: Long) =
        access.request(documentId, version, "rotate")

    /**
     * Selects the rotation's case and checks the confirmed mode first. Inside the callback,
     * require rejects a case mismatch, a server version that differs from the opened one (opened
     * 3, server at 4 fails) or a non-owner caller. Otherwise it uploads the bytes as a new version
     * of the same documentId.
     */
    fun publishOpenedRotation(
        recipients: Map<String, String>,
        confirmedMode: String? = null
    ) {
        val currentCaseId = access.rotationCase()
        selectCase(currentCaseId)
        upload.requireSelectedModeConfirmed(confirmedMode)
        access.rotate { documentId, version, caseId, fileName, mime, bytes ->
            require(caseId == currentCaseId)
            val document = DocumentContexts.document(http.json("GET", "/documents/$documentId"))
            require(document.currentVersion == version && document.caseId == caseId)
            require(document.ownerPersonId == config.personId) {
                "Sólo la persona propietaria publica la nueva versión."
            }
            uploadFile(fileName, mime, bytes, recipients, documentId, confirmedMode)
        }
    }

    fun inspectRequest(requestId: String) = access.inspect(requestId)

    fun contribute(deviceId: String, requestId: String) = access.contribute(deviceId, requestId)

    fun declineRequest(requestId: String) = access.decline(requestId)

    fun refreshAccess() = access.refresh()

    fun pollAccess() = access.poll()

    fun openDocument() = access.open()

    fun cancelAccess() = access.cancel()

    fun exportOpenedFile(write: (String, String, ByteArray) -> Unit) = access.export(write)

    fun clearOpenedFile() = access.clearFile()

    fun expire() = access.expire()

    fun failure(failure: Exception) {
        val message = userMessage(failure, "No se completó la operación documental. Revise sesión, permisos, contexto y conexión.")
        update { copy(message = message) }
    }

    /**
     * The finally block still clears upload, zeros the envelope and resets the view even when
     * access.clear throws.
     */
    fun clear() {
        try {
            access.clear()
        } finally {
            upload.clear()
            signedEnvelope?.envelope?.fill(0)
            signedEnvelope = null
            mutableState.value = DocumentView()
        }
    }
}
