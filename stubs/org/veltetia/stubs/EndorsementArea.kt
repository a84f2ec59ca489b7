/*
 * Stands in for the service, endorsement part: endorsement listings of a version and the endorsements signed over it.
 * The required signers of a version are its case's client and manager (roles client and lawyer).
 * PUT /documents/{id}/versions/{v}/endorsements/{person} admits the session person's own SDEN of
 * the current version (DocumentFormats) once it verifies under the session device's key for the
 * person's role (422 otherwise) and commits to the same content as the other admitted one (409
 * commit_mismatch otherwise); a repeat with the same Idempotency-Key and SDEN gets the stored
 * endorsement, any other second one 409 state_conflict. The author's endorsement made at upload
 * arrives the same way, sent by the library once its upload is published. `unavailable` makes the
 * next PUTs answer 503, as a service under maintenance would.
 */
package org.veltetia.stubs

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.veltetia.core.Encoding
import org.veltetia.core.text

class EndorsementArea(private val service: StandInService) {
    /** An admitted endorsement: its PUT's Idempotency-Key, the SDEN, the signing device and the admission time. */
    class Admitted(val key: String, val sden: ByteArray, val device: IdentityArea.Device, val role: Int, val time: Long)

    /** Admitted endorsements by "document/version", then by person. */
    val admitted = mutableMapOf<String, LinkedHashMap<String, Admitted>>()
    var unavailable = 0

    private class Target(val document: DocumentArea.Document, val version: DocumentArea.Version, val case: CaseArea.Case) {
        val admittedKey = "${document.id}/${version.number}"
        val signers = mapOf(case.policy.client to 1, case.manager to 2)
    }

    fun routes(table: RouteTable) {
        table.add("GET", "/documents/{id}/versions/{v}/endorsements") { call -> listing(target(call)) }
        table.add("PUT", "/documents/{id}/versions/{v}/endorsements/{person}") { call -> put(call, target(call)) }
    }

    private fun target(call: Call): Target {
        val document = service.documents.document(call, call.params[0])
        val version = document.versions.getOrNull((call.params[1].toLongOrNull() ?: 0).toInt() - 1)
            ?: throw ServiceFailure(404, "version_not_found")
        return Target(document, version, service.cases.cases.getValue(document.caseId))
    }

    private fun role(code: Int) = if (code == 1) "client" else "lawyer"

    private fun listing(target: Target): Reply {
        val mode = DocumentFormats.Envelope(target.version.envelope).mode
        return reply(buildJsonObject {
            put("document_id", target.document.id)
            put("version", target.version.number)
            put("sharing_mode", if (mode == 1) "joint" else "direct")
            put("required", JsonArray(target.signers.map { (person, role) ->
                buildJsonObject {
                    put("person_id", person)
                    put("role", role(role))
                    put("display_name", service.identity.people[person]?.name)
                    put("signature_profile", service.identity.people[person]?.scheme)
                }
            }))
            put("endorsed", JsonArray(admitted[target.admittedKey].orEmpty().map { (person, it) -> endorsementJson(person, it) }))
        })
    }

    private fun endorsementJson(person: String, admitted: Admitted) = buildJsonObject {
        put("signed_endorsement", Encoding.base64(admitted.sden))
        put("person_id", person)
        put("device_id", admitted.device.id)
        put("role", role(admitted.role))
        put("signature_profile", admitted.sden[13].toInt())
        put("server_time", admitted.time)
        put("signing_certificate_der", Encoding.base64(admitted.device.certificates[0].second))
        put("display_name", service.identity.people[person]?.name)
    }

    private fun put(call: Call, target: Target): Reply {
        val session = service.identity.session(call)
        val person = call.params[2]
        if (person != session.personId) throw ServiceFailure(403, "forbidden")
        val role = target.signers[person] ?: throw ServiceFailure(403, "signer_not_required")
        val key = call.header("Idempotency-Key")?.also { Encoding.hex(it, 16) } ?: throw ServiceFailure(400, "idempotency_key_required")
        if (target.version.number != target.document.versions.size.toLong()) throw ServiceFailure(409, "version_not_current")
        val sden = Encoding.base64(call.json().text("signed_endorsement"), 605)
        val stored = admitted.getOrPut(target.admittedKey) { linkedMapOf() }
        stored[person]?.let {
            if (it.key == key && it.sden.contentEquals(sden)) return reply(endorsementJson(person, it))
            throw ServiceFailure(409, "state_conflict")
        }
        if (unavailable > 0) {
            unavailable--
            throw ServiceFailure(503, "service_unavailable")
        }
        val device = service.identity.devices.getValue(session.deviceId)
        val endorsement = runCatching { DocumentFormats.Endorsement(sden) }.getOrNull()
        val valid = endorsement != null && Encoding.hex(endorsement.person) == person && Encoding.hex(endorsement.device) == device.id &&
            endorsement.role == role && service.documents.active(device) &&
            endorsement.verify(DocumentFormats.Envelope(target.version.envelope), device.spki)
        if (!valid) throw ServiceFailure(422, "endorsement_invalid")
        if (stored.values.any { !DocumentFormats.Endorsement(it.sden).commit.contentEquals(endorsement!!.commit) }) {
            throw ServiceFailure(409, "commit_mismatch")
        }
        val entry = Admitted(key, sden, device, role, service.now()).also { stored[person] = it }
        return reply(endorsementJson(person, entry))
    }
}
