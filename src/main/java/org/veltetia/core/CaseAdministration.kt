/*
 * Administers cases and policies for an admin. refresh loads the caller's profile, and for admins
 * also the people, the cases, each case's policy revision and the firm-wide policy, then publishes
 * them through a StateFlow view. The create and update methods check the draft locally, then send
 * HTTP writes that carry an action token from entropy and, for updates, an If-Match revision. Each
 * write is kept in a pending field until it succeeds, so retrying with the same input reuses the
 * same tokens and skips steps already done. failure turns any exception into a view message, and
 * clear forgets everything.
 */
package org.veltetia.core

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.JsonObject

internal class CaseAdministration(
    private val config: ProfileConfig,
    private val http: DocumentHttp,
    private val entropy: ClientEntropy,
) {
    /**
     * Only this class writes the view; callers observe it through the read-only state below.
     */
    private val mutableState = MutableStateFlow(CaseAdminView())
    val state: StateFlow<CaseAdminView> = mutableState
    /**
     * Maps a case id to the policy revision read from the raw case JSON. updatePolicy sends it as
     * If-Match on the policy PUT and refuses any case missing from this map. The map is empty
     * until an admin refresh, and again after clear.
     */
    private var policyRevisions: Map<String, Long> = emptyMap()
    /**
     * Each pending record keeps its tokens across failed attempts and is set to null only once its
     * operation completes.
     */
    private var pendingCase: PendingCase? = null
    private var pendingChange: PendingCaseChange? = null
    private var pendingGlobal: PendingGlobalPolicy? = null

    fun refresh() {
        val me = CaseResponses.me(http.json("GET", "/me"), config)
        // For a non-admin, people, cases and the global policy are never requested, and revisions
        // left from an earlier admin session are dropped.
        if (!me.admin) {
            policyRevisions = emptyMap()
            mutableState.value = CaseAdminView(me, message = "Sólo un administrador gestiona casos y políticas.")
            return
        }
        val people = http.pages("/people").map(CaseResponses::person)
        val rawCases = http.pages("/cases")
        val cases = rawCases.map(CaseResponses::case)
        // If two cases share an id, associate keeps the last one.
        policyRevisions = rawCases.associate { id(it, "case_id") to CaseResponses.policyRevision(it) }
        // The cases view is published before the global policy is requested, so a failure below
        // still leaves people and cases visible.
        mutableState.value = CaseAdminView(me, people, cases, message = "Casos y personas actualizados.")
        try {
            mutableState.value = mutableState.value.copy(
                global = CaseResponses.global(http.json("GET", "/policies/global")),
            )
        } catch (failure: HttpFailure) {
            // Only 503 means "not configured". Any other status propagates after the cases have
            // already been published.
            if (failure.status != 503) throw failure
            mutableState.value = mutableState.value.copy(
                message = "La política global del despacho no está configurada.",
            )
        }
    }

    fun createCase(draft: CaseDraft) {
        // loadedProfile throws IllegalStateException when refresh has not loaded a profile. The
        // admin flag is then checked here.
        loadedProfile().also { if (!it.admin) throw ClientProblem("Sólo un administrador crea casos.") }
        validate(draft)
        // A retry with an equal draft resends the same case id and action token, so a repeated
        // POST carries identical identifiers. Any edit to the draft generates new ones.
        val pending = pendingCase?.takeIf { it.draft == draft }
            ?: PendingCase(draft, entropy.action(), entropy.action()).also { pendingCase = it }
        val response = http.json(
            "POST",
            "/cases",
            CaseResponses.caseInput(pending.caseId, draft),
            pending.action,
            JSON_HEADERS,
        )
        // A mismatched echo throws and leaves pendingCase set for the retry.
        require(id(response, "case_id") == pending.caseId)
        pendingCase = null
        refresh()
        // This message replaces the one refresh just set.
        mutableState.value = mutableState.value.copy(message = "Caso ${draft.code} creado.")
    }

    fun updatePolicy(original: CaseItem, draft: CaseDraft) {
        // Called only for its check; validId shows it throws IllegalArgumentException on ids it
        // rejects.
        Encoding.hex(original.id, 16)
        validate(draft)
        val me = mutableState.value.me ?: throw IllegalStateException("Consulte su perfil antes de administrar.")
        // Both the case and its policy revision must come from the latest refresh.
        val current = mutableState.value.cases.firstOrNull { it.id == original.id }
            ?: throw ClientProblem("Consulte los casos antes de cambiar su política.")
        val readRevision = policyRevisions[original.id]
            ?: throw ClientProblem("Consulte los casos antes de cambiar su política.")
        val pending = pendingChange?.takeIf {
            it.caseId == original.id && it.draft == draft && it.case == original
        }
        // A matching pending change is a retry and may continue even after a refresh has changed
        // the case. Otherwise the form's snapshot must still equal the cached case.
        if (!(pending != null || current == original)) {
            throw ClientProblem(
                "Otra persona cambió el caso desde que abrió el formulario. Vuelva a abrirlo para decidir con la política vigente.",
            )
        }
        val changesPolicy =
            draft.clientPersonId != original.clientPersonId ||
                draft.lawyerPersonIds != original.lawyerPersonIds ||
                draft.threshold != original.threshold ||
                draft.sharingMode != original.sharingMode
        val changesManager = draft.managerPersonId != original.managerPersonId
        val changesCode = draft.code != original.code
        if (!(changesPolicy || changesManager || changesCode)) throw ClientProblem("No hay cambios que guardar.")
        // Note that updatePolicy itself does not require admin. Only a manager change, or a switch
        // into direct mode, does.
        if (!(!changesManager || me.admin)) throw ClientProblem("Sólo un administrador cambia el abogado responsable.")
        if (!(original.sharingMode == "direct" || draft.sharingMode != "direct" || me.admin)) {
            throw ClientProblem("Sólo un administrador pasa un caso al modo directo.")
        }
        val caseChange = changesManager || changesCode
        // The patch goes first unless both policy and manager change and the new manager is not yet a lawyer.
        val patchFirst = caseChange && (
            !changesPolicy || !changesManager || draft.managerPersonId in original.lawyerPersonIds
        )
        val currentManager = original.managerPersonId
        // When the policy goes first, the old manager must stay a lawyer in the new draft. For
        // example, lawyers [A,B], manager A, and a draft with lawyers [B,C], manager C is refused
        // here.
        if (!(!caseChange || patchFirst || currentManager == null || currentManager in draft.lawyerPersonIds)) {
            throw ClientProblem(
                "Cambie el responsable y los abogados en dos pasos: primero agregue al nuevo responsable como abogado.",
            )
        }
        // The policy revision read at the first attempt stays with the operation, so retries reuse
        // the same If-Match value.
        val operation = pending ?: PendingCaseChange(
            original.id,
            draft,
            original,
            readRevision,
            entropy.action(),
            entropy.action(),
        ).also { pendingChange = it }
        // The done flags make each step run at most once across retries of the same operation.
        if (patchFirst && !operation.patchDone) {
            patchCase(operation, original.revision)
            operation.patchDone = true
        }
        if (changesPolicy && !operation.putDone) {
            putPolicy(operation)
            operation.putDone = true
        }
        if (caseChange && !patchFirst && !operation.patchDone) {
            // The revision is cached so that a retry after a failed PATCH does not read the case
            // again.
            val revision = operation.patchRevision ?: revisionAfterOwnPolicy(operation)
            operation.patchRevision = revision
            patchCase(operation, revision)
            operation.patchDone = true
        }
        // Cleared only after every needed step has succeeded.
        pendingChange = null
        refresh()
        mutableState.value = mutableState.value.copy(message = "Política del caso actualizada.")
    }

    fun updateGlobalPolicy(minThreshold: Int, maxLawyers: Int) {
        val me = loadedProfile()
        if (!me.admin) throw ClientProblem("Sólo un administrador cambia la política global.")
        if (!(minThreshold in 1..255 && maxLawyers in 1..255)) {
            throw ClientProblem("Los límites deben estar entre 1 y 255.")
        }
        if (!(minThreshold <= maxLawyers)) {
            throw ClientProblem("El umbral mínimo no puede superar el máximo de abogados.")
        }
        val current = mutableState.value.global
            ?: throw ClientProblem("Consulte la política global antes de cambiarla.")
        // A pending write is reused only for the same limits and the same read revision. A refresh
        // that brings a newer revision yields a new token.
        val pending = pendingGlobal?.takeIf {
            it.minThreshold == minThreshold && it.maxLawyers == maxLawyers && it.revision == current.revision
        } ?: PendingGlobalPolicy(minThreshold, maxLawyers, current.revision, entropy.action())
            .also { pendingGlobal = it }
        val response = http.json(
            "PUT",
            "/policies/global",
            CaseResponses.globalInput(pending.minThreshold, pending.maxLawyers),
            pending.action,
            JSON_HEADERS + ("If-Match" to CaseResponses.etag(pending.revision)),
        )
        // The PUT response becomes the new global view directly, without a refresh.
        val global = CaseResponses.global(response)
        pendingGlobal = null
        mutableState.value = mutableState.value.copy(
            global = global,
            message = "Política global actualizada.",
        )
    }

    fun failure(failure: Exception) {
        val message = when {
            failure is HttpFailure && failure.status == 403 ->
                "No tiene permiso para esta operación de administración."
            failure is HttpFailure && failure.status == 409 ->
                "El caso ya existe o cambió. Consulte de nuevo antes de decidir."
            failure is HttpFailure && failure.status == 412 ->
                "Otra persona cambió el caso o la política. Actualice y vuelva a decidir."
            failure is HttpFailure && failure.status == 422 ->
                "El servidor rechazó la política: revise cliente, abogados, responsable, umbral y los límites del despacho."
            failure is HttpFailure && failure.status == 428 ->
                "Falta la revisión vigente. Actualice y vuelva a intentar."
            failure is HttpFailure && failure.status == 503 ->
                "La política global del despacho no está configurada."
            else -> userMessage(failure, "No se completó la operación de administración.")
        }
        mutableState.value = mutableState.value.copy(message = message)
    }

    /**
     * After clear, later operations get fresh tokens and must refresh before they can proceed.
     */
    fun clear() {
        policyRevisions = emptyMap()
        pendingCase = null
        pendingChange = null
        pendingGlobal = null
        mutableState.value = CaseAdminView()
    }

    /**
     * Returns the loaded profile without checking its admin flag, so each caller checks .admin
     * itself.
     */
    private fun loadedProfile(): PersonEntry =
        mutableState.value.me ?: throw IllegalStateException("Consulte su perfil antes de administrar.")

    /**
     * The response is ignored, and success is taken from the absence of an exception.
     */
    private fun putPolicy(pending: PendingCaseChange) {
        http.json(
            "PUT",
            "/cases/${pending.caseId}/policy",
            CaseResponses.policyInput(pending.draft),
            pending.putAction,
            JSON_HEADERS + ("If-Match" to CaseResponses.etag(pending.policyRevision)),
        )
    }

    /**
     * Only changed fields are sent. A code or manager equal to the snapshot becomes null, so the
     * PATCH leaves it alone.
     */
    private fun patchCase(pending: PendingCaseChange, revision: Long) {
        http.json(
            "PATCH",
            "/cases/${pending.caseId}",
            CaseResponses.casePatch(
                pending.draft.code.takeIf { it != pending.case.code },
                pending.draft.managerPersonId.takeIf {
                    it != pending.case.managerPersonId
                },
            ),
            pending.patchAction,
            JSON_HEADERS + ("If-Match" to CaseResponses.etag(revision)),
        )
    }

    // The only change since reading the case must be this client's own policy write.
    private fun revisionAfterOwnPolicy(pending: PendingCaseChange): Long {
        val read = pending.case
        val draft = pending.draft
        // Reads the case again to learn the revision produced by the policy PUT.
        val current = CaseResponses.case(http.json("GET", "/cases/${pending.caseId}"))
        // For example, if the case was read at revision 7, the check expects revision 8 with code,
        // manager and archived unchanged and the policy fields equal to the draft. A write by
        // anyone else fails one of these comparisons.
        val unchanged =
            current.revision == read.revision + 1 &&
                current.code == read.code &&
                current.managerPersonId == read.managerPersonId &&
                current.archived == read.archived &&
                current.clientPersonId == draft.clientPersonId &&
                current.lawyerPersonIds == draft.lawyerPersonIds &&
                current.threshold == draft.threshold &&
                current.sharingMode == draft.sharingMode
        if (!unchanged) {
            throw ClientProblem(
                "Otra persona cambió el caso mientras se guardaba la política. Actualice y vuelva a decidir.",
            )
        }
        // Used as the If-Match revision for the deferred PATCH.
        return current.revision
    }

    private fun validate(draft: CaseDraft) {
        // Counts Unicode code points, so a character made of a surrogate pair counts once.
        // isNotBlank rejects codes made only of whitespace.
        if (!(
                draft.code.isNotBlank() &&
                    draft.code.codePointCount(0, draft.code.length) in 1..64
                )
        ) {
            throw ClientProblem("El código del caso debe tener de 1 a 64 caracteres.")
        }
        if (!(validId(draft.clientPersonId) && validId(draft.managerPersonId))) {
            throw ClientProblem("Elija un cliente y un responsable registrados.")
        }
        // A case needs between 1 and 255 lawyers, each with a valid id.
        if (!(
                draft.lawyerPersonIds.isNotEmpty() &&
                    draft.lawyerPersonIds.size <= 255 &&
                    draft.lawyerPersonIds.all(::validId)
                )
        ) {
            throw ClientProblem("Elija al menos un abogado registrado.")
        }
        if (draft.lawyerPersonIds.distinct().size != draft.lawyerPersonIds.size) {
            throw ClientProblem("Un abogado aparece dos veces.")
        }
        if (draft.clientPersonId in draft.lawyerPersonIds) {
            throw ClientProblem("El cliente no puede ser también abogado del caso.")
        }
        if (draft.managerPersonId !in draft.lawyerPersonIds) {
            throw ClientProblem("El responsable debe ser uno de los abogados del caso.")
        }
        // For example, with 3 lawyers the threshold must be 1, 2 or 3.
        if (draft.threshold !in 1..draft.lawyerPersonIds.size) {
            throw ClientProblem("El umbral debe estar entre 1 y el número de abogados.")
        }
        if (draft.sharingMode !in listOf("joint", "direct")) throw ClientProblem("Modo de reparto desconocido.")
        // The firm-wide limits are checked only once the global policy has been loaded. Without
        // it, validation stops here.
        val global = mutableState.value.global ?: return
        if (draft.lawyerPersonIds.size > global.maxLawyers) {
            throw ClientProblem("El caso excede el máximo de ${global.maxLawyers} abogados del despacho.")
        }
        // The firm's minimum threshold applies only to joint sharing, not to direct mode.
        if (!(draft.sharingMode != "joint" || draft.threshold >= global.minThreshold)) {
            throw ClientProblem("El umbral es menor que el mínimo de ${global.minThreshold} del despacho.")
        }
    }

    private fun validId(id: String): Boolean =
        try {
            Encoding.hex(id, 16)
            true
        } catch (_: IllegalArgumentException) {
            false
        }

    private companion object {
        val JSON_HEADERS = mapOf("Content-Type" to "application/json")
    }
}
