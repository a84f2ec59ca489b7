/*
 * Stands in for the service, access part: access contexts, access requests, contributions, decisions, completion and cancellation.
 * - GET /documents/{id}/versions/{v}/access-context: the version's state (current; policy_stale
 *   once the case's recipients, threshold or mode differ from its manifest; superseded by a later
 *   version), the case's permission revision (its policy revision), the manifest's threshold, one
 *   "manifest" delivery per manifest recipient, one "delivery" per share a device accepted through
 *   recovery, and the active devices of the manifest's persons and the case's participants.
 * - POST /access-requests stores a joint request only if its SDAR (DocumentFormats) is the
 *   session device's, signed by it with an intent signature over the Idempotency-Key, for this
 *   service, the body's case, current permission revision and intent, and a version that admits
 *   the intent; the key comes back as intent_action_id and its repeat gets the stored record.
 *   Every manifest recipient has a decision (pending with its manifest device, contributed with the
 *   contributing device, or declined).
 * - A request is seen by its requester and the persons of its decisions; a pending one becomes
 *   expired at expires_at. A person puts its own contribution (an SDAC of this request signed by
 *   the session device) or its decline; only the requester's device reads contributions, completes
 *   (with the client and `threshold` lawyers contributed) or cancels.
 */
package org.veltetia.stubs

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import org.veltetia.core.Encoding
import org.veltetia.core.revision
import org.veltetia.core.text

class AccessArea(private val service: StandInService) {
    class Decision(var deviceId: String, var decision: String = "pending")

    class Request(
        val id: String,
        val action: String,
        val document: DocumentArea.Document,
        val version: DocumentArea.Version,
        /** The SDAR as stored and relayed (a test may alter it). */
        val signedRequest: ByteArray,
        val body: JsonObject,
        val personId: String,
        val deviceId: String,
        val created: Long,
        val expires: Long,
        val threshold: Int,
        val decisions: Map<String, Decision>,
    ) {
        var state = "pending"
        val contributions = mutableMapOf<String, String>()
    }

    val requests = linkedMapOf<String, Request>()
    private val serviceBytes = Encoding.hex(service.settings.serviceId, 32)

    fun routes(table: RouteTable) {
        table.add("GET", "/documents/{id}/versions/{v}/access-context") { call -> accessContext(call) }
        table.add("POST", "/access-requests") { call -> create(call) }
        table.add("GET", "/access-requests") { call ->
            val session = service.identity.session(call)
            page(requests.values.filter { visible(it, session.personId) }.map(::record), call)
        }
        table.add("GET", "/access-requests/{id}") { call -> reply(request(call)) }
        table.add("PUT", "/access-requests/{id}/contributions/{person}") { call -> contribute(call) }
        table.add("GET", "/access-requests/{id}/contributions/{person}") { call ->
            val request = requesterOnly(call)
            val contribution = request.contributions[call.params[1]] ?: throw ServiceFailure(404, "contribution_not_found")
            json {
                put("person_id", call.params[1])
                put("device_id", request.decisions.getValue(call.params[1]).deviceId)
                put("signed_contribution", contribution)
            }
        }
        table.add("PUT", "/access-requests/{id}/decisions/{person}") { call -> decline(call) }
        table.add("POST", "/access-requests/{id}/completion") { call -> complete(call) }
        table.add("POST", "/access-requests/{id}/cancellation") { call ->
            val request = requesterOnly(call)
            if (request.state != "canceled") {
                if (request.state != "pending") throw ServiceFailure(409, "request_not_pending")
                request.state = "canceled"
            }
            reply(request)
        }
    }

    private fun manifest(version: DocumentArea.Version) = DocumentFormats.Envelope(version.envelope).manifest

    /** current, policy_stale or superseded. */
    private fun state(document: DocumentArea.Document, version: DocumentArea.Version): String {
        if (version !== document.versions.last()) return "superseded"
        val m = manifest(version)
        val policy = service.cases.cases.getValue(document.caseId).policy
        val same = m.recipients.map { Encoding.hex(it.person) } == listOf(policy.client) + policy.lawyers &&
            m.mode == (if (policy.mode == "direct") 2 else 1) && (m.mode == 2 || m.threshold == policy.threshold)
        return if (same) "current" else "policy_stale"
    }

    private fun version(call: Call, documentId: String, number: Long): Pair<DocumentArea.Document, DocumentArea.Version> {
        val document = service.documents.document(call, documentId)
        return document to (document.versions.getOrNull(number.toInt() - 1) ?: throw ServiceFailure(404, "version_not_found"))
    }

    private fun accessContext(call: Call): Reply {
        val (document, version) = version(call, call.params[0], call.params[1].toLongOrNull() ?: 0)
        if (call.query["intent"] !in listOf("open", "rotate")) throw ServiceFailure(400, "intent_invalid")
        val case = service.cases.cases.getValue(document.caseId)
        val m = manifest(version)
        val persons = (m.recipients.map { Encoding.hex(it.person) } + case.participants).distinct()
        return reply(buildJsonObject {
            putJsonObject("version") {
                put("document_id", document.id)
                put("version", version.number)
                put("state", state(document, version))
                put("manifest_hash", Encoding.hex(version.manifestHash))
                put("distribution_id", Encoding.hex(m.distribution))
            }
            put("expires_at", service.now() + 60)
            put("case_id", case.id)
            put("permission_revision", case.policy.revision)
            put("threshold", m.threshold)
            put("deliveries", JsonArray(m.recipients.map {
                buildJsonObject {
                    put("person_id", Encoding.hex(it.person))
                    put("device_id", Encoding.hex(it.device))
                    put("source", "manifest")
                }
            } + service.recovery.accepted(version).map {
                buildJsonObject {
                    put("person_id", it.batch.personId)
                    put("device_id", it.batch.targetId)
                    put("source", "delivery")
                    put("delivery_batch_id", it.batch.id)
                    put("delivery_item_id", it.id)
                }
            }))
            put("participants", JsonArray(persons.map { person ->
                buildJsonObject {
                    put("person_id", person)
                    val devices = service.identity.devices.values.filter { it.personId == person && service.documents.active(it) }
                    put("devices", JsonArray(devices.map(service.documents::deviceJson)))
                }
            }))
        })
    }

    private fun create(call: Call): Reply {
        val session = service.identity.session(call)
        val action = call.header("Idempotency-Key")?.also { Encoding.hex(it, 16) } ?: throw ServiceFailure(400, "idempotency_key_required")
        val body = call.json()
        val signed = Encoding.base64(body.text("signed_request"), 635)
        requests.values.firstOrNull { it.action == action }?.let { stored ->
            if (stored.deviceId == session.deviceId && stored.signedRequest.contentEquals(signed)) return reply(stored)
            throw ServiceFailure(409, "idempotency_key_reused")
        }
        val request = try {
            DocumentFormats.AccessRequest(signed)
        } catch (_: RuntimeException) {
            throw ServiceFailure(422, "request_invalid")
        }
        val (document, version) = version(call, Encoding.hex(request.documentId), request.version)
        val case = service.cases.cases.getValue(document.caseId)
        val m = manifest(version)
        val intent = body.text("intent")
        val device = service.identity.devices.getValue(session.deviceId)
        if (Encoding.hex(request.person) != session.personId || Encoding.hex(request.device) != session.deviceId ||
            !request.service.contentEquals(serviceBytes) || Encoding.hex(request.case) != body.text("case_id") || case.id != body.text("case_id") ||
            request.permission != body.revision("permission_revision") || request.intent != listOf("open", "rotate").indexOf(intent) + 1 ||
            !request.names(m) || request.expires <= service.now() || request.expires - request.created !in 1..900 ||
            !request.verify(device.spki, Encoding.hex(action, 16), Encoding.base64(body.text("intent_signature"), 384))
        ) throw ServiceFailure(422, "request_invalid")
        if (m.mode == 2) throw ServiceFailure(409, "direct_sharing")
        if (request.permission != case.policy.revision) throw ServiceFailure(409, "permission_revision_stale")
        val admitted = if (intent == "rotate") listOf("current", "policy_stale", "security_hold") else listOf("current")
        if (state(document, version) !in admitted) throw ServiceFailure(409, "version_state")
        val id = Encoding.hex(request.id)
        if (id in requests) throw ServiceFailure(409, "request_exists")
        val decisions = m.recipients.associate { Encoding.hex(it.person) to Decision(Encoding.hex(it.device)) }
        val stored = Request(
            id, action, document, version, signed, body, session.personId, session.deviceId, request.created, request.expires, m.threshold, decisions,
        )
        requests[id] = stored
        return reply(stored, 201)
    }

    /** The request [call] names, as its person may see it, expired at its time. */
    private fun request(call: Call): Request {
        val session = service.identity.session(call)
        return requests[call.params[0]]?.takeIf { visible(it, session.personId) } ?: throw ServiceFailure(404, "request_not_found")
    }

    private fun visible(request: Request, person: String): Boolean {
        if (request.state == "pending" && service.now() >= request.expires) request.state = "expired"
        return request.personId == person || person in request.decisions
    }

    private fun requesterOnly(call: Call): Request =
        request(call).takeIf { it.deviceId == service.identity.session(call).deviceId } ?: throw ServiceFailure(403, "requester_only")

    /** The pending request and the session person's own decision on it, or [done] when already in [decided]. */
    private fun ownDecision(call: Call, decided: String, done: (Request, Decision) -> Boolean): Pair<Request, Decision>? {
        val request = request(call)
        val session = service.identity.session(call)
        if (call.params[1] != session.personId) throw ServiceFailure(403, "person_mismatch")
        val decision = request.decisions[session.personId] ?: throw ServiceFailure(403, "not_a_recipient")
        if (decision.decision == decided && done(request, decision)) return null
        if (request.state != "pending" || decision.decision != "pending") throw ServiceFailure(409, "request_not_pending")
        return request to decision
    }

    private fun contribute(call: Call): Reply {
        val session = service.identity.session(call)
        val text = call.json().text("signed_contribution")
        val (request, decision) = ownDecision(call, "contributed") { request, decision ->
            decision.deviceId == session.deviceId && request.contributions[session.personId] == text
        } ?: return reply(request(call))
        val valid = try {
            val contribution = DocumentFormats.Contribution(Encoding.base64(text, 819))
            contribution.requestHash.contentEquals(StandInCrypto.sha3(request.signedRequest)) &&
                Encoding.hex(contribution.person) == session.personId && Encoding.hex(contribution.device) == session.deviceId &&
                contribution.verify(service.identity.devices.getValue(session.deviceId).spki)
        } catch (_: RuntimeException) {
            false
        }
        if (!valid) throw ServiceFailure(422, "contribution_invalid")
        request.contributions[session.personId] = text
        decision.deviceId = session.deviceId
        decision.decision = "contributed"
        return reply(request)
    }

    private fun decline(call: Call): Reply {
        if (call.json().text("decision") != "decline") throw ServiceFailure(422, "decision_invalid")
        ownDecision(call, "declined") { _, _ -> true }?.let { (_, decision) -> decision.decision = "declined" }
        return reply(request(call))
    }

    private fun complete(call: Call): Reply {
        val request = requesterOnly(call)
        if (request.state == "completed") return reply(request)
        if (request.state != "pending" || call.json()["document_authenticated"]?.jsonPrimitive?.boolean != true) {
            throw ServiceFailure(409, "request_not_pending")
        }
        val contributed = request.decisions.values.map { it.decision == "contributed" }
        if (!contributed.first() || contributed.drop(1).count { it } < request.threshold) throw ServiceFailure(409, "quorum_not_reached")
        request.state = "completed"
        return reply(request)
    }

    /** A request as the client reads it (AccessResponses.item). */
    fun record(request: Request): JsonObject = buildJsonObject {
        put("request_id", request.id)
        put("document_id", request.document.id)
        put("version", request.version.number)
        put("requester_person_id", request.personId)
        put("requester_device_id", request.deviceId)
        put("state", request.state)
        put("expires_at", request.expires)
        put("created_at", request.created)
        put("intent", request.body.text("intent"))
        put("decisions", JsonArray(request.decisions.map { (person, decision) ->
            buildJsonObject {
                put("person_id", person)
                put("device_id", decision.deviceId)
                put("decision", decision.decision)
            }
        }))
        put("signed_request", Encoding.base64(request.signedRequest))
        put("case_id", request.body.text("case_id"))
        put("permission_revision", request.body.text("permission_revision"))
        put("intent_action_id", request.action)
        put("intent_signature", request.body.text("intent_signature"))
    }

    private fun reply(request: Request, status: Int = 200) = reply(record(request), status)
}
