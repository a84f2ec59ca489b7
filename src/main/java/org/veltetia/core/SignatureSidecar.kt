/*
 * Checks a signed envelope against its hash and its signer's certificate, then produces the public
 * signature JSON for it. signed runs first: it parses the envelope, compares its sha3 digest,
 * profile and key identity, and packs the results into a SignedEnvelope. json reads that object
 * plus a checked file name. Only signature, key and digest metadata reach the output.
 */
package org.veltetia.core

import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Formato del sidecar: JSON legible, con sangría. */
private val SIDECAR_JSON = Json { prettyPrint = true }

/**
 * Sidecar JSON de autenticidad del autor. Ningún campo contiene cuerpo del
 * documento, título, título de versión ni inicial.
 */
object SignatureSidecar {
    const val FORMAT = "SDOC-SIGNATURE-SIDECAR-v1"

    /**
     * Maps a profile number to its algorithm label. Any value other than 1 or 2 throws, so json
     * also fails for an unknown profile.
     */
    fun algorithm(profile: Int): String = when (profile) {
        SignatureProfiles.ECDSA_SECP256K1 -> "ECDSA-secp256k1/SHA3-256/DER-low-S"
        SignatureProfiles.RSA_PSS_3072 -> "RSASSA-PSS-3072/SHA3-256/MGF1-SHA3-256/salt-32"
        else -> throw ClientProblem("Perfil de firma desconocido.")
    }

    /**
     * Construye la información pública del sello tras comprobar que el sobre
     * coincide con su hash, que su perfil es el de la clave de
     * `signingCertificate` y que esa clave es la del autor.
     */
    fun signed(
        documentId: String, version: Long, envelope: ByteArray,
        envelopeHash: ByteArray, signingCertificate: ByteArray
    ): SignedEnvelope {
        val parsed = EnvelopeSignatures.parse(envelope)
        val digest = EnvelopeSignatures.sha3(envelope)
        if (!digest.contentEquals(envelopeHash)) throw ClientProblem("El sobre no coincide con su hash.")
        val spki = Der.subjectPublicKeyInfo(signingCertificate)
        // The profile derived from the certificate's SPKI must equal the profile the envelope
        // declares.
        if (EnvelopeSignatures.spkiProfile(spki) != parsed.profile) {
            throw ClientProblem("El perfil del sobre no es el de su firmante.")
        }
        // The key id is the sha3 of the whole SPKI and must equal the sender key hash carried in
        // the envelope.
        val keyId = EnvelopeSignatures.sha3(spki)
        if (!keyId.contentEquals(parsed.senderKeyHash)) {
            throw ClientProblem("La clave no es la del autor.")
        }
        val info = VersionSignatureInfo(
            documentId, version, parsed.senderDeviceId, parsed.profile,
            Base64.getEncoder().encodeToString(parsed.signature),
            Encoding.hex(keyId),
            Encoding.hex(digest), envelope.size
        )
        return SignedEnvelope(info, envelope, parsed.signedLength, spki)
    }

    /** Serializa el sidecar a bytes UTF-8 terminados en salto de línea. */
    fun json(signed: SignedEnvelope, fileName: String): ByteArray {
        // Accepts names of 1 to 255 characters with no control characters and no path separators,
        // so "a/b" is rejected.
        if (fileName.length !in 1..255 || fileName.any { it.isISOControl() || it == '/' || it == '\\' }) {
            throw ClientProblem("Nombre de archivo no válido.")
        }
        val i = signed.info
        val obj = buildJsonObject {
            put("format", FORMAT)
            put("profile", i.profile)
            put("algorithm", algorithm(i.profile))
            put("file_name", fileName)
            put("document_id", i.documentId)
            put("document_version", i.version)
            put("envelope_sha3_256", i.envelopeSha3)
            put("signed_length", signed.signedLength)
            put("signed_message", "\"SDOC-DOCUMENT-SIGN-v1\" || file[0:signed_length]")
            put("signer_key_id", i.signerKeyId)
            put("signer_spki", Base64.getEncoder().encodeToString(signed.signerSpki))
            put("signature", i.signatureBase64)
        }
        // A newline is appended after the encoded object before the text becomes UTF-8 bytes.
        return ("${SIDECAR_JSON.encodeToString(JsonObject.serializer(), obj)}\n").encodeToByteArray()
    }
}
