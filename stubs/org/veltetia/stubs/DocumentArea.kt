/*
 * Stands in for the service, documents part: encryption contexts, documents and their versions,
 * sealed uploads with their receipts, verification contexts and envelopes. Only a case's
 * participants reach its documents.
 * An upload (POST /cases/{id}/documents for version 1, POST /documents/{id}/versions after) is
 * stored only if its envelope (DocumentFormats) names the session's person and device as author
 * with its key and profile, the case's sharing mode, threshold and recipients (client then lawyers,
 * each with one of its active devices, in share order) with one packet each, carries the next
 * version of a new or own document, and its envelope and Sdoc-Upload-Signature verify under the
 * session device's key for the case revision in Sdoc-Case-Revision (422 otherwise, 409 for a stale
 * revision or version). The Idempotency-Key is the upload id: a repeat of the same envelope from
 * the same device gets the stored receipt. `unavailable` makes the next uploads answer 503, as a
 * service under maintenance would.
 */
package org.veltetia.stubs

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import org.veltetia.core.Encoding
import org.veltetia.core.text

class DocumentArea(private val service: StandInService) {
    class Version(
        val number: Long,
        val envelope: ByteArray,
        val manifestHash: ByteArray,
        val uploaderDeviceId: String,
        val manifestDevices: List<String>,
        val admittedAt: Long,
    ) {
        val envelopeHash: ByteArray = StandInCrypto.sha3(envelope)
    }

    class Document(val id: String, val caseId: String, val owner: String) {
        val versions = mutableListOf<Version>()
    }

    class Upload(val id: String, val deviceId: String, val document: Document, val version: Version)

    val documents = linkedMapOf<String, Document>()
    val uploads = linkedMapOf<String, Upload>()
    var unavailable = 0
    private val serviceBytes = Encoding.hex(service.settings.serviceId, 32)

    fun routes(table: RouteTable) {
        table.add("GET", "/cases/{id}/encryption-context") { call -> encryptionContext(participantCase(call, call.params[0])) }
        table.add("GET", "/cases/{id}/documents") { call ->
            val case = participantCase(call, call.params[0])
            page(documents.values.filter { it.caseId == case.id }.map(::documentJson), call)
        }
        table.add("GET", "/documents/{id}") { call -> reply(documentJson(document(call, call.params[0]))) }
        table.add("POST", "/cases/{id}/documents") { call -> upload(call, participantCase(call, call.params[0]), null) }
        table.add("POST", "/documents/{id}/versions") { call ->
            val document = document(call, call.params[0])
            upload(call, service.cases.cases.getValue(document.caseId), document)
        }
        table.add("GET", "/uploads/{id}") { call ->
            val session = service.identity.session(call)
            reply(receipt(uploads[call.params[0]]?.takeIf { it.deviceId == session.deviceId } ?: throw ServiceFailure(404, "upload_not_found")))
        }
        table.add("GET", "/documents/{id}/versions/{v}/verification-context") { call -> verificationContext(version(call)) }
        table.add("GET", "/documents/{id}/versions/{v}/envelope") { call -> Reply(200, version(call).envelope, "application/octet-stream") }
    }

    /** A case the call's person takes part in. */
    fun participantCase(call: Call, id: String): CaseArea.Case {
        val session = service.identity.session(call)
        return service.cases.cases[id]?.takeIf { session.personId in it.participants } ?: throw ServiceFailure(404, "case_not_found")
    }

    fun document(call: Call, id: String): Document {
        val document = documents[id] ?: throw ServiceFailure(404, "document_not_found")
        participantCase(call, document.caseId)
        return document
    }

    private fun version(call: Call): Version =
        document(call, call.params[0]).versions.getOrNull((call.params[1].toLongOrNull() ?: 0).toInt() - 1)
            ?: throw ServiceFailure(404, "version_not_found")

    fun active(device: IdentityArea.Device) = !service.identity.revoked(device)

    /** A device as the client reads it (DocumentContexts.device). */
    fun deviceJson(device: IdentityArea.Device): JsonObject = buildJsonObject {
        put("person_id", device.personId)
        put("device_id", device.id)
        put("label", device.request.text("label"))
        put("device_class", device.request.text("device_class"))
        put("state", if (active(device)) "active" else "revoked")
        putJsonObject("certificates") {
            put("receiving_public_key", Encoding.base64(device.receiving))
            put("signing_key_hash", Encoding.hex(StandInCrypto.sha3(device.spki)))
            put("signing_certificate_der", Encoding.base64(device.certificates[0].second))
            put("receiving_certificate_der", Encoding.base64(device.certificates[1].second))
        }
    }

    private fun activeDevices(person: String) = service.identity.devices.values.filter { it.personId == person && active(it) }

    private fun encryptionContext(case: CaseArea.Case): Reply {
        val policy = case.policy
        val global = service.cases.global
        val valid = global != null && policy.lawyers.size <= global.maxLawyers && (policy.mode == "direct" || policy.threshold >= global.minThreshold)
        return reply(buildJsonObject {
            put("case_id", case.id)
            put("expires_at", service.now() + 60)
            put("case_revision", case.revision)
            putJsonObject("policy") {
                put("state", if (valid && !case.archived) "valid" else "blocked")
                put("min_threshold", global?.minThreshold ?: 1)
                put("max_lawyers", global?.maxLawyers ?: 255)
                put("participants", (service.cases.caseJson(case).getValue("policy") as JsonObject).getValue("participants"))
            }
            put("participants", JsonArray(case.participants.mapIndexed { index, person ->
                buildJsonObject {
                    put("person_id", person)
                    put("kind", if (index == 0) "client" else "lawyer")
                    put("share_index", maxOf(index, 1))
                    put("devices", JsonArray(activeDevices(person).take(2).map(::deviceJson)))
                }
            }))
        })
    }

    private fun upload(call: Call, case: CaseArea.Case, existing: Document?): Reply {
        val session = service.identity.session(call)
        val uploadId = call.header("Idempotency-Key")?.also { Encoding.hex(it, 16) } ?: throw ServiceFailure(400, "idempotency_key_required")
        uploads[uploadId]?.let { stored ->
            if (stored.deviceId == session.deviceId && stored.version.envelope.contentEquals(call.body)) return reply(receipt(stored))
            throw ServiceFailure(409, "upload_conflict")
        }
        if (unavailable > 0) {
            unavailable--
            throw ServiceFailure(503, "service_unavailable")
        }
        if (case.archived || call.header("Sdoc-Case-Revision") != case.revision.toString()) throw ServiceFailure(409, "case_revision_stale")
        val device = service.identity.devices.getValue(session.deviceId)
        val envelope = try {
            DocumentFormats.Envelope(call.body)
        } catch (_: RuntimeException) {
            throw ServiceFailure(422, "envelope_invalid")
        }
        val m = envelope.manifest
        val documentId = Encoding.hex(m.documentId)
        val version = (existing?.versions?.size ?: 0) + 1L
        if (existing == null && documentId in documents || existing != null && (existing.id != documentId || existing.owner != session.personId) ||
            m.version != version
        ) throw ServiceFailure(409, "version_conflict")
        val policy = case.policy
        val recipients = m.recipients.mapIndexed { index, r ->
            val recipient = service.identity.devices[Encoding.hex(r.device)]
            val ok = recipient != null && active(recipient) && recipient.personId == case.participants.getOrNull(index) &&
                Encoding.hex(r.person) == recipient.personId && r.keyHash.contentEquals(StandInCrypto.sha3(recipient.spki)) &&
                r.receiving.contentEquals(recipient.receiving) && r.kind == (if (index == 0) 1 else 2) && r.share == maxOf(index, 1) &&
                envelope.packets[index].let { it.person.contentEquals(r.person) && it.device.contentEquals(r.device) && it.role == r.kind && it.index == r.share }
            if (!ok) throw ServiceFailure(422, "recipients_invalid")
            recipient!!.id
        }
        val signature = Encoding.base64(call.header("Sdoc-Upload-Signature") ?: "", 384)
        val valid = recipients.size == case.participants.size && session.deviceId in recipients &&
            Encoding.hex(m.authorPerson) == session.personId && Encoding.hex(m.authorDevice) == device.id &&
            m.authorKeyHash.contentEquals(StandInCrypto.sha3(device.spki)) && m.profile == StandInCrypto.profileOf(device.spki) &&
            m.mode == (if (policy.mode == "direct") 2 else 1) && m.threshold == (if (policy.mode == "direct") 1 else policy.threshold) &&
            envelope.verify(device.spki) && StandInCrypto.verify(
                device.spki, signature,
                DocumentFormats.uploadMessage(serviceBytes, Encoding.hex(case.id, 16), case.revision, Encoding.hex(uploadId, 16), call.body),
            )
        if (!valid) throw ServiceFailure(422, "envelope_invalid")
        val document = existing ?: Document(documentId, case.id, session.personId).also { documents[it.id] = it }
        val stored = Version(version, call.body, m.hash, device.id, recipients, service.now()).also { document.versions += it }
        val upload = Upload(uploadId, device.id, document, stored).also { uploads[it.id] = it }
        return reply(receipt(upload), 201)
    }

    fun documentJson(document: Document) = buildJsonObject {
        put("document_id", document.id)
        put("case_id", document.caseId)
        put("owner_person_id", document.owner)
        put("current_version", document.versions.size)
    }

    private fun versionJson(document: Document, version: Version) = buildJsonObject {
        put("document_id", document.id)
        put("version", version.number)
        put("envelope_bytes", version.envelope.size)
        put("manifest_hash", Encoding.hex(version.manifestHash))
        put("envelope_hash", Encoding.hex(version.envelopeHash))
    }

    private fun receipt(upload: Upload) = buildJsonObject {
        put("upload_id", upload.id)
        put("device_id", upload.deviceId)
        put("document", documentJson(upload.document))
        put("version", versionJson(upload.document, upload.version))
    }

    private fun verificationContext(version: Version): Reply {
        val document = documents.values.single { version in it.versions }
        return reply(buildJsonObject {
            put("version", versionJson(document, version))
            put("uploader_device_id", version.uploaderDeviceId)
            put("manifest_devices", JsonArray(version.manifestDevices.map { deviceJson(service.identity.devices.getValue(it)) }))
            put("admitted_at", version.admittedAt)
        })
    }
}
