/*
 * Joins a device to a service from an invitation and lets an administrator issue invitations.
 * pinRoot downloads the CA's root certificate and compares its SHA3-256 with the root hash carried
 * by the invitation. It returns the DER only when the two match. profileConfig rechecks that DER
 * before building a validated ProfileConfig, so joining runs pinRoot first and profileConfig
 * second. create goes the other way: it hashes the root stored in an admin profile into a new
 * invitation. Both pinRoot and create record their steps to a CryptoTrace.
 */
package org.veltetia.core

import java.security.MessageDigest

/** Límite de bytes de la respuesta de /api/v1/authorities. */
private const val AUTHORITIES_MAX_BYTES = 64 * 1024

object InvitationSetup {
    fun pinRoot(
        invitation: Invitation,
        transport: HttpTransport,
        trace: CryptoTrace = CryptoTrace.shared,
    ): ByteArray {
        invitation.validate()
        val start = System.nanoTime()
        // Dropping a trailing slash from ca makes the path join with a single slash.
        val url = "${invitation.ca.trimEnd('/')}/api/v1/authorities"
        val response = transport.requestLimited("GET", url, emptyMap(), null, AUTHORITIES_MAX_BYTES)
        try {
            // A non-2xx status fails before the body is parsed; the finally block still wipes the
            // body.
            if (response.status !in 200..299) throw HttpFailure.from(response)
            val rootDer = try {
                // A missing field, a wrong type or bad Base64 all become the same message, and the
                // decoded DER is bounded to 4096 bytes.
                Encoding.base64(response.json().text("root_der"), 4096)
            } catch (_: Exception) {
                throw ClientProblem("La CA no entregó una raíz válida.")
            }
            // An empty DER never counts as a match, and the short-circuit skips hashing it.
            val matched = rootDer.isNotEmpty() && matches(rootDer, invitation.root)
            // The trace is written before the mismatch is thrown, so failed comparisons are
            // recorded with FAILED status; durationMicros is the nanoTime difference divided by 1000.
            trace.record(
                flow = TraceFlow.INVITACION,
                title = "Fijar la raíz",
                primitive = "SHA3-256 · comparación en tiempo constante",
                standard = "RFC 5280 §6.1.1 · FIPS 202",
                status = if (matched) TraceStatus.DONE else TraceStatus.FAILED,
                durationMicros = (System.nanoTime() - start) / 1_000,
            ) {
                listOf(
                    TraceField.Check("Coinciden", matched, "MessageDigest.isEqual"),
                    TraceField.Text("Huella", invitation.fingerprint()),
                    TraceField.Digest(
                        "SHA3-256 de la raíz", "SHA3-256", EnvelopeSignatures.sha3(rootDer),
                    ),
                    TraceField.Digest(
                        "Raíz de la invitación", "SHA3-256", invitation.rootBytes(),
                    ),
                    TraceField.Bytes("Raíz descargada (DER)", rootDer),
                )
            }
            if (!matched) throw ClientProblem("La raíz de la CA no coincide con la invitación.")
            return rootDer
        } finally {
            // El cuerpo de la respuesta se borra siempre, también ante errores.
            response.body.fill(0)
        }
    }

    fun profileConfig(
        invitation: Invitation,
        rootDer: ByteArray,
        deviceId: String,
        deviceClass: String,
        label: String,
    ): ProfileConfig {
        invitation.validate()
        // The caller-supplied DER is checked again, so the profile only ever stores a root whose
        // hash equals the invitation's.
        if (rootDer.isEmpty() || !matches(rootDer, invitation.root)) {
            throw ClientProblem("La raíz de la CA no coincide con la invitación.")
        }
        // Code points are counted after trimming, so a label made only of spaces counts as zero
        // and is rejected.
        val clean = label.trim()
        if (clean.codePointCount(0, clean.length) !in 1..InvitationCodec.NAME_MAX_CODE_POINTS) {
            throw ClientProblem("El nombre del dispositivo debe tener de 1 a 80 caracteres.")
        }
        // The DER is stored as Base64 and the finished config is
        // validated before it is returned.
        return ProfileConfig(
            apiUrl = invitation.api,
            caUrl = invitation.ca,
            rootDer = Encoding.base64(rootDer),
            serviceId = invitation.service,
            personId = invitation.person,
            deviceId = deviceId,
            deviceClass = deviceClass,
            label = clean,
            signatureScheme = invitation.scheme,
        ).also { it.validate() }
    }

    fun create(
        admin: ProfileConfig,
        personId: String,
        scheme: Int,
        name: String?,
        trace: CryptoTrace = CryptoTrace.shared,
    ): Invitation {
        // A decoding failure and an empty result both produce the same missing-root message.
        val rootDer = try {
            Encoding.base64(admin.rootDer, 4096)
        } catch (_: IllegalArgumentException) {
            throw ClientProblem("Falta la raíz confiable.")
        }
        if (rootDer.isEmpty()) throw ClientProblem("Falta la raíz confiable.")
        // The root is stored as the hex of SHA3-256 over the DER, which is exactly the value
        // pinRoot and profileConfig compare against. The name goes through displayName, so an
        // overlong name is truncated and an invalid one becomes null instead of failing.
        return Invitation(
            api = admin.apiUrl,
            ca = admin.caUrl,
            service = admin.serviceId,
            person = personId,
            scheme = scheme,
            root = Encoding.hex(EnvelopeSignatures.sha3(rootDer)),
            name = InvitationCodec.displayName(name),
        ).also { invitation ->
            invitation.validate()
            // Tracing runs only after validate succeeds, so rejected invitations leave no creation
            // record.
            trace.record(
                flow = TraceFlow.INVITACION,
                title = "Crear la invitación",
                primitive = "SHA3-256",
                standard = "FIPS 202",
            ) {
                listOf(
                    TraceField.Bytes("Raíz confiable (DER)", rootDer),
                    TraceField.Digest(
                        "Raíz de la invitación", "SHA3-256", invitation.rootBytes(),
                    ),
                    TraceField.Text("Esquema de firma", SignatureProfiles.label(scheme)),
                    TraceField.Text("Huella", invitation.fingerprint()),
                )
            }
        }
    }

    /**
     * Takes the person id, signature scheme and display name from a RegisteredPerson.
     */
    fun create(
        admin: ProfileConfig,
        person: RegisteredPerson,
        trace: CryptoTrace = CryptoTrace.shared,
    ): Invitation = create(
        admin = admin,
        personId = person.personId,
        scheme = person.signatureScheme,
        name = person.displayName,
        trace = trace,
    )

    private fun Invitation.rootBytes(): ByteArray = Encoding.hex(root, 32)

    /**
     * MessageDigest.isEqual compares in time that does not depend on where the bytes differ; the
     * invitation's hex is parsed as exactly 32 bytes, the SHA3-256 size.
     */
    private fun matches(rootDer: ByteArray, rootHex: String): Boolean = MessageDigest.isEqual(
        EnvelopeSignatures.sha3(rootDer),
        Encoding.hex(rootHex, 32),
    )
}
