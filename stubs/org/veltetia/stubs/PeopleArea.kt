/*
 * Stands in for the service, people part: registered people (POST and GET /people), their devices
 * (GET /people/{id}/devices, GET /devices/{id}), pending enrollments for the administrators
 * (GET /enrollments?state=pending_approval, 50 a page), enrollment decisions, revocations and
 * their operations. People, enrollments and devices live in IdentityArea; this part keeps the
 * operations and the replies of the mutations by Idempotency-Key.
 *
 * A decision comes from an administrator, or from the enrollment's own person for a link or
 * replace, on a pending enrollment before its expiry; its signature, by the deciding device, is
 * checked over the context StandInCrypto.operationContext(1, ...) rebuilt from the stored
 * enrollment. An administrator revokes any device, a person their own; a revocation succeeds at
 * once (both serials on the CRL). A mutation replayed with its key gets the stored reply; the
 * same key with another request is refused. Devices and operations are also read by a device in
 * provisioning (any session scope).
 */
package org.veltetia.stubs

import java.nio.ByteBuffer
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import org.veltetia.core.Encoding
import org.veltetia.core.optionalId
import org.veltetia.core.text

class PeopleArea(private val service: StandInService) {
    class Operation(val id: String, val personId: String, val kind: String, val state: String, val stage: String)

    private val identity get() = service.identity
    val operations = linkedMapOf<String, Operation>()

    /** Replies of mutations by person and Idempotency-Key, with the request they answered. */
    val replies = mutableMapOf<String, Pair<String, Reply>>()

    fun routes(table: RouteTable) {
        table.add("POST", "/people") { call -> once(call, "people") { register(call) } }
        table.add("GET", "/people") { call -> admin(call); page(identity.people.values.map(::person), call) }
        table.add("GET", "/people/{id}/devices") { call ->
            val session = identity.session(call, normal = false)
            val id = call.params[0]
            if (session.personId != id) admin(call)
            if (id !in identity.people) throw ServiceFailure(404, "person_unknown")
            page(identity.devices.values.filter { it.personId == id }.map(::device), call)
        }
        table.add("GET", "/devices/{id}") { call ->
            identity.session(call, normal = false)
            Reply(200, device(identity.devices[call.params[0]] ?: throw ServiceFailure(404, "device_unknown")).toString().encodeToByteArray())
        }
        table.add("GET", "/enrollments", ::pending)
        table.add("POST", "/enrollments/{id}/decision") { call -> once(call, "decision") { decide(call) } }
        table.add("POST", "/devices/{id}/revocations") { call -> once(call, "revocation") { revoke(call) } }
        table.add("GET", "/operations/{id}") { call ->
            val session = identity.session(call, normal = false)
            val operation = operations[call.params[0]]?.takeIf { it.personId == session.personId || identity.people.getValue(session.personId).admin }
                ?: throw ServiceFailure(404, "operation_unknown")
            operation(operation)
        }
    }

    /** Runs [mutation] once per person and Idempotency-Key; a replay of the same request gets the stored reply. */
    fun once(call: Call, route: String, mutation: () -> Reply): Reply {
        val session = identity.session(call, normal = false)
        val key = session.personId + ":" + (call.header("Idempotency-Key") ?: throw ServiceFailure(400, "idempotency_key_missing"))
        val request = route + call.params + Encoding.hex(StandInCrypto.sha3(call.body))
        replies[key]?.let { (stored, reply) -> return if (stored == request) reply else throw ServiceFailure(409, "idempotency_conflict") }
        return mutation().also { if (it.status in 200..299) replies[key] = request to it }
    }

    fun admin(call: Call) = identity.session(call).also {
        if (!identity.people.getValue(it.personId).admin) throw ServiceFailure(403, "forbidden")
    }

    private fun register(call: Call): Reply {
        admin(call)
        val body = call.json()
        val id = body.text("person_id").also { Encoding.hex(it, 16) }
        val name = body.text("display_name").trim()
        val kind = body.text("kind")
        val scheme = body.getValue("signature_scheme").jsonPrimitive.content.toInt()
        require(name.codePointCount(0, name.length) in 1..120 && kind in listOf("client", "lawyer") && scheme in 1..2)
        body.getValue("verified").jsonPrimitive.boolean
        if (id in identity.people) throw ServiceFailure(409, "person_exists")
        val person = IdentityArea.Person(id, name, kind, false, scheme).also { identity.people[id] = it }
        return Reply(201, person(person).toString().encodeToByteArray())
    }

    fun person(person: IdentityArea.Person) = buildJsonObject {
        put("person_id", person.id)
        put("display_name", person.name)
        put("kind", person.kind)
        put("admin", person.admin)
        put("signature_scheme", person.scheme)
    }

    private fun device(device: IdentityArea.Device) = buildJsonObject {
        put("device_id", device.id)
        put("person_id", device.personId)
        put("label", device.request.text("label"))
        put("device_class", device.request.text("device_class"))
        put("state", if (identity.revoked(device)) "revoked" else device.state)
        putJsonObject("certificates") {
            put("signing_key_hash", Encoding.hex(StandInCrypto.sha3(device.spki)))
            put("receiving_public_key", Encoding.base64(device.receiving))
            put("signing_certificate_der", Encoding.base64(device.certificates[0].second))
            put("receiving_certificate_der", Encoding.base64(device.certificates[1].second))
        }
    }

    fun operation(operation: Operation) = json {
        put("operation_id", operation.id)
        put("kind", operation.kind)
        put("state", operation.state)
        put("stage", operation.stage)
        put("retryable", false)
        put("error_code", null as String?)
    }

    /** Live pending enrollments, each with its person's kind and name: all for an administrator, else the caller's own. */
    private fun pending(call: Call): Reply {
        val session = identity.session(call)
        if (call.query["state"] != "pending_approval") throw ServiceFailure(400, "bad_request")
        val owner = call.query["person_id"] ?: session.personId.takeUnless { identity.people.getValue(session.personId).admin }
        if (owner != null && owner != session.personId) admin(call)
        val items = identity.enrollments.values.filter {
            it.state == "pending_approval" && it.expiresAt > service.now() && (owner == null || it.personId == owner)
        }.map { enrollment ->
            val person = identity.people.getValue(enrollment.personId)
            buildJsonObject {
                with(identity) { viewFields(enrollment) }
                put("person_kind", person.kind)
                put("person_display_name", person.name)
            }
        }
        return page(items, call, 50)
    }

    private fun decide(call: Call): Reply {
        val session = identity.session(call)
        val enrollment = identity.readable(call, session)
        val request = enrollment.request
        val decider = identity.people.getValue(session.personId)
        if (!decider.admin && request.text("purpose") !in listOf("link", "replace")) throw ServiceFailure(403, "forbidden")
        if (enrollment.state != "pending_approval") throw ServiceFailure(409, "enrollment_not_pending")
        if (enrollment.expiresAt <= service.now()) throw ServiceFailure(409, "enrollment_expired")
        val body = call.json()
        val approve = when (body.text("decision")) {
            "approve" -> true
            "reject" -> false
            else -> throw ServiceFailure(400, "bad_request")
        }
        val spki = Encoding.base64(request.text("signing_public_key_spki"), 512)
        val payload = ByteBuffer.allocate(139).put(Encoding.hex(enrollment.id, 16)).put(Encoding.hex(request.text("person_id"), 16))
            .put(Encoding.hex(request.text("device_id"), 16)).put((if (request.text("device_class") == "desktop") 1 else 2).toByte())
            .put((listOf("initial", "link", "replace", "recover").indexOf(request.text("purpose")) + 1).toByte())
            .put(request.optionalId("replaces_device_id")?.let { Encoding.hex(it, 16) } ?: ByteArray(16))
            .put(StandInCrypto.sha3(spki)).put(Encoding.base64(request.text("receiving_public_key"), 32))
            .put((if (approve) 1 else 2).toByte()).putLong(enrollment.expiresAt).array()
        val context = StandInCrypto.operationContext(
            1, Encoding.hex(service.settings.serviceId, 32), Encoding.hex(call.header("Idempotency-Key")!!, 16),
            Encoding.hex(session.deviceId, 16), payload,
        )
        if (!StandInCrypto.verify(identity.devices.getValue(session.deviceId).spki, Encoding.base64(body.text("signature"), 512), context)) {
            throw ServiceFailure(400, "signature_invalid")
        }
        if (approve) identity.approve(enrollment) else enrollment.state = "rejected"
        return identity.view(enrollment)
    }

    private fun revoke(call: Call): Reply {
        val session = identity.session(call)
        val device = identity.devices[call.params[0]] ?: throw ServiceFailure(404, "device_unknown")
        if (device.personId != session.personId) admin(call)
        require(call.json().text("reason") in listOf("lost", "compromise", "replaced", "expired"))
        if (identity.revoked(device)) throw ServiceFailure(409, "device_revoked")
        identity.revoke(device)
        val operation = Operation(Encoding.hex(StandInCrypto.random(16)), session.personId, "revocation", "succeeded", "crl_published")
        operations[operation.id] = operation
        return operation(operation)
    }
}
