/*
 * Drives device enrollment against the service: it builds and stores a draft request, sends it,
 * then reads the enrollment state until certificates arrive or a final state is reached. Every
 * request is authorized with a random capability that is kept only sealed by the local protection
 * and is opened just for the call. The draft is read back through current() after each step, and
 * save() persists every change, so an interrupted flow resumes from stored state. When the service
 * reports challenge_ready, a signed proof is computed, sealed and saved before it is posted, so a
 * retry sends the same proof bytes.
 */
package org.veltetia.core

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// Propósitos de la protección local: credencial de alta y prueba del reto.
private const val CAPABILITY_PURPOSE = 1
/**
 * Both blobs are sealed with the same handle, service and enrollment id, so this purpose value is
 * the only argument that keeps a capability ciphertext from opening as a proof and the reverse.
 */
private const val PROOF_PURPOSE = 2

/**
 * poll() stops once the stored state is in this set.
 */
private val FINAL_STATES = setOf("rejected", "expired", "blocked", "canceled")

/**
 * Solicita, reanuda y concluye el alta del dispositivo ante el servicio.
 */
class EnrollmentWorkflow(
    private val config: ProfileConfig,
    private val handle: Long,
    private val http: ClientHttp,
    private val clock: ClientClock,
    private val current: () -> PublicClientState,
    private val save: (PublicClientState) -> Unit,
    private val verifier: CertificateVerifier,
    private val cryptography: IdentityCryptography = JniIdentityCryptography,
    private val entropy: ClientEntropy = SecureClientEntropy,
    private val trace: CryptoTrace = CryptoTrace.shared,
) {
    // Passed as the service argument to every protectLocal and unprotectLocal call, so sealed
    // blobs stay bound to this configured service.
    private val service = Encoding.hex(config.serviceId, 32)
    // Draft id for which this instance already tried an automatic proof. It is held in memory
    // only, so a new instance may try once more.
    private var automaticProof: String? = null

    fun enroll() {
        // Enrollment is refused once certificates exist. An existing draft is reused, so a
        // repeated call resends the same id, request and createAction.
        check(current().certificates == null) { "El dispositivo ya tiene certificados." }
        if (current().enrollment == null) {
            createDraft()
        }
        val draft = checkNotNull(current().enrollment)
        val body = draft.requestJson.encodeToByteArray()
        try {
            trace.measure(
                flow = TraceFlow.ALTA,
                title = "Solicitar alta",
                primitive = "Credencial portadora · SHA3-256",
                standard = "FIPS 202",
                fields = { _ -> IdentityTrace.requestFields(draft.id, draft.requestJson) },
                block = {
                    authorized(draft) { authorization ->
                        http.json("PUT", path(draft), body, authorization, draft.createAction)
                    }
                },
            )
        } finally {
            // The request bytes are wiped even when the PUT or trace throws.
            body.fill(0)
        }
        // A null state means the draft was never accepted, or was cleared after an unknown
        // credential in read(). A state that is already set is kept.
        if (draft.state == null) {
            save(current().copy(enrollment = draft.copy(state = "pending_approval")))
        }
        current().enrollment?.state?.let { state ->
            trace.record(TraceFlow.ALTA, "Esperar la aprobación", "Decisión firmada", status = TraceStatus.WAITING) {
                listOf(TraceField.Text("Estado", EnrollmentLabels.state(state)))
            }
        }
        // Reads the state right away, and proves at once if a challenge is already ready.
        refresh()
    }

    private fun createDraft() {
        // Index 1 of the returned keys is sent as the signing SPKI and index 2 as the receiving
        // key.
        val publicKeys = cryptography.identityPublic(handle)
        val id = entropy.action()
        val capability = entropy.bytes(32)
        try {
            val request = buildJsonObject {
                put("person_id", config.personId)
                put("device_id", config.deviceId)
                put("device_class", config.deviceClass)
                put("label", config.label)
                put("purpose", config.enrollmentPurpose)
                config.replacesDeviceId?.let { put("replaces_device_id", it) }
                put("signing_public_key_spki", Encoding.base64(publicKeys[1]))
                put("receiving_public_key", Encoding.base64(publicKeys[2]))
            }
            // Only the sealed capability is stored. The plaintext exists just for this call and
            // the authorized() calls.
            val ciphertext = cryptography.protectLocal(handle, service, Encoding.hex(id, 16), CAPABILITY_PURPOSE, capability)
            save(current().copy(enrollment = EnrollmentDraft(
                id = id,
                capabilityCiphertext = Encoding.base64(ciphertext),
                requestJson = request.toString(),
                createAction = entropy.action(),
            )))
        } finally {
            // Runs even if sealing or saving fails, so the raw capability never outlives this
            // method.
            capability.fill(0)
        }
    }

    fun refresh() = read(automatic = false)
    // Polling is skipped before the first send, after a final state and once certificates are
    // stored.
    fun poll() {
        val draft = current().enrollment ?: return
        if (draft.state == null || draft.state in FINAL_STATES || current().certificates != null) return
        read(automatic = true)
    }

    private fun read(automatic: Boolean) {
        val draft = current().enrollment ?: error("Primero registre el dispositivo.")
        var response = try {
            authorized(draft) { authorization -> http.json("GET", path(draft), authorization = authorization) }
        } catch (failure: HttpFailure) {
            // This case applies only while pending_approval and before any proof was sealed. The
            // state goes back to null, so the next enroll() resends the PUT with the same draft.
            if (failure.status == 401 && failure.code == "credential_invalid" &&
                draft.state == "pending_approval" && draft.proofAction == null
            ) {
                // Credencial desconocida antes de enviar la prueba: se borra
                // el estado local del alta.
                save(current().copy(enrollment = draft.copy(state = null)))
                return
            }
            throw failure
        }
        validateResponse(draft, response)
        // The first response's state is saved before any proof attempt, so a failing proof still
        // leaves challenge_ready stored.
        save(current().copy(enrollment = draft.copy(state = text(response, "state"))))
        // A manual refresh always answers a ready challenge, while polling does so only when
        // autoProof agrees.
        if (text(response, "state") == "challenge_ready" && (!automatic || autoProof(response))) {
            response = prove(response)
            // Checked against the reloaded draft, which prove() may have updated with proof
            // fields.
            validateResponse(checkNotNull(current().enrollment), response)
        }
        val latest = checkNotNull(current().enrollment)
        val updated = latest.copy(state = text(response, "state"))
        // Certificates are stored only after verifier.validate passes. At the same time the proof
        // fields are cleared, and if validation throws, nothing is saved.
        if (updated.state == "active" || updated.state == "provisioning") {
            val pair = objectAt(response, "certificates")
            val certificates = StoredCertificates(
                text(pair, "signing_certificate_der"),
                text(pair, "receiving_certificate_der"),
            )
            verifier.validate(certificates, TraceFlow.ALTA)
            save(current().copy(
                enrollment = updated.copy(proofAction = null, proofCiphertext = null),
                certificates = certificates,
            ))
        } else save(current().copy(enrollment = updated))
    }

    private fun autoProof(response: JsonObject): Boolean {
        val draft = checkNotNull(current().enrollment)
        val challenge = objectAt(response, "challenge")
        val valid = number(challenge, "expires_at") > clock.seconds()
        // automaticProof is read before also() overwrites it. For draft "a" and a previous value
        // of null, the comparison is null != "a", which is true, and the field becomes "a". A
        // second poll then gives "a" != "a", which is false. When the challenge has expired or a
        // proof already exists, the short-circuit skips the assignment.
        return valid && draft.proofAction == null && automaticProof != draft.id.also { automaticProof = draft.id }
    }

    private fun prove(response: JsonObject): JsonObject {
        var draft = checkNotNull(current().enrollment)
        // If a sealed proof is already stored, the challenge is not processed again. The stored
        // body and proofAction are reposted, which makes a retry repeat the same request.
        if (draft.proofCiphertext == null) {
            val challenge = objectAt(response, "challenge")
            require(number(challenge, "expires_at") > clock.seconds()) { "Reto de alta vencido." }
            val enrollmentId = Encoding.hex(draft.id, 16)
            val transcript = Encoding.base64(text(challenge, "transcript"), SignatureProfiles.ENROLLMENT_TRANSCRIPT_MAX_BYTES)
            val encapsulatedKey = Encoding.base64(text(challenge, "encapsulated_key"), 32)
            val ciphertext = Encoding.base64(text(challenge, "ciphertext"), 48)
            // With tracing off, the proof is computed directly and skips measure().
            val proof = if (!trace.enabled.value) {
                cryptography.enrollmentProof(handle, service, enrollmentId, transcript, encapsulatedKey, ciphertext, clock.seconds())
            } else {
                trace.measure(
                    flow = TraceFlow.ALTA,
                    title = "Responder el reto",
                    primitive = "${IdentityTrace.HPKE_SUITE} · " +
                        IdentityTrace.scheme(cryptography.signingProfile(handle)),
                    standard = "RFC 9180 §5.1 · RFC 4211 §4.1 y §4.3",
                    fields = { given -> IdentityTrace.proofFields(transcript, encapsulatedKey, ciphertext, given) },
                    block = {
                        cryptography.enrollmentProof(
                            handle, service, enrollmentId, transcript, encapsulatedKey, ciphertext, clock.seconds(),
                        )
                    },
                )
            }
            try {
                val body = buildJsonObject {
                    put("challenge_secret", Encoding.base64(proof[0]))
                    put("signature", Encoding.base64(proof[1]))
                }.toString().encodeToByteArray()
                try {
                    val sealed = cryptography.protectLocal(handle, service, Encoding.hex(draft.id, 16), PROOF_PURPOSE, body)
                    draft = draft.copy(proofAction = entropy.action(), proofCiphertext = Encoding.base64(sealed))
                    // The proof is saved before the POST, so a network failure can be retried from
                    // the stored ciphertext.
                    save(current().copy(enrollment = draft))
                } finally {
                    body.fill(0)
                }
            } finally {
                // The proof parts are wiped whether or not sealing and saving succeed.
                proof.forEach { part -> part.fill(0) }
            }
        }
        val body = cryptography.unprotectLocal(
            handle, service, Encoding.hex(draft.id, 16), PROOF_PURPOSE,
            Encoding.base64(checkNotNull(draft.proofCiphertext), 4144),
        )
        try {
            return authorized(draft) { authorization ->
                http.json("POST", "${path(draft)}/proof", body, authorization, checkNotNull(draft.proofAction))
            }
        } finally {
            body.fill(0)
        }
    }

    private fun validateResponse(draft: EnrollmentDraft, response: JsonObject) {
        // The response must name this draft's id and echo the exact request object stored locally.
        // The comparison uses structural JSON equality, so key order does not matter.
        require(text(response, "enrollment_id") == draft.id)
        require(objectAt(response, "request") == ProfileJson.json.parseToJsonElement(draft.requestJson)) {
            "La inscripción recibida no coincide con las claves y datos locales."
        }
        val state = text(response, "state")
        // Any state outside this list rejects the response before it is saved.
        require(state in listOf(
            "pending_approval", "issuing_challenge", "challenge_ready", "issuing_certificates",
            "awaiting_recovery", "provisioning", "active", "rejected", "expired", "blocked", "canceled",
        ))
    }

    // Opens the capability, insists on 32 bytes and passes "Enrollment " followed by its base64 as
    // the authorization. The plaintext is wiped after the call, even when the call throws.
    private fun <T> authorized(draft: EnrollmentDraft, call: (String) -> T): T {
        val capability = cryptography.unprotectLocal(
            handle, service, Encoding.hex(draft.id, 16), CAPABILITY_PURPOSE,
            Encoding.base64(draft.capabilityCiphertext, 80),
        )
        try {
            require(capability.size == 32)
            return call("Enrollment ${Encoding.base64(capability)}")
        } finally {
            capability.fill(0)
        }
    }

    private fun path(draft: EnrollmentDraft): String {
        Encoding.hex(draft.id, 16)
        return "/enrollments/${draft.id}"
    }
}
