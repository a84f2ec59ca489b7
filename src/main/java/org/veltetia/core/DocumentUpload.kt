/*
 * Holds the upload size limit and the Spanish messages for direct-mode cases.
 */
package org.veltetia.core

import kotlinx.serialization.json.JsonObject

// Largest envelope size accepted for an upload.
private const val MAXIMUM_ENVELOPE_BYTES = 16_980_274

/**
 * Tells the user that every recipient gets the full document key, and asks them to confirm direct
 * mode before uploading.
 */
private const val DIRECT_CONFIRMATION_PROBLEM =
    "Este caso está en modo directo: cada destinatario recibirá la clave completa del documento. " +
    "Confirme el modo directo para subirlo."

// Warning for a case that was joint and is now announced by the server as direct.
private const val MODE_DOWNGRADE_WARNING =
    "Este caso era conjunto y ahora el servidor lo anuncia como directo. La " +
    "política del caso no va firmada por la administración: confirme el cambio " +
    "con ella antes de subir, porque en directo cada destinatario puede abrir solo."
/*
 * Publishes encrypted documents into a case. selectCase checks the server's case against the local
 * encryption context, comparing revision and sharing mode. uploadFile then seals the file, stores
 * the result as the single pending upload and posts it at once through retryUpload. The pending
 * upload is the state the methods share: while it exists no new upload can start, retryUpload can
 * resend it after a failure, and a matching receipt or clear discards it and zeroes the envelope.
 * The sharing mode remembered for each case drives the warning shown when a case turns from joint
 * to direct.
 */
internal class DocumentUpload(private val config: ProfileConfig, private val identity: Long,
                              private val signerProfile: Int, private val http: DocumentHttp,
                              private val repository: DocumentRepository, private val current: () -> PublicClientState,
                              private val save: (PublicClientState) -> Unit,
                              private val updateView: ((DocumentView) -> DocumentView) -> Unit, private val view: () -> DocumentView,
                              private val keepAuthorEndorsement: (String, Long, String, ByteArray) -> Unit,
                              private val confirmAuthorEndorsement: (String) -> Unit,
                              private val submitEndorsements: () -> String?,
                              private val cryptography: DocumentCryptography, private val entropy: ClientEntropy,
                              private val trace: CryptoTrace = CryptoTrace.shared) {
    /**
     * Holds the sealed envelope and signature from sealing until a receipt matches. While it is
     * non-null, uploadFile refuses to start another upload.
     */
    private var pendingUpload: PendingUpload? = null

    /** Calls updateView so that the lambda gets the current DocumentView as its receiver. */
    private fun update(change: DocumentView.() -> DocumentView) = updateView(change)

    fun listCases() {
        val cases = http.pages("/cases").map(DocumentContexts::case)
        update { copy(cases = cases, message = "Casos autorizados actualizados.") }
    }

    fun selectCase(caseId: String) {
        // The decoded value is discarded. The call runs before the id is placed in the request
        // path.
        Encoding.hex(caseId, 16)
        val selected = DocumentContexts.case(http.json("GET", "/cases/$caseId"))
        require(selected.id == caseId && !selected.archived) { "El caso está archivado." }
        val context = repository.encryption(caseId)
        // The server's case and the local encryption context must agree on revision and on sharing
        // mode. Otherwise the case is rejected and the user must query it again.
        require(context.revision("case_revision") == selected.revision) { "La política cambió. Consulte el caso de nuevo." }
        val mode = context.contextMode()
        if (mode != selected.sharingMode) throw ClientProblem("La política cambió. Consulte el caso de nuevo.")
        // For the current person, only this device stays as a receiving device. This matches
        // uploadFile's rule that the author's share goes to this device.
        val recipients = DocumentContexts.recipients(context).map { person ->
            if (person.personId == config.personId) person.copy(devices = person.devices.filter { it.deviceId == config.deviceId }) else person
        }
        val documents = http.pages("/cases/$caseId/documents")
            .map(DocumentContexts::document).also { require(it.all { document -> document.caseId == caseId }) }
        // The warning is computed before rememberMode, so it compares against the previously
        // stored mode.
        val warning = downgradeWarning(caseId, mode)
        // Passing false means a joint-to-direct change is not stored here. Any other new mode is
        // saved.
        rememberMode(caseId, mode, false)
        val message = (if (mode == "direct") {
            "Directo: cada destinatario abre con su clave."
        } else {
            "Conjunto: cliente + ${selected.threshold} abogados."
        }) + " Elija un receptor por persona; el autor usa este dispositivo."
        update {
            copy(selectedCase = selected, recipients = recipients, documents = documents, modeWarning = warning,
                message = message)
        }
    }

    fun refreshDocuments() {
        val caseId = view().selectedCase?.id ?: return
        val documents = http.pages("/cases/$caseId/documents")
            .map(DocumentContexts::document).also { require(it.all { document -> document.caseId == caseId }) }
        // If the user switched to another case while the pages loaded, the fetched list is
        // dropped.
        update { if (selectedCase?.id == caseId) copy(documents = documents) else this }
    }

    fun uploadFile(name: String, mime: String, bytes: ByteArray, recipients: Map<String, String>,
                   documentId: String?, confirmedMode: String?) {
        try {
            // Only one upload may be pending at a time. Retry it with retryUpload or drop it with
            // clear first.
            check(pendingUpload == null) { "Resuelva o descarte la carga pendiente antes de crear otra." }
            val metadata = FileContent.validate(name, bytes, mime)
            val selected = view().selectedCase ?: error("Seleccione un caso.")
            val context = repository.encryption(selected.id)
            require(context.revision("case_revision") == selected.revision) { "La política cambió. Consulte el caso de nuevo." }
            val mode = context.contextMode()
            if (mode != selected.sharingMode) throw ClientProblem("La política cambió. Consulte el caso de nuevo.")
            // A direct case needs confirmedMode "direct". A joint case needs no confirmation.
            requireModeConfirmed(mode, confirmedMode)
            val confirmedDirect = confirmedMode == "direct"
            require(recipients[config.personId] == config.deviceId) {
                "El autor debe recibir su parte en este dispositivo."
            }
            val devices = DocumentContexts.selectedDevices(context, recipients)
            // An existing document must belong to the selected case and to this person. Requiring
            // currentVersion below Long.MAX_VALUE keeps the +1 from overflowing. For example,
            // currentVersion 3 gives version 4, posted to /documents/{id}/versions. Without a
            // documentId, a fresh id gets version 1 and is posted to /cases/{case}/documents.
            val document = documentId?.let {
                Encoding.hex(it, 16)
                DocumentContexts.document(http.json("GET", "/documents/$it")).also { document ->
                    require(document.caseId == selected.id && document.ownerPersonId == config.personId)
                    require(document.currentVersion < Long.MAX_VALUE)
                }
            }
            val id = document?.id ?: entropy.action()
            val version = document?.currentVersion?.plus(1) ?: 1L
            val uploadId = entropy.action()
            val revision = context.revision("case_revision")
            val participants = context.objectAt("policy").objectAt("participants")
            val threshold = participants.number("threshold").toInt()
            val content = cryptography.fileEncode(metadata.name.encodeToByteArray(), metadata.mime.encodeToByteArray(), bytes)
            try {
                val manifest = DocumentContexts.manifest(config, signerProfile, id, version, content.size, threshold,
                    devices, mode, entropy)
                val trust = repository.trust(devices)
                val serviceBytes = Encoding.hex(config.serviceId, 32)
                val caseBytes = Encoding.hex(selected.id, 16)
                val uploadBytes = Encoding.hex(uploadId, 16)
                val sealTrust = repository.atUse(context, trust)
                val sealed = trace.measure(TraceFlow.PUBLICAR, DocumentTrace.SEAL,
                    DocumentTrace.sealPrimitive(mode), DocumentTrace.SEAL_STANDARD,
                    { outputs -> DocumentTrace.sealed(manifest, content.size, outputs) }) {
                    cryptography.seal(identity, serviceBytes, caseBytes, revision, uploadBytes, manifest,
                        content, sealTrust)
                }
                // The seal result must contain three arrays: envelope, signature bytes and author
                // endorsement. The envelope size is bounded.
                require(sealed.size == 3 && sealed[0].size <= MAXIMUM_ENVELOPE_BYTES)
                val authorEndorsement = sealed[2]
                // Only the case manager keeps the author endorsement for later confirmation.
                // Anyone else has it zeroed right away.
                if (config.personId == selected.managerPersonId) {
                    keepAuthorEndorsement(id, version, uploadId, authorEndorsement)
                } else {
                    authorEndorsement.fill(0)
                }
                val path = if (version == 1L) "/cases/${selected.id}/documents" else "/documents/$id/versions"
                // The signature is kept as a base64 string for the request header, so the raw
                // signature bytes can be zeroed next.
                pendingUpload = PendingUpload(uploadId, selected.id, id, version, path, sealed[0],
                    Encoding.base64(sealed[1]), revision)
                sealed[1].fill(0)
                // At this point confirmedDirect is true only if the user confirmed direct mode.
                // That lets a confirmed joint-to-direct change be remembered.
                rememberMode(selected.id, mode, confirmedDirect)
                update { copy(uploadPending = true, modeWarning = null, message = "Sobre cifrado preparado; publicando.") }
                // If posting throws, pendingUpload stays set and the caller can call retryUpload
                // again. The finally blocks still zero the encoded content and the caller's bytes
                // array on every outcome.
                retryUpload()
            } finally {
                content.fill(0)
            }
        } finally {
            bytes.fill(0)
        }
    }

    fun retryUpload() {
        val upload = pendingUpload ?: error("No hay una carga pendiente.")
        val headers = mapOf("Content-Type" to "application/octet-stream",
            "Sdoc-Case-Revision" to upload.revision.toString(),
            "Sdoc-Upload-Signature" to upload.signature)
        // Every retry resends the same envelope with the same upload id, signature and revision.
        val receipt = http.json("POST", upload.path, upload.envelope, upload.id, headers)
        // The receipt must echo this upload, this device, the expected document and case, the
        // version number and the envelope length. Any mismatch throws before pendingUpload is
        // cleared, so the upload stays pending.
        require(receipt.id("upload_id") == upload.id && receipt.id("device_id") == config.deviceId)
        val document = DocumentContexts.document(receipt.objectAt("document"))
        require(document.id == upload.documentId && document.caseId == upload.caseId)
        val version = receipt.objectAt("version")
        require(version.id("document_id") == upload.documentId)
        require(version.revision("version") == upload.version)
        require(version.number("envelope_bytes") == upload.envelope.size.toLong())
        trace.record(TraceFlow.PUBLICAR, DocumentTrace.PUBLISH, DocumentTrace.signaturePrimitive(signerProfile),
            DocumentTrace.signatureStandard(signerProfile)) {
            DocumentTrace.published(upload.envelope, upload.signature, upload.version)
        }
        // La firma del autor solo se confirma después de que el servicio acepte la versión.
        confirmAuthorEndorsement(upload.id)
        pendingUpload = null
        upload.envelope.fill(0)
        val published = "Documento ${document.id}, versión ${upload.version}, publicado."
        update {
            copy(documents = if (selectedCase?.id == document.caseId) {
                // Any earlier entry for this document is removed, and the published one is
                // appended at the end.
                documents.filterNot { it.id == document.id } + document
            } else documents, uploadPending = false, message = published)
        }
        // El documento ya está publicado: un fallo al enviar las firmas solo deja su envío pendiente.
        val delivery = try {
            submitEndorsements()
        } catch (failure: Exception) {
            "La firma de conformidad quedó pendiente de envío; reintente más tarde."
        }
        val message = if (delivery == null) published else "$published $delivery"
        update { copy(message = message) }
    }

    /** Requiere la confirmación explícita del modo ya leído cuando el caso usa claves completas por receptor. */
    fun requireSelectedModeConfirmed(confirmedMode: String?) {
        val selected = view().selectedCase ?: error("Seleccione un caso.")
        requireModeConfirmed(selected.sharingMode, confirmedMode)
    }

    /** Salvo en los casos conjuntos, exige que se haya confirmado el modo directo. */
    private fun requireModeConfirmed(mode: String, confirmedMode: String?) {
        if (mode != "joint" && confirmedMode != "direct") {
            throw ClientProblem(DIRECT_CONFIRMATION_PROBLEM)
        }
    }

    /**
     * Returns the pending upload id, or null when nothing awaits publication.
     */
    fun unpublished(): String? = pendingUpload?.id

    fun clear() {
        // Zeroes the held envelope before dropping it. This runs whether or not it was ever
        // posted.
        pendingUpload?.envelope?.fill(0)
        pendingUpload = null
    }

    private fun JsonObject.contextMode(): String {
        val participants = objectAt("policy").objectAt("participants")
        return DocumentContexts.sharingMode(participants)
    }

    private fun downgradeWarning(caseId: String, mode: String): String? {
        // Only a stored "joint" followed by an announced "direct" triggers a warning. A case with
        // no stored mode produces none.
        val known = current().caseModes[caseId]
        val downgraded = known == "joint" && mode == "direct"
        if (downgraded) {
            return MODE_DOWNGRADE_WARNING
        }
        return null
    }

    private fun rememberMode(caseId: String, mode: String, confirmedDirect: Boolean) {
        val state = current()
        val known = state.caseModes[caseId]
        // Nothing is written when the stored mode already matches.
        if (known == mode) {
            return
        }
        // Un paso de conjunto a directo solo se recuerda si se confirmó el modo directo.
        val downgraded = known == "joint" && mode == "direct"
        // An unconfirmed downgrade leaves "joint" stored. The warning then keeps appearing until
        // the user confirms direct mode during an upload.
        if (downgraded && !confirmedDirect) {
            return
        }
        // Saves a copy of the current state with this case's mode added or replaced.
        save(state.copy(caseModes = state.caseModes + (caseId to mode)))
    }
}
