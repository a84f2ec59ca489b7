package org.veltetia.core

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/*
 * Holds the lifetime of an opening and the message that DocumentAccess and DirectAccess raise as a
 * ClientProblem when this device lacks authorized shares.
 */

/** Lifetime of an opening, in nanoseconds (15 minutes). */
private const val OPENING_LIFETIME_NANOS = 15 * 60 * 1_000_000_000L

const val NOT_A_RECIPIENT =
    "Este equipo no es destinatario de esta versión; pide una entrega desde otro equipo tuyo."

internal class DocumentAccess(
    private val config: ProfileConfig,
    private val identity: Long,
    private val clock: ClientClock,
    private val http: DocumentHttp,
    private val repository: DocumentRepository,
    private val update: ((DocumentView) -> DocumentView) -> Unit,
    private val cryptography: DocumentCryptography = JniDocumentCryptography,
    private val entropy: ClientEntropy = SecureClientEntropy,
    private val trace: CryptoTrace = CryptoTrace.shared,
) {
    internal val files = OpenedFiles(identity, http, update, cryptography)
    private val direct = DirectAccess(identity, config.deviceId, repository, files, cryptography, trace)
    private val joint = JointOpening(http, repository, update, files, cryptography, entropy, trace)
    private val contributions = mutableMapOf<String, PendingContribution>()
    private val declines = mutableMapOf<String, String>()

    private var selected: JsonObject? = null
    private var opening: LocalOpening? = null

    private val opened: LocalOpenedFile?
        get() = files.current

    fun request(documentId: String, versionNumber: Long, intent: String = "open") {
        check(opening == null && opened == null) { "Cierre la apertura anterior." }
        val directOpening = intent == "open"
        val context = repository.access(documentId, versionNumber, intent, directOpening)
        if (!repository.hasLocalShare(context)) throw ClientProblem(NOT_A_RECIPIENT)
        val version = repository.version(documentId, versionNumber)
        try {
            val trust = repository.trust(DocumentContexts.currentDevices(context))
            if (direct.verifiedMode(version, repository.atUse(context, trust)) == "direct") {
                if (intent != "open") throw ClientProblem("En modo directo no hay rotación: publique una versión nueva.")
                selected = null
                direct.open(documentId, versionNumber, context, version, trust)
                return
            }
            val state = objectAt(context, "version").text("state")
            if (intent != "rotate" && state != "current") throw ClientProblem("Esta versión no admite la finalidad solicitada.")
            val protocol = DocumentRequestProtocol(config, identity, clock, cryptography, entropy, trace)
            val local = protocol.prepare(documentId, versionNumber, intent, context, version, repository.atUse(context, trust))
            opening = local
            selected = null
            update { it.copy(selectedRequest = null, pendingRequestId = local.id, canOpen = false, canContribute = false, canDecline = false, message = "Solicitud ${local.id} preparada. Actualizar recupera una respuesta perdida.") }
            val response = http.json("POST", "/access-requests", local.body, local.action)
            require(response.id("request_id") == local.id)
            select(response)
        } finally { version.envelope.fill(0) }
    }

    fun inspect(requestId: String) {
        Encoding.hex(requestId, 16)
        val response = http.json("GET", "/access-requests/$requestId")
        require(response.id("request_id") == requestId)
        select(response)
    }

    private fun select(response: JsonObject) {
        val item = AccessResponses.item(response)
        selected = response
        var canContribute = false
        var canDecline = false
        if (item.state == "pending" && item.expiresAt > clock.seconds()) {
            val context = repository.access(item.documentId, item.version, item.intent)
            require(context.id("case_id") == response.id("case_id"))
            require(context.revision("permission_revision") == response.revision("permission_revision"))
            canDecline = item.decisions.any { it.personId == config.personId && it.decision == "pending" }
            canContribute = repository.hasLocalShare(context) && canDecline
        }
        opening?.takeIf { it.id == item.id && item.state != "pending" }?.let { closeOpening() }
        if (opened?.pendingRequest == item.id && item.state in listOf("canceled", "expired")) clearFile()
        val message = if (canDecline && !canContribute) {
            "Este dispositivo no tiene la parte inicial del documento. Puede rechazar la solicitud."
        } else "Solicitud ${item.id}: ${item.state}. Confirme destinatario y documento antes de aportar."
        val ownsPendingOpening = opening?.id == item.id && item.state == "pending"
        val awaitsCompletion = opened?.pendingRequest == item.id
        update { it.copy(selectedRequest = item, canOpen = ownsPendingOpening || awaitsCompletion, canContribute = canContribute, canDecline = canDecline, message = message) }
    }

    fun refresh() {
        expire()
        val localOpening = opening
        val requestId = localOpening?.id ?: opened?.pendingRequest ?: selected?.id("request_id") ?: error("No hay una solicitud seleccionada.")
        try { inspect(requestId) } catch (failure: HttpFailure) {
            if (localOpening == null || failure.status != 404 || localOpening.id != requestId) throw failure
            // The request was never stored remotely: resend it with the same action.
            val response = http.json("POST", "/access-requests", localOpening.body, localOpening.action)
            require(response.id("request_id") == requestId)
            select(response)
        }
    }

    fun poll() {
        val requestId = opening?.id ?: opened?.pendingRequest ?: selected?.id("request_id") ?: return
        try { inspect(requestId) } catch (failure: HttpFailure) {
            if (opening?.id != requestId || failure.status != 404) throw failure
        }
    }

    fun contribute(confirmDeviceId: String, confirmRequestId: String) {
        val response = checkNotNull(selected)
        val original = AccessResponses.item(response)
        require(original.id == confirmRequestId && original.requesterDeviceId == confirmDeviceId)
        inspect(original.id)
        val current = checkNotNull(selected)
        val item = AccessResponses.item(current)
        requireUnchangedRequest(current, response, item, original)
        val context = repository.access(item.documentId, item.version, item.intent)
        if (!repository.hasLocalShare(context)) throw IllegalArgumentException("Este dispositivo no tiene una parte admitida.")
        require(context.id("case_id") == current.id("case_id"))
        require(context.revision("permission_revision") == current.revision("permission_revision"))
        val pending = contributions.getOrPut(item.id) {
            val version = repository.version(item.documentId, item.version)
            val accepted = repository.acceptedShare(context)
            try {
                val trust = repository.trust(DocumentContexts.currentDevices(context))
                val serviceId = Encoding.hex(config.serviceId, 32)
                val caseId = Encoding.hex(current.id("case_id"), 16)
                val permissionRevision = current.revision("permission_revision")
                val intentActionId = Encoding.hex(current.id("intent_action_id"), 16)
                val intentCode = if (item.intent == "open") 1 else 2
                val intentSignature = Encoding.base64(current.text("intent_signature"), SignatureProfiles.SIGNATURE_MAX_BYTES)
                val signedRequest = Encoding.base64(current.text("signed_request"), SignatureProfiles.ACCESS_REQUEST_V2_BYTES)
                val atUseTrust = repository.atUse(context, trust)
                val wire = trace.measure(TraceFlow.ABRIR, DocumentTrace.CONTRIBUTE, DocumentTrace.HPKE_SIGNED, DocumentTrace.HPKE_STANDARD, DocumentTrace::contributed) {
                    cryptography.contribute(identity, serviceId, caseId, permissionRevision, intentActionId, intentCode, intentSignature, signedRequest, version, atUseTrust, true, accepted)
                }
                PendingContribution(entropy.action(), buildJsonObject { put("signed_contribution", Encoding.base64(wire)) }.toString().encodeToByteArray())
            } finally {
                version.envelope.fill(0)
                accepted?.packet?.fill(0)
            }
        }
        http.json("PUT", "/access-requests/${item.id}/contributions/${config.personId}", pending.body, pending.action)
        inspect(item.id)
    }

    private fun requireUnchangedRequest(current: JsonObject, previous: JsonObject, item: AccessItem, original: AccessItem) {
        if (current.text("signed_request") != previous.text("signed_request") ||
            current.text("intent_signature") != previous.text("intent_signature") ||
            current.id("case_id") != previous.id("case_id") ||
            current.revision("permission_revision") != previous.revision("permission_revision") ||
            item.id != original.id || item.requesterDeviceId != original.requesterDeviceId ||
            item.state != "pending" || item.intent != original.intent
        ) throw IllegalArgumentException("La solicitud cambió. Revise sus datos y confirme de nuevo.")
    }

    fun decline(requestId: String) {
        require(selected?.id("request_id") == requestId) { "Revise la solicitud antes de rechazarla." }
        inspect(requestId)
        val item = AccessResponses.item(checkNotNull(selected))
        require(item.state == "pending" && item.expiresAt > clock.seconds())
        require(item.decisions.any { it.personId == config.personId && (it.decision == "pending" || it.decision == "declined" && requestId in declines) })
        val action = declines.getOrPut(requestId) { entropy.action() }
        http.json("PUT", "/access-requests/$requestId/decisions/${config.personId}", """{"decision":"decline"}""".encodeToByteArray(), action)
        inspect(requestId)
    }

    fun open() {
        expire()
        opened?.takeIf { it.pendingRequest != null }?.let { selected = files.finish(it); return }
        val local = opening ?: error("Se perdió la clave temporal; cree otra solicitud.")
        inspect(local.id)
        val item = AccessResponses.item(checkNotNull(selected))
        require(item.state == "pending" && item.requesterDeviceId == config.deviceId)
        val context = repository.access(item.documentId, item.version, item.intent)
        require(context.id("case_id") == checkNotNull(selected).id("case_id"))
        require(context.revision("permission_revision") == checkNotNull(selected).revision("permission_revision"))
        val ready = joint.gather(local, item, context) ?: return
        try {
            joint.open(local, ready)
            closeOpening()
            selected = files.finish(checkNotNull(opened))
        } catch (failure: Exception) {
            if (opened == null) {
                closeOpening()
                try {
                    http.json("POST", "/access-requests/${local.id}/cancellation", action = local.cancellationAction)
                } catch (e: Exception) {
                    // Remote cancellation is best effort; the original failure is rethrown.
                }
            }
            throw failure
        }
    }

    private fun cancellationRequestId(): String {
        return opening?.id ?: opened?.pendingRequest ?: run {
            val response = selected ?: error("No hay una apertura seleccionada.")
            require(response.id("requester_device_id") == config.deviceId)
            response.id("request_id")
        }
    }

    fun cancel() {
        if (opening == null && opened?.sharingMode == "direct") {
            clearFile()
            update { it.copy(message = "Material local eliminado.") }
            return
        }
        val requestId = cancellationRequestId()
        try {
            val response = http.json("POST", "/access-requests/$requestId/cancellation", action = opening?.cancellationAction ?: entropy.action())
            require(response.id("request_id") == requestId)
            selected = response
        } finally {
            closeOpening()
            clearFile()
            update { it.copy(canOpen = false, canContribute = false, canDecline = false, message = "Material local eliminado. Consulte la solicitud para confirmar el cierre remoto.") }
        }
    }

    fun export(write: (String, String, ByteArray) -> Unit) = files.export(write)
    fun clearFile() = files.clear(opening?.id)
    fun rotationCase(): String = files.rotationCase()

    fun rotate(publish: (String, Long, String, String, String, ByteArray) -> Unit) = files.rotate(opening?.id, publish)

    private fun closeOpening() {
        val local = opening ?: return
        opening = null
        cryptography.closeOpening(local.handle)
        local.body.fill(0)
        update { it.copy(pendingRequestId = opened?.pendingRequest) }
    }

    // An opening lapses at its expiry time or after 15 minutes of monotonic time.
    private fun openingExpired(local: LocalOpening) = clock.seconds() >= local.expires || clock.monotonicNanos() - local.started >= OPENING_LIFETIME_NANOS

    fun expire() {
        opening?.takeIf { openingExpired(it) }?.let {
            closeOpening()
            update { view -> view.copy(canOpen = false, message = "La apertura venció; se eliminó su clave temporal.") }
        }
        if (files.completionExpired(clock.seconds())) clearFile()
    }

    fun clear() { try { closeOpening() } finally { try { clearFile() } finally { contributions.values.forEach { it.body.fill(0) }; contributions.clear(); declines.clear(); selected = null } } }
}
