/*
 * Keeps this profile's conformity endorsements in the persisted client state until the server
 * admits them, then lists, verifies and exports them for an opened version. Signed endorsements
 * enter the pending list in two ways: from an author upload through keepAuthorEndorsement,
 * released later by confirmUpload, or from signOpened. submitPending and signOpened push them
 * through submitAll, which first resolves upload-bound entries by receipt and then sends the
 * unbound ones with a PUT. Every change goes through current() and save() for stored state and
 * through update() for the displayed view. Raw endorsement bytes, commits and loaded envelopes are
 * zero-filled in finally blocks once used.
 */
package org.veltetia.core

import java.io.IOException
import kotlinx.serialization.json.JsonObject

/*
 * Messages for the endorsement workflow, for when the version's opening is no longer registered
 * and when the server discarded an unverified signature.
 */

private const val REOPEN_TO_SIGN =
    "La apertura de esta versión ya no está registrada en este equipo. Ábrala de nuevo para firmar."

private const val UNVERIFIED_PROBLEM =
    "El servidor no verificó la firma de conformidad y la descartó. Puede firmar de nuevo."

/**
 * Firmas de conformidad del usuario del perfil: las guarda como pendientes,
 * las envía al servidor, consulta y verifica las admitidas y exporta la
 * evidencia de la versión abierta.
 */
internal class EndorsementWorkflow(
    private val config: ProfileConfig,
    private val identity: Long,
    private val http: DocumentHttp,
    private val repository: DocumentRepository,
    private val current: () -> PublicClientState,
    private val save: (PublicClientState) -> Unit,
    private val update: ((DocumentView) -> DocumentView) -> Unit,
    private val view: () -> DocumentView,
    private val exportOpened: ((String, String, ByteArray) -> Unit) -> Unit,
    private val unpublished: () -> String?,
    private val cryptography: DocumentCryptography,
    private val entropy: ClientEntropy,
    private val trace: CryptoTrace = CryptoTrace.shared,
) {
    /**
     * A single checker shared by refresh, exportEvidence and checkAll, built with the same
     * profile, identity and trace.
     */
    private val verification = EndorsementVerification(config, identity, cryptography, trace)

    /**
     * Records an author's signed endorsement bound to an upload. A malformed identifier, a
     * non-positive version, or a document, version or person that does not match the profile
     * throws. The caller's sden array is zero-filled on every exit, including those throws.
     */
    fun keepAuthorEndorsement(
        documentId: String,
        version: Long,
        uploadId: String,
        sden: ByteArray,
    ): Unit {
        try {
            // Valida el formato de los identificadores.
            Encoding.hex(documentId, 16)
            Encoding.hex(uploadId, 16)
            require(version > 0)
            EndorsementResponses.validate(sden)
            require(EndorsementResponses.documentId(sden) == documentId)
            require(EndorsementResponses.version(sden) == version)
            require(EndorsementResponses.person(sden) == config.personId)
            // Only lawyer-role endorsements are kept; any other role returns silently after the
            // checks and leaves the state unchanged.
            if (EndorsementResponses.role(sden) != EndorsementRoles.LAWYER) return

            // An existing pending entry for the same document and version is replaced in place
            // rather than duplicated. The new entry gets a fresh idempotency key from
            // entropy.action().
            val earlier = pendingFor(documentId, version)
            val entry = PendingEndorsement(
                documentId,
                version,
                config.personId,
                entropy.action(),
                Encoding.base64(sden),
                uploadId,
            )
            if (earlier == null) store(entry) else replace(earlier, entry)
        } finally {
            sden.fill(0)
        }
    }

    /**
     * Detaches pending entries from a published upload by clearing their uploadId, which makes
     * them eligible for the plain submit loop in submitAll. An unknown uploadId returns without
     * saving anything.
     */
    fun confirmUpload(uploadId: String): Unit {
        val state = current()
        if (state.pendingEndorsements.none { entry -> entry.uploadId == uploadId }) return
        val entries = state.pendingEndorsements.map { entry ->
            if (entry.uploadId == uploadId) entry.copy(uploadId = null) else entry
        }
        save(state.copy(pendingEndorsements = entries))
    }

    /**
     * Returns the first problem text, or null when everything was resolved or is only waiting on
     * an unpublished upload. The same text is also set as the notice.
     */
    fun submitPending(): String? {
        // With nothing pending, only the counter and alarms are refreshed and no notice is set.
        if (mine().isEmpty()) {
            update { it.copy(pendingEndorsements = 0, endorsementAlarms = alarms()) }
            return null
        }
        val problems = try {
            submitAll()
        } finally {
            // This update runs in finally, so the count and alarms reflect partial progress even
            // if submitAll throws.
            update { it.copy(pendingEndorsements = resendable(), endorsementAlarms = alarms()) }
        }
        // A rejected entry stays stored but is skipped by submitAll, so its saved reason is
        // reported when this round produced no fresh problem.
        val blocked = mine().firstOrNull { entry -> entry.rejection != null }
        val problem = problems.firstOrNull() ?: blocked?.rejection
        // For example, one entry still bound to the waiting upload and no problems gives
        // resendable() of 1, which selects the message about publishing the pending upload.
        val message = problem ?: if (resendable() > 0) {
            "La firma de conformidad se enviará al publicar la carga pendiente."
        } else {
            "Firmas de conformidad pendientes enviadas."
        }
        update { it.copy(pendingEndorsements = resendable(), message = message) }
        return problem
    }

    // ---- Firmar, verificar, componer ----------------------------------------------

    fun signOpened(): Unit {
        val opened = view().openedVersion
            ?: throw ClientProblem("Abra la versión en este dispositivo antes de firmar.")
        if (opened.intent != "open") {
            throw ClientProblem("Una apertura para rotar no permite firmar.")
        }
        val documentId = opened.documentId
        val version = opened.version
        // Con una alarma de divergencia ya registrada no se firma de nuevo.
        if (alarmFor(documentId, version) != null) {
            // The refresh redisplays the existing alarm instead of producing a new signature.
            refresh(documentId, version)
            return
        }
        // Una firma pendiente ya rechazada no se reenvía; se muestra su rechazo.
        val earlier = pendingFor(documentId, version)
        if (earlier?.rejection != null) {
            refresh(documentId, version)
            update { it.copy(message = earlier.rejection) }
            return
        }
        // A new signature is made only when nothing is pending for this version. An existing
        // unrejected entry is simply sent again by submitAll below.
        if (earlier == null) {
            val listing = list(documentId, version)
            // The role to sign with comes from the server's list of required signers for this
            // person.
            val required = listing.required.firstOrNull { signer -> signer.personId == config.personId }
                ?: throw ClientProblem("Usted no es firmante requerido de esta versión.")
            // If the server already admits this person's endorsement, nothing is signed. The
            // notice is set only if the refresh verified that signature.
            if (listing.endorsed.any { signer -> signer.personId == config.personId }) {
                refresh(documentId, version)
                if (ownVerified()) update { it.copy(message = "Usted ya firmó esta versión.") }
                return
            }
            val sden = try {
                EndorsementTrace.sign(trace) {
                    cryptography.endorse(
                        identity,
                        Encoding.hex(documentId, 16),
                        version,
                        required.role,
                    )
                }
            } catch (failure: RuntimeException) {
                // Any runtime failure inside endorse is reported as a missing local opening, and
                // the original failure is kept as the cause.
                throw ClientProblem(
                    REOPEN_TO_SIGN,
                ).apply { initCause(failure) }
            }
            val endorsement = try {
                // The produced endorsement is checked against the expected document, version,
                // person and role before it is stored. Only the base64 copy survives, because the
                // raw bytes are zero-filled.
                EndorsementResponses.validate(sden)
                require(EndorsementResponses.documentId(sden) == documentId)
                require(EndorsementResponses.version(sden) == version)
                require(EndorsementResponses.person(sden) == config.personId)
                require(EndorsementResponses.role(sden) == required.role)
                // Clave de idempotencia nueva para este envío.
                PendingEndorsement(
                    documentId,
                    version,
                    config.personId,
                    entropy.action(),
                    Encoding.base64(sden),
                )
            } finally {
                sden.fill(0)
            }
            store(endorsement)
        }
        // submitAll may remove the entry when it is admitted, mark it rejected, or turn it into an
        // alarm, so the entry is looked up again afterwards.
        val problems = submitAll()
        val unsent = pendingFor(documentId, version)
        // The refresh runs before any notice below is set, since refresh sets its own notice and
        // the later updates override it.
        refresh(documentId, version)
        // Una divergencia recién detectada manda: el refresco ya dejó
        // la alarma en el detalle.
        if (alarmFor(documentId, version) != null) return
        // Still pending means not admitted. A stored rejection wins over a problem from this
        // round, and the generic retry text is used last.
        if (unsent != null) {
            val problem = unsent.rejection ?: problems.firstOrNull()
                ?: "La firma de conformidad quedó pendiente de envío; reintente más tarde."
            update { it.copy(message = problem) }
            return
        }
        if (problems.isNotEmpty()) {
            update { it.copy(message = problems.first()) }
            return
        }
        // El aviso que dejó el refresco no se sustituye por uno genérico.
        if (view().endorsement?.problem != null) return
        // The server can accept the PUT while the refreshed listing does not yet show a verified
        // signature for this person.
        val message = if (ownVerified()) {
            "Firma de conformidad enviada y verificada."
        } else {
            "La firma se envió, pero el servidor todavía no la lista; actualice la versión."
        }
        update { it.copy(message = message) }
    }

    /**
     * Queries the server listing and verifies every admitted endorsement against the locally
     * loaded version and trust. It then replaces the view's endorsement status, resendable count
     * and notice.
     */
    fun refresh(documentId: String, version: Long): Unit {
        Encoding.hex(documentId, 16)
        require(version > 0)
        val listing = list(documentId, version)
        val checked = checkAll(documentId, version, listing.endorsed)
        try {
            val opened = view().openedVersion
            // The status treats the version as opened here only when the view's opened version is
            // this exact one with intent "open".
            val openedHere = opened != null &&
                opened.documentId == documentId &&
                opened.version == version &&
                opened.intent == "open"
            val status = verification.status(
                documentId,
                version,
                listing,
                checked,
                openedHere,
                pendingFor(documentId, version) != null,
                alarmFor(documentId, version) != null,
            )
            EndorsementTrace.compared(trace, checked, status)
            // Notice precedence is: divergence (the status text, or else the fixed alarm text),
            // then full verification, then a certificate notice, then the status problem, then the
            // generic success text.
            val problem = if (status.divergence) {
                status.problem
                    ?: EndorsementVerification.DIVERGENCE_PROBLEM
            } else {
                if (status.completeVerified) {
                    "Firmado por ambas partes; verificado en este dispositivo."
                } else {
                    status.certificateNotice ?: status.problem
                        ?: "Firmas consultadas y verificadas en este dispositivo."
                }
            }
            update { it.copy(endorsement = status, pendingEndorsements = resendable(), message = problem) }
        } finally {
            // Commits and raw endorsement bytes are zero-filled even if computing the status or
            // updating the view throws.
            for (checkedOne in checked) { checkedOne.commit?.fill(0) }
            for (admitted in listing.endorsed) { admitted.sden.fill(0) }
        }
    }

    /**
     * Builds and writes the evidence package for the opened version. It includes the trust data, a
     * verified entry for each admitted endorsement, any divergence alarm, a per-export salt and
     * the encoded opened content.
     */
    fun exportEvidence(write: (Map<String, ByteArray>) -> Unit) {
        val opened = view().openedVersion
            ?: throw ClientProblem("Abra la versión en este dispositivo antes de exportar.")
        if (opened.intent != "open") {
            throw ClientProblem("Una apertura para rotar no permite exportar evidencia.")
        }
        val listing = list(opened.documentId, opened.version)
        val loaded = repository.version(opened.documentId, opened.version)
        val evidence = EndorsementEvidence(opened.documentId, opened.version, loaded)
        val files: Map<String, ByteArray>
        try {
            // Una entrada verificada por cada firma admitida.
            val trust = repository.trust(emptyList())
            evidence.trust(trust)
            for (admitted in listing.endorsed) {
                evidence.add(verification.check(loaded, trust, admitted))
            }
            val alarm = alarmFor(opened.documentId, opened.version)
            // A stored alarm for this version adds the rejected endorsement as divergent evidence,
            // rebuilt by divergentItem.
            if (alarm != null) evidence.divergent(divergentItem(alarm))
            // Sal propia de la exportación.
            evidence.salt(cryptography.evidenceSalt(identity, Encoding.hex(opened.documentId, 16), opened.version))
            // exportOpened supplies the opened file's name, MIME type and content. The name and
            // type are UTF-8 encoded before fileEncode.
            exportOpened { fileName, mimeType, content ->
                evidence.content(
                    cryptography.fileEncode(
                        fileName.encodeToByteArray(),
                        mimeType.encodeToByteArray(),
                        content,
                    ),
                )
            }
            files = EvidenceTrace.collect(trace) { evidence.files() }
            try {
                // Only an IOException from the writer becomes a notice and an early return. Other
                // failures propagate, and the finally block runs in both cases.
                write(files)
            } catch (failure: IOException) {
                // Error de destino: se puede elegir otra carpeta.
                update { it.copy(message = "No se pudo guardar el paquete. Elija otra carpeta.") }
                return
            }
            // The export is traced only after the write succeeded.
            EvidenceTrace.exported(trace, files, evidence.divergence)
            update {
                it.copy(
                    message = "Paquete de evidencia guardado. Contiene el documento en claro; custódielo como el propio documento.",
                )
            }
        } finally {
            evidence.wipe()
            for (admitted in listing.endorsed) { admitted.sden.fill(0) }
        }
    }

    // ---- Internas ---------------------------------------------------------------

    private fun list(documentId: String, version: Long): EndorsementListing {
        // Fetches the server listing and lets EndorsementResponses parse it for this document and
        // version.
        val json = http.json("GET", EndorsementResponses.path(documentId, version))
        return EndorsementResponses.list(json, documentId, version)
    }

    private fun checkAll(
        documentId: String,
        version: Long,
        items: List<AdmittedEndorsement>,
    ): List<CheckedEndorsement> {
        // An empty list skips loading the version and the trust data entirely.
        if (items.isEmpty()) return emptyList()
        val loaded = repository.version(documentId, version)
        try {
            val trust = repository.trust(emptyList())
            try {
                // The envelope and CRL are zero-filled after all items are checked; clearing the
                // returned commits is left to the caller.
                return items.map { item -> verification.check(loaded, trust, item) }
            } finally { trust.crl.fill(0) }
        } finally { loaded.envelope.fill(0) }
    }

    /**
     * Returns problem texts in order. Entries bound to the upload returned by unpublished() are
     * neither resolved nor submitted, so they stay pending and still count as resendable.
     */
    private fun submitAll(): List<String> {
        val problems = mutableListOf<String>()
        // Primero se resuelven por recibo las firmas ligadas a una carga,
        // salvo la de la carga que aún espera publicarse.
        val waiting = unpublished()
        for (entry in mine().filter { it.uploadId != null && it.uploadId != waiting }) {
            resolveUpload(entry)?.let(problems::add)
        }
        // mine() is read again, so entries released by confirmUpload in the loop above are
        // submitted in the same pass. Rejected entries are skipped.
        for (entry in mine().filter { it.rejection == null && it.uploadId == null }) {
            submit(entry)?.let(problems::add)
        }
        return problems
    }

    private fun resolveUpload(entry: PendingEndorsement): String? {
        // Callers only pass entries that carry an uploadId.
        val uploadId = checkNotNull(entry.uploadId)
        val receipt: JsonObject = try {
            http.json("GET", "/uploads/$uploadId")
        } catch (failure: HttpFailure) {
            // A 404 means no receipt exists for the upload. The entry is dropped and the case
            // counts as no problem.
            if (failure.status == 404) {
                // La carga no existe: la firma ligada a ella se descarta.
                remove(entry)
                return null
            }
            // Otro fallo: la firma queda pendiente y se reintenta.
            return "No se pudo confirmar la publicación de su carga (HTTP ${failure.status}); la firma de conformidad se reintentará."
        }
        // The receipt is validated against the upload, this device and the entry before the entry
        // is released. A throw here leaves the entry bound to the upload.
        EndorsementResponses.publishedUpload(receipt, uploadId, config.deviceId, entry)
        confirmUpload(uploadId)
        return null
    }

    private fun submit(entry: PendingEndorsement): String? {
        // The PUT goes to the endorsement path plus the person id. It carries the stored
        // idempotency key, so every resend of the same entry reuses the same key.
        val path = EndorsementResponses.path(entry.documentId, entry.version) + "/" + entry.personId
        val response = try {
            http.json(
                "PUT",
                path,
                EndorsementResponses.body(entry.signedEndorsement),
                entry.idempotencyKey,
                mapOf("Content-Type" to "application/json"),
            )
        } catch (failure: HttpFailure) {
            return rejected(entry, failure)
        }
        // The entry is removed only after the echoed endorsement matches the stored base64 form. A
        // mismatch throws and leaves the entry pending.
        val admitted: AdmittedEndorsement =
            EndorsementResponses.endorsement(response, entry.documentId, entry.version)
        try {
            // La respuesta debe devolver exactamente la firma enviada.
            require(admitted.personId == entry.personId)
            require(Encoding.base64(admitted.sden) == entry.signedEndorsement)
        } finally { admitted.sden.fill(0) }
        // Admitida por el servidor: deja de estar pendiente.
        remove(entry)
        return null
    }

    /**
     * Maps a failed PUT to one outcome, checked in this order: conflict resolution, final
     * rejection, divergence alarm, server non-verification, and finally a plain retry.
     */
    private fun rejected(entry: PendingEndorsement, failure: HttpFailure): String? {
        // 409 state_conflict: se comprueba qué firma guarda el servidor.
        if (failure.status == 409 && failure.code == "state_conflict") {
            return resolveConflict(entry)
        }
        EndorsementResponses.finalRejection(failure)?.let { problem ->
            // Rechazo definitivo: la firma se descarta y se informa el motivo.
            remove(entry)
            return problem
        }
        if (EndorsementResponses.divergence(failure)) {
            // Divergencia: la firma pasa de pendiente a alarma y no se reintenta.
            val alarm = EndorsementAlarm(
                entry.documentId, entry.version, entry.personId, entry.signedEndorsement,
            )
            // Removal from the pending list and addition of the alarm are written in one save, so
            // the stored copy never holds the entry in both lists.
            val state = current()
            save(
                state.copy(
                    pendingEndorsements = state.pendingEndorsements - entry,
                    endorsementAlarms = state.endorsementAlarms + alarm,
                ),
            )
            update { view ->
                view.copy(
                    endorsement = EndorsementVerification.withAlarm(view.endorsement, entry),
                    pendingEndorsements = resendable(),
                    endorsementAlarms = alarms(),
                )
            }
            return EndorsementVerification.DIVERGENCE_PROBLEM
        }
        if (EndorsementResponses.unverified(failure)) {
            // El servidor no la verificó: se descarta para poder firmar de nuevo.
            remove(entry)
            return UNVERIFIED_PROBLEM
        }
        // Otros fallos: la firma queda pendiente y se reintenta.
        return "No se pudo enviar una firma pendiente (HTTP ${failure.status}); se reintentará."
    }

    private fun resolveConflict(entry: PendingEndorsement): String? {
        val listing = list(entry.documentId, entry.version)
        // Only admitted endorsements from the same person are compared. If none is found, the
        // entry stays pending and is retried.
        val admitted = listing.endorsed.filter { item -> item.personId == entry.personId }
        if (admitted.isEmpty()) {
            listing.endorsed.forEach { item -> item.sden.fill(0) }
            return "El servidor informó un conflicto con su firma; se reintentará."
        }
        // The commit of the stored endorsement is decoded from its base64 form for a byte
        // comparison.
        val pendingCommit = EndorsementResponses.commit(EndorsementResponses.decode(entry.signedEndorsement))
        val checked = checkAll(entry.documentId, entry.version, admitted)
        try {
            // Solo cuenta como propia una firma verificada con el mismo commit.
            if (checked.any { item -> item.verified && item.commit?.contentEquals(pendingCommit) == true }) {
                remove(entry)
                return null
            }
            val problem = "El servidor guarda otra firma suya para esta versión que no coincide."
            // The entry is marked rejected rather than removed. submitAll then skips it, and
            // signOpened shows this text instead of signing again.
            replace(entry, entry.copy(rejection = problem))
            return problem
        } finally {
            for (checkedOne in checked) { checkedOne.commit?.fill(0) }
            for (admittedOne in listing.endorsed) { admittedOne.sden.fill(0) }
        }
    }

    /**
     * True only if the current view lists this person as a verified signer. A missing status or
     * signer list gives false.
     */
    private fun ownVerified(): Boolean {
        val endorsement = view().endorsement ?: return false
        val signers = endorsement.signers ?: return false
        return signers.any { signer -> signer.personId == config.personId && signer.verified }
    }

    /**
     * Rebuilds an admitted-style endorsement from the alarm's stored signed endorsement, with this
     * device and the profile's signing certificate. Throws if the state holds no certificates.
     */
    private fun divergentItem(alarm: EndorsementAlarm): AdmittedEndorsement {
        val sden = EndorsementResponses.decode(alarm.signedEndorsement)
        val certificates = current().certificates ?: error("Faltan los certificados.")
        return AdmittedEndorsement(
            alarm.personId,
            config.deviceId,
            EndorsementResponses.role(sden),
            EndorsementResponses.profile(sden),
            0,
            sden,
            Encoding.base64(certificates.signing, 4096),
        )
    }

    // Firmas pendientes del usuario de este perfil.
    private fun mine(): List<PendingEndorsement> =
        current().pendingEndorsements.filter { it.personId == config.personId }

    /**
     * At most one entry per document and version is expected, and the first match is used.
     */
    private fun pendingFor(documentId: String, version: Long): PendingEndorsement? =
        mine().firstOrNull { it.documentId == documentId && it.version == version }

    private fun alarms(): List<EndorsementAlarm> =
        current().endorsementAlarms.filter { it.personId == config.personId }

    private fun alarmFor(documentId: String, version: Long): EndorsementAlarm? =
        alarms().firstOrNull { it.documentId == documentId && it.version == version }

    /**
     * Counts the entries still eligible for sending; for example, three pending entries with one
     * rejected gives 2.
     */
    private fun resendable(): Int = mine().count { it.rejection == null }

    /**
     * Each mutation reads the current state and saves the new list, then recomputes resendable()
     * from current() for the view.
     */
    private fun store(entry: PendingEndorsement) {
        val state = current()
        save(state.copy(pendingEndorsements = state.pendingEndorsements + entry))
        update { it.copy(pendingEndorsements = resendable()) }
    }

    /**
     * List minus removes only the first entry equal to the given one.
     */
    private fun remove(entry: PendingEndorsement) {
        val state = current()
        save(state.copy(pendingEndorsements = state.pendingEndorsements - entry))
        update { it.copy(pendingEndorsements = resendable()) }
    }

    private fun replace(entry: PendingEndorsement, next: PendingEndorsement) {
        val state = current()
        // Replacement works by equality, so every entry equal to the old one becomes next.
        val entries = state.pendingEndorsements.map { existing -> if (existing == entry) next else existing }
        save(state.copy(pendingEndorsements = entries))
        update { it.copy(pendingEndorsements = resendable()) }
    }
}
