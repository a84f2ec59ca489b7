/*
 * Stands in for the service, cases part: the cases with their policies and the firm-wide policy.
 * GET /cases lists every case to an administrator and its own cases to a participant; GET
 * /cases/{id} the same one case. Administrators create cases (POST /cases), patch code and manager
 * (PATCH /cases/{id}) and set the global policy (GET/PUT /policies/global); an administrator or
 * the case's manager puts its policy (PUT /cases/{id}/policy), only an administrator into direct
 * sharing. Updates carry If-Match "r-<revision>" (428 without, 412 stale); every write carries an
 * Idempotency-Key whose repeat with the same request gets the first reply. A policy names a
 * registered client and 1..255 distinct registered lawyers, a threshold of 1..lawyers and stays
 * within the global policy (422 otherwise). The global policy starts at 1 and 16, revision 1.
 */
package org.veltetia.stubs

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import org.veltetia.core.Encoding
import org.veltetia.core.id
import org.veltetia.core.number
import org.veltetia.core.objectAt
import org.veltetia.core.text

class CaseArea(private val service: StandInService) {
    class Policy(val client: String, val lawyers: List<String>, val threshold: Int, val mode: String, val revision: Long)

    class Case(val id: String, var code: String, var manager: String, var policy: Policy) {
        var revision = 1L
        var archived = false
        val participants get() = listOf(policy.client) + policy.lawyers
    }

    class Global(val minThreshold: Int, val maxLawyers: Int, val revision: Long)

    val cases = linkedMapOf<String, Case>()
    var global: Global? = Global(1, 16, 1)
    private val writes = mutableMapOf<String, Pair<ByteArray, Reply>>()

    fun routes(table: RouteTable) {
        table.add("GET", "/cases") { call ->
            val session = service.identity.session(call)
            page(cases.values.filter { visible(it, session.personId) }.map(::caseJson), call)
        }
        table.add("GET", "/cases/{id}") { call -> reply(case(call, call.params[0])) }
        table.add("POST", "/cases") { call -> once(call) { create(call) } }
        table.add("PATCH", "/cases/{id}") { call -> once(call) { patch(call) } }
        table.add("PUT", "/cases/{id}/policy") { call -> once(call) { putPolicy(call) } }
        table.add("GET", "/policies/global") { call ->
            service.identity.session(call)
            reply(global ?: throw ServiceFailure(503, "global_policy_not_configured"))
        }
        table.add("PUT", "/policies/global") { call -> once(call) { putGlobal(call) } }
    }

    /** The case [id] as the call's person may see it: an administrator any, a participant its own. */
    fun case(call: Call, id: String): Case {
        val session = service.identity.session(call)
        return cases[id]?.takeIf { visible(it, session.personId) } ?: throw ServiceFailure(404, "case_not_found")
    }

    private fun visible(case: Case, person: String) = admin(person) || person in case.participants

    private fun admin(person: String) = service.identity.people[person]?.admin == true

    private fun requireAdmin(call: Call): IdentityArea.Session =
        service.identity.session(call).also { if (!admin(it.personId)) throw ServiceFailure(403, "admin_required") }

    private fun once(call: Call, write: () -> Reply): Reply {
        val key = call.header("Idempotency-Key")?.also { Encoding.hex(it, 16) } ?: throw ServiceFailure(400, "idempotency_key_required")
        val request = StandInCrypto.sha3(call.params.joinToString("/").encodeToByteArray(), call.body)
        writes[key]?.let { (seen, reply) ->
            if (seen.contentEquals(request)) return reply
            throw ServiceFailure(422, "idempotency_key_reused")
        }
        return write().also { writes[key] = request to it }
    }

    private fun ifMatch(call: Call, revision: Long) {
        val tag = call.header("If-Match") ?: throw ServiceFailure(428, "precondition_required")
        if (tag != "\"r-$revision\"") throw ServiceFailure(412, "revision_mismatch")
    }

    private fun create(call: Call): Reply {
        requireAdmin(call)
        val body = call.json()
        val id = body.id("case_id")
        if (id in cases) throw ServiceFailure(409, "case_exists")
        val case = Case(id, code(body.text("code")), body.id("manager_person_id"), policy(body.objectAt("policy"), 1))
        if (case.manager !in case.policy.lawyers) throw ServiceFailure(422, "manager_not_lawyer")
        cases[id] = case
        return reply(case, 201)
    }

    private fun patch(call: Call): Reply {
        requireAdmin(call)
        val case = case(call, call.params[0])
        ifMatch(call, case.revision)
        val body = call.json()
        val manager = if ("manager_person_id" in body) body.id("manager_person_id") else case.manager
        val code = if ("code" in body) code(body.text("code")) else case.code
        if (manager !in case.policy.lawyers) throw ServiceFailure(422, "manager_not_lawyer")
        case.manager = manager
        case.code = code
        case.revision++
        return reply(case)
    }

    private fun putPolicy(call: Call): Reply {
        val session = service.identity.session(call)
        val case = case(call, call.params[0])
        if (!admin(session.personId) && session.personId != case.manager) throw ServiceFailure(403, "policy_forbidden")
        ifMatch(call, case.policy.revision)
        val policy = policy(call.json(), case.policy.revision + 1)
        if (policy.mode == "direct" && case.policy.mode != "direct" && !admin(session.personId)) throw ServiceFailure(403, "admin_required")
        if (case.manager !in policy.lawyers) throw ServiceFailure(422, "manager_not_lawyer")
        case.policy = policy
        case.revision++
        return reply(case)
    }

    private fun putGlobal(call: Call): Reply {
        requireAdmin(call)
        val current = global ?: throw ServiceFailure(503, "global_policy_not_configured")
        ifMatch(call, current.revision)
        val body = call.json()
        val min = body.number("min_threshold").toInt()
        val max = body.number("max_lawyers").toInt()
        if (min !in 1..max || max > 255) throw ServiceFailure(422, "policy_invalid")
        return reply(Global(min, max, current.revision + 1).also { global = it })
    }

    private fun code(code: String) = code.takeIf { it.isNotBlank() && it.codePointCount(0, it.length) <= 64 }
        ?: throw ServiceFailure(422, "code_invalid")

    private fun policy(body: JsonObject, revision: Long): Policy {
        val lawyers = body.getValue("lawyer_person_ids").jsonArray.map { it.jsonPrimitive.content.also { id -> Encoding.hex(id, 16) } }
        val mode = body["sharing_mode"]?.takeIf { it != JsonNull }?.jsonPrimitive?.content ?: "joint"
        val policy = Policy(body.id("client_person_id"), lawyers, body.number("threshold").toInt(), mode, revision)
        val people = service.identity.people
        val limits = global
        val valid = people[policy.client]?.kind == "client" && lawyers.all { people[it]?.kind == "lawyer" } &&
            lawyers.size in 1..255 && lawyers.distinct().size == lawyers.size && policy.threshold in 1..lawyers.size &&
            mode in listOf("joint", "direct") &&
            (limits == null || lawyers.size <= limits.maxLawyers && (mode == "direct" || policy.threshold >= limits.minThreshold))
        if (!valid) throw ServiceFailure(422, "policy_invalid")
        return policy
    }

    fun caseJson(case: Case): JsonObject = buildJsonObject {
        put("case_id", case.id)
        put("code", case.code)
        put("revision", case.revision)
        put("archived", case.archived)
        put("manager_person_id", case.manager)
        putJsonObject("policy") {
            put("revision", case.policy.revision)
            putJsonObject("participants") {
                put("client_person_id", case.policy.client)
                put("lawyer_person_ids", JsonArray(case.policy.lawyers.map(::JsonPrimitive)))
                put("threshold", case.policy.threshold)
                put("sharing_mode", case.policy.mode)
            }
        }
    }

    private fun reply(case: Case, status: Int = 200) = Reply(status, caseJson(case).toString().encodeToByteArray())

    private fun reply(global: Global) = json {
        put("min_threshold", global.minThreshold)
        put("max_lawyers", global.maxLawyers)
        put("revision", global.revision)
    }
}
