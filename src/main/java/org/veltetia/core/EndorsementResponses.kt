/*
 * Builds endorsement request paths and bodies, and checks server JSON against a binary
 * signed-endorsement record. list and endorsement turn JSON into listing and admitted-endorsement
 * objects, and endorsement checks every top-level field against bytes read from the decoded record
 * by the fixed-offset accessors. decode base64-decodes the record and runs validate, which must
 * pass before any accessor reads it. finalRejection, divergence and unverified sort HttpFailure
 * values by status and code.
 */
package org.veltetia.core

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Fixed 13-byte prefix that every record must start with, compared byte by byte; PROFILE_OFFSET is
 * the first byte after it.
 */
private val ENDORSEMENT_MAGIC = byteArrayOf(83, 68, 69, 78, 1, 6, 0, 0, 32, 0, 1, 0, 2)
private const val PROFILE_OFFSET = 13
private const val MODE_OFFSET = 14
private const val DOCUMENT_OFFSET = 15
private const val VERSION_OFFSET = 31
/**
 * Layout: document id is bytes 15..30, version is an int64 at 31, person and device ids are 16
 * bytes each from 121 and 137, role is one byte at 185, and commit is 32 bytes from 187, so every
 * field ends by byte 218, inside the 228-byte minimum.
 */
private const val PERSON_OFFSET = 121
private const val DEVICE_OFFSET = 137
private const val ROLE_OFFSET = 185
private const val COMMIT_OFFSET = 187
private const val COMMIT_BYTES = 32
private const val ECDSA_MIN_BYTES = 228
private const val ECDSA_MAX_BYTES = 292
private const val RSA_PSS_BYTES = 605
private const val CERTIFICATE_MAX_BYTES = 4096
private const val DISPLAY_NAME_MAX = 200

object EndorsementResponses {
    fun path(documentId: String, version: Long): String {
        return "/documents/$documentId/versions/$version/endorsements"
    }

    /**
     * Any other string, including a different letter case, throws.
     */
    fun role(name: String): Int {
        return when (name) {
            "client" -> EndorsementRoles.CLIENT
            "lawyer" -> EndorsementRoles.LAWYER
            else -> throw IllegalArgumentException("Rol de firma desconocido.")
        }
    }

    fun body(signedEndorsement: String): ByteArray {
        return buildJsonObject {
            put("signed_endorsement", signedEndorsement)
        }.toString().encodeToByteArray()
    }

    /**
     * A listing for another document or version throws from require, so no partial listing is
     * returned.
     */
    fun list(json: JsonObject, documentId: String, version: Long): EndorsementListing {
        require(id(json, "document_id") == documentId && revision(json, "version") == version)
        val mode = text(json, "sharing_mode")
        require(mode == "joint" || mode == "direct")
        val required = json.items("required").map { item ->
            // signature_profile is optional per signer; when present it is parsed from text to
            // Int, and non-numeric text throws NumberFormatException.
            val profile = optionalText(item, "signature_profile")?.toInt()
            profile?.let { require(SignatureProfiles.valid(it)) }
            RequiredSigner(id(item, "person_id"), role(text(item, "role")), displayName(item), profile)
        }
        // A listing is at most two signers, and each person appears once.
        require(required.size <= 2 && required.map { it.personId }.distinct().size == required.size)
        val endorsed = json.items("endorsed").map { item ->
            endorsement(item, documentId, version)
        }
        // Endorsed entries have the same limits, and each one goes through endorsement, so one bad
        // record rejects the whole listing.
        require(endorsed.size <= 2 && endorsed.map { it.personId }.distinct().size == endorsed.size)
        return EndorsementListing(mode, required, endorsed)
    }

    fun endorsement(json: JsonObject, documentId: String, version: Long): AdmittedEndorsement {
        // decode also checks prefix, mode and size, so the byte reads below stay in range.
        val sden = decode(text(json, "signed_endorsement"))
        val item = AdmittedEndorsement(
            id(json, "person_id"),
            id(json, "device_id"),
            role(text(json, "role")),
            number(json, "signature_profile").toInt(),
            number(json, "server_time"),
            sden,
            Encoding.base64(text(json, "signing_certificate_der"), CERTIFICATE_MAX_BYTES),
            displayName(json)
        )
        require(item.serverTime > 0 && item.signingCertificate.isNotEmpty())
        // Recompute from the signed bytes; separate top-level fields must not
        // be allowed to contradict them.
        require(documentId(sden) == documentId && version(sden) == version)
        // Ids are compared as hex of the 16-byte slices; for example, bytes 121..136 must
        // hex-encode exactly to person_id.
        require(Encoding.hex(sden.copyOfRange(PERSON_OFFSET, DEVICE_OFFSET)) == item.personId)
        require(Encoding.hex(sden.copyOfRange(DEVICE_OFFSET, DEVICE_OFFSET + ID_BYTES)) == item.deviceId)
        // The role byte and the profile byte must equal the JSON role and signature_profile.
        require(sden[ROLE_OFFSET].toInt() == item.role && profile(sden) == item.profile)
        return item
    }

    private fun displayName(json: JsonObject): String? {
        // The length check runs on the trimmed value; a name that is only whitespace becomes null.
        val value = optionalText(json, "display_name")?.trim() ?: return null
        // Counted in code points.
        require(value.codePointCount(0, value.length) <= DISPLAY_NAME_MAX)
        return value.ifEmpty { null }
    }

    // Checks that the receipt belongs to this upload, device, document and version.
    fun publishedUpload(receipt: JsonObject, uploadId: String, deviceId: String, entry: PendingEndorsement) {
        require(id(receipt, "upload_id") == uploadId && id(receipt, "device_id") == deviceId)
        val document = DocumentContexts.document(receipt.objectAt("document"))
        require(document.id == entry.documentId)
        val version = receipt.objectAt("version")
        require(id(version, "document_id") == entry.documentId)
        require(revision(version, "version") == entry.version)
    }

    /**
     * 605 is passed as the base64 limit because it is the largest size validate accepts.
     */
    fun decode(text: String): ByteArray {
        return validate(Encoding.base64(text, RSA_PSS_BYTES))
    }

    fun validate(sden: ByteArray): ByteArray {
        require(sden.size >= ECDSA_MIN_BYTES) { "Firma de conformidad no válida." }
        ENDORSEMENT_MAGIC.forEachIndexed { index, byte ->
            require(sden[index] == byte) { "Firma de conformidad no válida." }
        }
        // The mode byte must be 1 or 2; sharingMode maps the same byte to a name.
        val mode = sden[MODE_OFFSET].toInt()
        require(mode == SharingModes.JOINT_BYTE || mode == SharingModes.DIRECT_BYTE)
        // Size depends on the profile: ECDSA is 228..292 bytes, RSA-PSS is
        // exactly 605.
        val wellFormed = when (profile(sden)) {
            SignatureProfiles.ECDSA_SECP256K1 -> sden.size in ECDSA_MIN_BYTES..ECDSA_MAX_BYTES
            SignatureProfiles.RSA_PSS_3072 -> sden.size == RSA_PSS_BYTES
            else -> false
        }
        require(wellFormed) { "Firma de conformidad no válida." }
        return sden
    }

    fun profile(sden: ByteArray): Int = sden[PROFILE_OFFSET].toInt()

    fun sharingMode(sden: ByteArray): String = SharingModes.name(sden[MODE_OFFSET].toInt())

    fun role(sden: ByteArray): Int = sden[ROLE_OFFSET].toInt()

    fun documentId(sden: ByteArray): String = Encoding.hex(sden.copyOfRange(DOCUMENT_OFFSET, VERSION_OFFSET))

    /**
     * Reads the eight bytes from 31 through Encoding.int64.
     */
    fun version(sden: ByteArray): Long = Encoding.int64(sden, VERSION_OFFSET)

    fun person(sden: ByteArray): String = Encoding.hex(sden.copyOfRange(PERSON_OFFSET, DEVICE_OFFSET))

    fun commit(sden: ByteArray): ByteArray = sden.copyOfRange(COMMIT_OFFSET, COMMIT_OFFSET + COMMIT_BYTES)

    /**
     * Only these three status and code pairs give a message; any other failure, including 403 or
     * 409 with another code, gives null.
     */
    fun finalRejection(failure: HttpFailure): String? = when {
        failure.status == 404 ->
            "La versión no existe o ya no está disponible; se descartó la firma pendiente."
        failure.status == 403 && failure.code == "signer_not_required" ->
            "Usted no es firmante requerido de esta versión; se descartó la firma pendiente."
        failure.status == 409 && failure.code == "version_not_current" ->
            "La versión fue retirada o está retenida; ya no admite firmas."
        else -> null
    }

    /**
     * A 409 counts here only with the commit_mismatch code, which keeps it apart from
     * version_not_current.
     */
    fun divergence(failure: HttpFailure): Boolean = failure.status == 409 && failure.code == "commit_mismatch"

    fun unverified(failure: HttpFailure): Boolean = failure.status == 422
}
