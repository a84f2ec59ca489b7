/*
 * Stands in for the service, identity part: the CA (GET /authorities, GET /crl), enrollment
 * (PUT and GET /enrollments/{id}, POST /enrollments/{id}/proof), login (POST /auth/challenge,
 * POST /auth/session), DELETE /auth/session and GET /me. State: people, enrollments, devices,
 * open login challenges, sessions and revoked serials. GET /enrollments/{id} also answers a
 * session of an administrator or of the enrollment's person.
 *
 * An enrollment starts pending_approval and may be decided for a day. The first administrator's
 * first `initial` enrollment is approved by the server itself (standing in for the operator);
 * every other one by a signed decision (PeopleArea). A rejection ends it. The approval seals a
 * 32-byte secret by HPKE to the device's receiving key with the transcript T (challenge_ready,
 * ten minutes). A proof with that secret, signed over T ‖ secret by the enrolled signing key, gets
 * the certificate pair (active). A login challenge lives five minutes; a session 900 seconds.
 * Revoking a device puts both its serials on the CRL and ends its sessions.
 *
 * A replace enrollment names another device of its person; once proven it is provisioning (its
 * device too) until activated (RecoveryArea). A recover enrollment waits in awaiting_recovery
 * for an administrator's recovery grant, which approves it, and is then proven into provisioning
 * the same way. A provisioning device's sessions have the "provisioning" scope; a device disabled
 * by a grant cannot log in.
 */
package org.veltetia.stubs

import java.math.BigInteger
import java.security.MessageDigest
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import org.veltetia.core.Encoding
import org.veltetia.core.text

class IdentityArea(private val service: StandInService) {
    class Person(val id: String, val name: String, val kind: String, val admin: Boolean, val scheme: Int)

    class Device(
        val id: String,
        val personId: String,
        val spki: ByteArray,
        val receiving: ByteArray,
        val certificates: List<Pair<BigInteger, ByteArray>>,
        val request: JsonObject,
    ) {
        /** active, provisioning (until activation) or disabled (a recovery's source). */
        var state = "active"
    }

    class Challenge(val transcript: ByteArray, val secret: ByteArray, val enc: ByteArray, val ciphertext: ByteArray, val expiresAt: Long)

    class Enrollment(val id: String, val credential: ByteArray, val request: JsonObject, val expiresAt: Long) {
        var state = "pending_approval"
        var approved = false
        var challenge: Challenge? = null
        var device: Device? = null
        val personId get() = request.text("person_id")
    }

    class Session(val personId: String, val deviceId: String, val scope: String, val createdAt: Long, val expiresAt: Long)

    val people = linkedMapOf<String, Person>()
    val enrollments = linkedMapOf<String, Enrollment>()
    val devices = linkedMapOf<String, Device>()
    val sessions = linkedMapOf<String, Session>()
    val revoked = mutableListOf<BigInteger>()
    private val loginChallenges = mutableMapOf<String, ByteArray>()
    private val serviceBytes = Encoding.hex(service.settings.serviceId, 32)

    init {
        service.settings.administrator.let { people[it.id] = Person(it.id, it.name, it.kind, true, it.signatureScheme) }
    }

    fun routes(table: RouteTable) {
        table.add("GET", "/authorities") {
            json {
                put("root_der", Encoding.base64(service.authority.root))
                put("intermediate_der", Encoding.base64(service.authority.issuer))
            }
        }
        table.add("GET", "/crl") { Reply(200, service.authority.crl(1L + revoked.size, revoked), "application/pkix-crl") }
        table.add("PUT", "/enrollments/{id}", ::putEnrollment)
        table.add("GET", "/enrollments/{id}") { call ->
            view(if (call.header("Authorization").orEmpty().startsWith("Bearer ")) readable(call, session(call)) else enrollment(call))
        }
        table.add("POST", "/enrollments/{id}/proof", ::proof)
        table.add("POST", "/auth/challenge", ::loginChallenge)
        table.add("POST", "/auth/session", ::openSession)
        table.add("DELETE", "/auth/session") { call ->
            sessions.remove(tokenKey(call)) ?: throw ServiceFailure(401, "session_invalid")
            Reply(204)
        }
        table.add("GET", "/me") { call ->
            val session = session(call, normal = false)
            val person = people.getValue(session.personId)
            json {
                put("device_id", session.deviceId)
                put("person", service.people.person(person))
            }
        }
    }

    /** The live session of the call's bearer token; [normal] also demands the "normal" scope. */
    fun session(call: Call, normal: Boolean = true): Session {
        val session = sessions[tokenKey(call)]?.takeIf { service.now() < it.expiresAt } ?: throw ServiceFailure(401, "session_invalid")
        if (normal && session.scope != "normal") throw ServiceFailure(403, "scope_insufficient")
        return session
    }

    /** The enrollment named in the path, if [session]'s person is an administrator or its owner. */
    fun readable(call: Call, session: Session): Enrollment {
        val enrollment = enrollments[call.params[0]] ?: throw ServiceFailure(404, "enrollment_unknown")
        if (!people.getValue(session.personId).admin && enrollment.personId != session.personId) throw ServiceFailure(403, "forbidden")
        return enrollment
    }

    /** A recovery's source: disabled, its sessions ended. */
    fun disable(device: Device) {
        device.state = "disabled"
        sessions.values.removeIf { it.deviceId == device.id }
    }

    /** Puts both of [device]'s serials on the CRL and ends its sessions. */
    fun revoke(device: Device) {
        revoked += device.certificates.map { it.first }
        sessions.values.removeIf { it.deviceId == device.id }
    }

    private fun tokenKey(call: Call): String {
        val token = call.header("Authorization")?.removePrefix("Bearer ")?.let { Encoding.base64(it, 32) }
        if (token?.size != 32) throw ServiceFailure(401, "session_invalid")
        return Encoding.hex(StandInCrypto.sha3(token))
    }

    private fun credential(call: Call): ByteArray {
        val capability = call.header("Authorization")?.removePrefix("Enrollment ")?.let { Encoding.base64(it, 32) }
        if (capability?.size != 32) throw ServiceFailure(401, "credential_invalid")
        return StandInCrypto.sha3(capability)
    }

    /** The enrollment named in the path, if the call carries its credential. */
    private fun enrollment(call: Call): Enrollment {
        val enrollment = enrollments[call.params[0]]
        if (enrollment == null || !MessageDigest.isEqual(enrollment.credential, credential(call))) {
            throw ServiceFailure(401, "credential_invalid")
        }
        return enrollment
    }

    private fun putEnrollment(call: Call): Reply {
        val id = call.params[0].also { Encoding.hex(it, 16) }
        if (id in enrollments) {
            val existing = enrollment(call)
            if (existing.request != call.json()) throw ServiceFailure(409, "enrollment_conflict")
            return view(existing)
        }
        val request = call.json()
        val person = people[request.text("person_id")] ?: throw ServiceFailure(404, "person_unknown")
        Encoding.hex(request.text("device_id"), 16)
        require(request.text("device_class") in listOf("desktop", "android"))
        require(request.text("purpose") in listOf("initial", "link", "replace", "recover"))
        val spki = Encoding.base64(request.text("signing_public_key_spki"), 512)
        require(Encoding.base64(request.text("receiving_public_key"), 32).size == 32)
        if (StandInCrypto.profileOf(spki) != person.scheme) throw ServiceFailure(409, "signature_scheme_mismatch")
        if (request.text("purpose") == "replace" && devices[request.text("replaces_device_id")]?.personId != person.id) {
            throw ServiceFailure(422, "replaced_device_unknown")
        }
        val enrollment = Enrollment(id, credential(call), request, service.now() + 86_400)
        val firstInitial = person.id == service.settings.administrator.id && request.text("purpose") == "initial" &&
            enrollments.values.none { it.personId == person.id && it.approved }
        enrollments[id] = enrollment
        if (firstInitial) approve(enrollment)
        if (request.text("purpose") == "recover") enrollment.state = "awaiting_recovery"
        return view(enrollment, 201)
    }

    /** Approval: a fresh challenge sealed to the device's receiving key. */
    fun approve(enrollment: Enrollment) {
        val request = enrollment.request
        val receiving = Encoding.base64(request.text("receiving_public_key"), 32)
        val transcript = StandInCrypto.transcript(
            StandInCrypto.Transcript(
                Encoding.hex(enrollment.id, 16), Encoding.hex(request.text("person_id"), 16),
                Encoding.hex(request.text("device_id"), 16), Encoding.base64(request.text("signing_public_key_spki"), 512),
                receiving, service.now() + 600,
            ),
        )
        val secret = StandInCrypto.random(32)
        val (enc, ciphertext) = StandInCrypto.hpkeSeal(receiving, transcript, secret)
        enrollment.challenge = Challenge(transcript, secret, enc, ciphertext, service.now() + 600)
        enrollment.approved = true
        enrollment.state = "challenge_ready"
    }

    private fun proof(call: Call): Reply {
        val enrollment = enrollment(call)
        if (enrollment.device != null) return view(enrollment)
        val challenge = enrollment.challenge
        if (enrollment.state != "challenge_ready" || challenge == null) throw ServiceFailure(409, "challenge_not_ready")
        val body = call.json()
        val secret = Encoding.base64(body.text("challenge_secret"), 32)
        val spki = Encoding.base64(enrollment.request.text("signing_public_key_spki"), 512)
        if (service.now() >= challenge.expiresAt || !MessageDigest.isEqual(secret, challenge.secret) ||
            !StandInCrypto.verify(spki, Encoding.base64(body.text("signature"), 512), challenge.transcript, secret)
        ) throw ServiceFailure(400, "proof_invalid")
        val request = enrollment.request
        val person = Encoding.hex(request.text("person_id"), 16)
        val device = Encoding.hex(request.text("device_id"), 16)
        val receiving = Encoding.base64(request.text("receiving_public_key"), 32)
        val pair = service.authority.issuePair(person, device, spki, receiving)
        enrollment.state = if (request.text("purpose") in listOf("replace", "recover")) "provisioning" else "active"
        enrollment.device = Device(request.text("device_id"), enrollment.personId, spki, receiving, pair, request)
            .also { it.state = enrollment.state; devices[it.id] = it }
        return view(enrollment)
    }

    fun view(enrollment: Enrollment, status: Int = 200) = json(status) { viewFields(enrollment) }

    fun JsonObjectBuilder.viewFields(enrollment: Enrollment) {
        put("enrollment_id", enrollment.id)
        put("request", enrollment.request)
        put("state", enrollment.state)
        put("expires_at", enrollment.expiresAt)
        enrollment.challenge?.takeIf { enrollment.state == "challenge_ready" }?.let { challenge ->
            putJsonObject("challenge") {
                put("expires_at", challenge.expiresAt)
                put("transcript", Encoding.base64(challenge.transcript))
                put("encapsulated_key", Encoding.base64(challenge.enc))
                put("ciphertext", Encoding.base64(challenge.ciphertext))
            }
        }
        enrollment.device?.let { device ->
            putJsonObject("certificates") {
                put("signing_certificate_der", Encoding.base64(device.certificates[0].second))
                put("receiving_certificate_der", Encoding.base64(device.certificates[1].second))
            }
        }
    }

    private fun loginChallenge(call: Call): Reply {
        val request = call.json()
        val device = devices[request.text("device_id")]?.takeIf { it.personId == request.text("person_id") && !revoked(it) && it.state != "disabled" }
            ?: throw ServiceFailure(401, "credential_invalid")
        val now = service.now()
        val challenge = StandInCrypto.loginChallenge(
            serviceBytes, Encoding.hex(device.personId, 16), Encoding.hex(device.id, 16), StandInCrypto.sha3(device.spki), now, now + 300,
        )
        loginChallenges[Encoding.hex(challenge.copyOfRange(StandInCrypto.Sdlg.ID, StandInCrypto.Sdlg.ID + 16))] = challenge
        return json { put("challenge", Encoding.base64(challenge)) }
    }

    private fun openSession(call: Call): Reply {
        val request = call.json()
        val challenge = Encoding.base64(request.text("challenge"), StandInCrypto.LOGIN_BYTES)
        val stored = loginChallenges.remove(Encoding.hex(challenge.copyOfRange(StandInCrypto.Sdlg.ID, StandInCrypto.Sdlg.ID + 16)))
        val device = devices[Encoding.hex(challenge.copyOfRange(StandInCrypto.Sdlg.DEVICE, StandInCrypto.Sdlg.DEVICE + 16))]
        val now = service.now()
        if (stored == null || !stored.contentEquals(challenge) || device == null || revoked(device) || device.state == "disabled" ||
            now >= StandInCrypto.u64(challenge, StandInCrypto.Sdlg.EXPIRES) ||
            !StandInCrypto.verify(device.spki, Encoding.base64(request.text("signature"), 512), *StandInCrypto.loginMessage(challenge))
        ) throw ServiceFailure(401, "credential_invalid")
        val token = StandInCrypto.random(32)
        val session = Session(device.personId, device.id, if (device.state == "provisioning") "provisioning" else "normal", now, now + 900)
        sessions[Encoding.hex(StandInCrypto.sha3(token))] = session
        return json {
            put("token_type", "Bearer")
            put("token", Encoding.base64(token))
            putJsonObject("session") {
                put("person_id", session.personId)
                put("device_id", session.deviceId)
                put("scope", session.scope)
                put("created_at", session.createdAt)
                put("expires_at", session.expiresAt)
            }
        }
    }

    fun revoked(device: Device) = device.certificates.any { it.first in revoked }
}
