/*
 * Builds the labelled `TraceField` lists that show each identity step: keys, login, session,
 * enrollment request and proof, administrator decision and certificates. Each function takes
 * values that the step has already produced and turns them into fields. Private material appears
 * only as `Hidden` entries that carry a size, never bytes. Byte layouts are given as `Layout`
 * fields made of `Segment` widths, which come from the constants in this file, so changing a
 * wire format also means changing those sizes. The object keeps no state, and its functions can be
 * called in any order.
 */
package org.veltetia.core

import java.time.Instant
import kotlinx.serialization.json.jsonObject

/*
 * Holds the layouts, sizes and offsets that IdentityTrace reads. This covers the SDLG login
 * challenge, whose segments add up to 4 + 1 + 1 + 32 + 16 + 32 + 16 + 16 + 32 + 8 + 8 = 166 bytes.
 */

/**
 * Estructura del reto SDLG que firma cada inicio de sesión.
 */
internal val LOGIN_CHALLENGE = listOf(
    Segment("SDLG", 4),
    Segment("Versión", 1),
    Segment("Propósito", 1),
    Segment("Servicio", SERVICE_BYTES),
    Segment("Id del reto", ID_BYTES),
    Segment("Nonce", 32),
    Segment("Persona", ID_BYTES),
    Segment("Dispositivo", ID_BYTES),
    Segment("Id de clave de firma", 32),
    Segment("Creación", 8),
    Segment("Vencimiento", 8),
)

/** Tamaños de la parte fija del transcript T. */
internal const val TRANSCRIPT_DOMAIN_BYTES = 22
internal const val TRANSCRIPT_PURPOSE_BYTES = 21
/**
 * 133 = 22 + 21 + 3 × 16 + 2 + 32 + 8, which is every fixed segment of T; the SPKI fills the rest.
 */
internal const val TRANSCRIPT_FIXED_BYTES = 133

/** Desplazamientos del bloque de evidencia de la autoridad y la CRL. */
internal const val EVIDENCE_CRL_NUMBER = 32
internal const val EVIDENCE_CRL_LAST_UPDATE = 40
internal const val EVIDENCE_CRL_NEXT_UPDATE = 48

/** Tamaños fijos de los campos del contexto firmado. */
internal const val SERVICE_BYTES = 32
internal const val ID_BYTES = 16

/**
 * Campos del recorrido verificable de la identidad: claves, inicio de sesión, inscripción,
 * decisión y certificados.
 */
object IdentityTrace {
    /** Suite HPKE de la inscripción, fija: literal auditable del recorrido. */
    const val HPKE_SUITE = "HPKE base · DHKEM(X25519, HKDF-SHA256) · HKDF-SHA256 · AES-256-GCM"

    /** Etiqueta de la firma de cada inicio de sesión. */
    const val LOGIN_LABEL = "SDOC-LOGIN-SIGNATURE-v1"

    /** Etiqueta de la firma con la que se aprueba o rechaza una inscripción. */
    const val DECISION_LABEL = "SDOC-ENROLL-DECISION-v1"

    /** Algoritmo de la clave de firma según su perfil. */
    fun scheme(profile: Int): String = when (profile) {
        // Only profiles 1 and 2 get fixed names; any other value falls through to
        // `SignatureProfiles.label`.
        SignatureProfiles.ECDSA_SECP256K1 -> "ECDSA secp256k1 · SHA3-256"
        SignatureProfiles.RSA_PSS_3072 -> "RSASSA-PSS-3072 · SHA3-256"
        else -> SignatureProfiles.label(profile)
    }

    /** Norma de firma que el perfil garantiza. */
    fun signatureStandard(profile: Int): String =
        if (profile == SignatureProfiles.RSA_PSS_3072) "RFC 8017 §8.1 · FIPS 202"
        else "SEC 1 v2 §4.1 · FIPS 202"

    /** Material privado de este equipo: no se exporta. */
    fun privateKeyFields(profile: Int): List<TraceField> = listOf(
        // La privada de secp256k1 ocupa 32 bytes; las demás se guardan en PKCS #8.
        if (profile == SignatureProfiles.ECDSA_SECP256K1) TraceField.Hidden("Privada de firma", 32)
        else TraceField.Text("Privada de firma", "PKCS #8, no sale del equipo"),
        TraceField.Hidden("Privada X25519", X25519_PRIVATE_BYTES),
    )

    /** Parte pública: la que el enrolamiento entrega al servicio. */
    fun publicKeyFields(spki: ByteArray, receiving: ByteArray): List<TraceField> = listOf(
        TraceField.Bytes("SPKI de firma", spki),
        TraceField.Digest("Hash de la clave de firma", "SHA3-256", EnvelopeSignatures.sha3(spki)),
        TraceField.Bytes("Pública X25519", receiving),
    )

    /** Inicio de sesión: reto, etiqueta firmada y firma. */
    internal fun loginFields(challenge: ByteArray, signature: ByteArray) = listOf(
        TraceField.Layout("Reto SDLG", LOGIN_CHALLENGE),
        TraceField.Bytes("Reto", challenge),
        TraceField.Text("Mensaje firmado", "SHA3-256(\"SDOC-LOGIN-SIGNATURE-v1\" ‖ reto)"),
        TraceField.Bytes("Firma", signature),
        TraceField.Text("Privada de firma", "no sale del equipo"),
    )

    /** Sesión obtenida: se muestra su alcance y su tope, nunca el token. */
    internal fun sessionFields(lease: SessionLease) = listOf(
        TraceField.Hidden("Token de sesión", 32),
        TraceField.Text("Alcance", lease.scope),
        TraceField.Text("Vence", Instant.ofEpochSecond(lease.expiresAt).toString()),
    )

    /** Alta enviada: el cuerpo que recibe el servicio. */
    internal fun requestFields(enrollmentId: String, requestJson: String): List<TraceField> {
        // Parses the request body sent to the service. A missing key throws from `getValue` inside
        // `text`, so the JSON must contain both key properties.
        val request = ProfileJson.json.parseToJsonElement(requestJson).jsonObject
        // The decoded SPKI and X25519 key go to `publicKeyFields`. The request view therefore
        // shows the same SPKI, SHA3-256 key hash and receiving key as the key-generation view.
        val spki = Encoding.base64(request.text("signing_public_key_spki"), 4096)
        val receiving = Encoding.base64(request.text("receiving_public_key"), 32)
        // The order is the enrollment id, then the public key fields, then the credential entries.
        // The credential itself appears only as a hidden 32-byte entry, never its value.
        return listOf(TraceField.Text("Inscripción", enrollmentId)) +
            publicKeyFields(spki, receiving) +
            listOf(
                // La credencial se guarda cifrada y viaja en el encabezado Authorization.
                TraceField.Hidden("Credencial de alta", 32),
                TraceField.Text("Credencial", "va en Authorization; el equipo la guarda cifrada"),
            )
    }

    /** Envío cifrado: lo que cruza la red y la prueba de posesión. */
    internal fun proofFields(
        transcript: ByteArray,
        encapsulatedKey: ByteArray,
        ciphertext: ByteArray,
        proof: Array<ByteArray>,
    ) = listOf(
        transcriptLayout(transcript),
        // `info` y `AAD` son T entera.
        TraceField.Bytes("Transcript T", transcript),
        TraceField.Bytes("enc", encapsulatedKey),
        TraceField.Bytes("ct", ciphertext),
        TraceField.Text("info = AAD", "T (${transcript.size} B)"),
        TraceField.Hidden("Secreto del reto", proof[0].size),
        TraceField.Text("Mensaje firmado", "SHA3-256(T ‖ secreto)"),
        TraceField.Bytes("Firma", proof[1]),
        TraceField.Text("Privadas", "abren y firman en el equipo; no salen"),
    )

    /** Estructura de T al byte; el tamaño del SPKI es lo que queda fuera de la parte fija. */
    internal fun transcriptLayout(transcript: ByteArray): TraceField {
        // The SPKI is the only variable-length part of T, so its width is whatever is left after
        // the fixed bytes. For example, a 224-byte transcript gives 224 − 133 = 91. A transcript
        // shorter than 133 bytes gives 0 instead of a negative width.
        val spkiLength = (transcript.size - TRANSCRIPT_FIXED_BYTES).coerceAtLeast(0)
        // Segments follow T byte by byte in this order. The domain and purpose segments are
        // labelled with their literal strings, but their widths come from the constants, not from
        // the length of the text.
        val segments = listOf(
            Segment("SDOC-CA-ENROLLMENT-v1", TRANSCRIPT_DOMAIN_BYTES),
            Segment("activate-device-pair", TRANSCRIPT_PURPOSE_BYTES),
            Segment("Inscripción", ID_BYTES),
            Segment("Persona", ID_BYTES),
            Segment("Dispositivo", ID_BYTES),
            Segment("Longitud del SPKI", 2),
            Segment("SPKI de firma", spkiLength),
            Segment("Pública X25519", 32),
            Segment("Vencimiento", 8),
        )
        // Returned as a single field, so that `proofFields` can place the layout just before the
        // raw transcript bytes.
        return TraceField.Layout("Estructura de T", segments)
    }

    /** Decisión del administrador: el contexto firmado y su sello. */
    internal fun decisionFields(
        candidate: EnrollmentCandidate,
        approve: Boolean,
        payload: ByteArray,
        signature: ByteArray,
    ) = listOf(
        TraceField.Text("Etiqueta", DECISION_LABEL),
        decisionLayout(),
        TraceField.Text("Inscripción", candidate.id),
        TraceField.Text("Decisión", if (approve) "aprobar" else "rechazar"),
        TraceField.Digest(
            "Hash de la clave de firma",
            "SHA3-256",
            Encoding.hex(candidate.signingKeyHash, 32),
        ),
        TraceField.Bytes("Pública X25519", Encoding.base64(candidate.receivingPublicKey, 32)),
        TraceField.Bytes("Datos de la decisión", payload),
        TraceField.Text("Mensaje firmado", "SHA3-256(contexto)"),
        TraceField.Bytes("Firma", signature),
    )

    /** Los campos del contexto firmado. */
    private fun decisionLayout(): TraceField {
        // The widths add up to 24 + 32 + 6 × 16 + 1 + 1 + 32 + 32 + 1 + 8 = 227 bytes. The 24-byte
        // label width is a literal here.
        val segments = listOf(
            Segment("SDOC-ENROLL-DECISION-v1", 24),
            Segment("Servicio", SERVICE_BYTES),
            Segment("Acción", ID_BYTES),
            Segment("Dispositivo que decide", ID_BYTES),
            Segment("Inscripción", ID_BYTES),
            Segment("Persona", ID_BYTES),
            Segment("Dispositivo", ID_BYTES),
            Segment("Clase", 1),
            Segment("Finalidad", 1),
            Segment("Reemplaza a", ID_BYTES),
            Segment("Hash de la clave de firma", SIGNING_KEY_HASH_BYTES),
            Segment("Pública X25519", 32),
            Segment("Decisión", 1),
            Segment("Vencimiento", 8),
        )
        return TraceField.Layout("Contexto firmado", segments)
    }

    /** Autoridad de certificación: cadena, CRL y el par de certificados del equipo. */
    internal fun certificateFields(
        certificates: StoredCertificates,
        authority: VerifiedAuthority,
    ): List<TraceField> {
        // The evidence block is read at fixed positions. Bytes 0 to 31 are shown as the authority
        // digest, then come the CRL number, the last update and the next update at offsets 32, 40
        // and 48. `copyOfRange` throws if the block has fewer than 32 bytes.
        val evidence = authority.evidence
        // The five checks are fixed as passed. This function validates nothing; it only describes
        // an authority that is already held as a `VerifiedAuthority`. The stored Base64
        // certificates are decoded to DER through `certificate`.
        return listOf(
            // Las comprobaciones se muestran como superadas.
            TraceField.Check("Raíz igual a la fijada", true),
            TraceField.Check("Cadena raíz → emisora → par", true, "Ed25519"),
            TraceField.Check("Par de este dispositivo", true, "persona, dispositivo y claves"),
            TraceField.Check("CRL firmada y vigente", true),
            TraceField.Check("Sin revocar", true, "firma y recepción"),
            TraceField.Digest("Autoridad", "SHA3-256", evidence.copyOfRange(0, 32)),
            TraceField.Text("Número de CRL", Encoding.uint64(evidence, EVIDENCE_CRL_NUMBER)),
            TraceField.Text("CRL emitida", instant(evidence, EVIDENCE_CRL_LAST_UPDATE)),
            TraceField.Text("CRL vence", instant(evidence, EVIDENCE_CRL_NEXT_UPDATE)),
            TraceField.Bytes("Raíz (DER)", authority.root),
            TraceField.Bytes("Emisora (DER)", authority.issuer),
            TraceField.Bytes("Certificado de firma", certificate(certificates.signing)),
            TraceField.Bytes("Certificado de recepción", certificate(certificates.receiving)),
            TraceField.Bytes("CRL (DER)", authority.crl),
        )
    }

    /** Los certificados se guardan en Base64; el recorrido los muestra en DER. */
    private fun certificate(der: String): ByteArray = Encoding.base64(der, 4096)

    /** Instante del bloque de evidencia, en segundos sin signo de 8 bytes. */
    private fun instant(bytes: ByteArray, offset: Int): String =
        Instant.ofEpochSecond(Encoding.int64(bytes, offset)).toString()
}
