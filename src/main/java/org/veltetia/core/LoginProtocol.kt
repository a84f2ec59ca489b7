/*
 * Opens a session in two round trips. It asks the service for a login challenge, the 166-byte SDLG
 * blob laid out in LOGIN_CHALLENGE, and checks that the blob names this service, person and device.
 * The native identity code signs it; the signature is posted and the reply becomes a SessionLease
 * through SessionLease.parse. The nonce and challenge id come from the server, so no random value
 * and no idempotency key are made here. The signature is zeroed once it has been posted.
 */
package org.veltetia.core

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Tamaño del reto SDLG: la suma de sus segmentos. */
private val LOGIN_CHALLENGE_BYTES = LOGIN_CHALLENGE.sumOf { it.size }

/**
 * Inicio de sesión con reto firmado: pide el reto, lo firma con la clave del equipo y canjea la
 * firma por una sesión.
 */
internal class LoginProtocol(
    private val config: ProfileConfig,
    private val handle: Long,
    private val http: ClientHttp,
    private val clock: ClientClock,
    private val cryptography: IdentityCryptography,
    private val trace: CryptoTrace = CryptoTrace.shared,
) {
    // The same 32 service bytes the native side compares with the challenge's service field.
    private val service = Encoding.hex(config.serviceId, 32)

    fun authenticate(): SessionLease {
        val challenge = challenge()
        val profile = cryptography.signingProfile(handle)
        val signature = trace.measure(
            TraceFlow.SESION, "Firmar el reto", IdentityTrace.scheme(profile), IdentityTrace.signatureStandard(profile),
            { signed -> IdentityTrace.loginFields(challenge, signed) },
        ) { cryptography.signLogin(handle, service, challenge, clock.seconds()) }
        val body = try {
            buildJsonObject {
                put("challenge", Encoding.base64(challenge))
                put("signature", Encoding.base64(signature))
            }.toString().encodeToByteArray()
        } finally {
            signature.fill(0)
        }
        val lease = try {
            SessionLease.parse(http.json("POST", "/auth/session", body), config, clock)
        } finally {
            body.fill(0)
        }
        trace.record(TraceFlow.SESION, "Abrir la sesión", "Token portador") { IdentityTrace.sessionFields(lease) }
        return lease
    }

    /** Reto SDLG emitido por el servicio para esta persona y este dispositivo. */
    private fun challenge(): ByteArray {
        val request = buildJsonObject {
            put("person_id", config.personId)
            put("device_id", config.deviceId)
        }.toString().encodeToByteArray()
        val reply = http.json("POST", "/auth/challenge", request)
        val challenge = Encoding.base64(text(reply, "challenge"), LOGIN_CHALLENGE_BYTES)
        // Offsets follow LOGIN_CHALLENGE: magic 0..4, service 6..38, person 86..102, device
        // 102..118. Version, purpose, key id and validity are left to the native signer.
        require(
            challenge.size == LOGIN_CHALLENGE_BYTES &&
                challenge.copyOfRange(0, 4).contentEquals("SDLG".encodeToByteArray()) &&
                challenge.copyOfRange(6, 38).contentEquals(service) &&
                challenge.copyOfRange(86, 102).contentEquals(Encoding.hex(config.personId, 16)) &&
                challenge.copyOfRange(102, 118).contentEquals(Encoding.hex(config.deviceId, 16))
        ) { "El reto de inicio de sesión no corresponde a este dispositivo." }
        return challenge
    }
}
