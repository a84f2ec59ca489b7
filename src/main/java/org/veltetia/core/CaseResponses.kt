/*
 * Parses server JSON into checked domain objects and builds UTF-8 JSON request bodies. Each parser
 * reads fields through JsonObject helpers and then applies require checks. A malformed or
 * inconsistent response therefore throws IllegalArgumentException instead of returning a value.
 * The builders return encoded bytes ready to send, and case creation and policy updates share the
 * same policy fields.
 */
package org.veltetia.core

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import kotlinx.serialization.json.JsonPrimitive

object CaseResponses {
    fun me(json: JsonObject, config: ProfileConfig): PersonEntry {
        // Rejects a response that describes another device, then also requires the returned person
        // to match the configured profile.
        require(json.id("device_id") == config.deviceId)
        return person(json.objectAt("person")).also { require(it.personId == config.personId) }
    }

    fun person(json: JsonObject) = PersonEntry(
        personId = json.id("person_id"),
        displayName = json.text("display_name"),
        kind = json.text("kind"),
        admin = json.getValue("admin").jsonPrimitive.boolean,
        signatureScheme = json.number("signature_scheme").toInt(),
    ).also {
        // Only these two kinds are accepted; any other string fails here.
        require(it.kind == "client" || it.kind == "lawyer")
        require(SignatureProfiles.valid(it.signatureScheme))
    }

    fun case(json: JsonObject) = DocumentContexts.case(json).also {
        val manager =
            requireNotNull(it.managerPersonId)
        // A case must name a manager, and that manager must be one of its lawyers.
        require(manager in it.lawyerPersonIds)
    }
    fun policyRevision(json: JsonObject) = json.objectAt("policy").revision("revision")

    fun global(json: JsonObject) = GlobalPolicyInfo(
        minThreshold = json.number("min_threshold").toInt(),
        maxLawyers = json.number("max_lawyers").toInt(),
        revision = json.revision("revision")
    ).also { require(it.minThreshold in 1..it.maxLawyers && it.maxLawyers <= 255) }

    /**
     * Revision 7 yields the tag "r-7" with the surrounding double quotes included.
     */
    fun etag(revision: Long) = "\"r-$revision\""

    fun caseInput(caseId: String, draft: CaseDraft) = buildJsonObject {
        put("case_id", caseId)
        put("code", draft.code)
        put("manager_person_id", draft.managerPersonId)
        putJsonObject("policy") { policyFields(draft) }
    }.toString().encodeToByteArray()

    fun policyInput(draft: CaseDraft) = buildJsonObject { policyFields(draft) }
        .toString().encodeToByteArray()

    fun casePatch(code: String?, managerPersonId: String?) = buildJsonObject {
        // Null arguments are left out, so passing both as null produces an empty object.
        code?.let { put("code", it) }
        managerPersonId?.let { put("manager_person_id", it) }
    }.toString().encodeToByteArray()

    fun globalInput(minThreshold: Int, maxLawyers: Int) = buildJsonObject {
        put("min_threshold", minThreshold)
        put("max_lawyers", maxLawyers)
    }.toString().encodeToByteArray()

    private fun JsonObjectBuilder.policyFields(draft: CaseDraft) {
        put("client_person_id", draft.clientPersonId)
        putJsonArray("lawyer_person_ids") { draft.lawyerPersonIds.forEach { add(JsonPrimitive(it)) } }
        put("threshold", draft.threshold)
        put("sharing_mode", draft.sharingMode)
    }
}
