/*
 * Assembles an endorsement evidence export from parts fed in through setters: salt, opened
 * content, trust snapshot, checked endorsements and optionally one divergent endorsement. files()
 * recomputes the content commitment and refuses to export unless it matches the chosen
 * endorsements. It then returns the content, salt, envelope, endorsements, PEM certificates, CA
 * chain and a JSON manifest in a fixed order. salt(), content() and trust() must all be called
 * before files(), which fails otherwise. wipe() zeroes every buffer held, including the hex salt
 * line that files() creates.
 */
package org.veltetia.core

import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Hashed first, then a zero byte, the salt and the content, to form the commitment in commit().
 */
private const val COMMIT_LABEL = "SDOC-ENDORSE-COMMIT-v1"
/**
 * files() rejects any salt whose length differs from this.
 */
private const val SALT_BYTES = 32
private const val PEM_LINE_CHARS = 64

/**
 * Collects the opened content, its salt, the trust snapshot and the checked endorsements,
 * and builds the files of an endorsement evidence export from them.
 */
class EndorsementEvidence(
    private val documentId: String,
    private val version: Long,
    private val loaded: NativeDocumentVersion,
) {
    private val signatures = mutableListOf<CheckedEndorsement>()
    private var trust: NativeDocumentTrust? = null
    private var divergent: AdmittedEndorsement? = null
    private var salt: ByteArray? = null
    /**
     * Set only by hexLine, so that wipe() can also zero the hex copy of the salt.
     */
    private var saltText: ByteArray? = null
    private var content: ByteArray? = null

    /**
     * True once divergent() has been called; it is never reset.
     */
    val divergence: Boolean get() = divergent != null

    fun trust(snapshot: NativeDocumentTrust) {
        this.trust = snapshot
    }

    fun add(signature: CheckedEndorsement) {
        signatures += signature
    }

    fun divergent(item: AdmittedEndorsement) {
        this.divergent = item
    }

    fun salt(bytes: ByteArray) {
        this.salt = bytes
    }

    fun content(sdcf: ByteArray) {
        this.content = sdcf
    }

    /** All evidence files, keyed by file name, in insertion order. */
    fun files(): Map<String, ByteArray> {
        val own = divergent
        val verified = signatures.filter { it.verified }
        // Without divergence only verified endorsements are exported. With divergence every
        // endorsement is kept, verified or not, except those of the divergent person, and the
        // divergent one is appended last.
        val included = if (own == null) {
            verified.map { it.item }
        } else {
            signatures.map { it.item }.filter { it.personId != own.personId } + own
        }
        // An empty selection aborts before any buffer is touched.
        if (included.isEmpty()) throw ClientProblem("No hay firmas verificadas que exportar.")
        val saltValue = checkNotNull(salt)
        val contentBytes = checkNotNull(content)
        val trustSnapshot = checkNotNull(trust)
        require(saltValue.size == SALT_BYTES)
        val recomputedCommit = commit(saltValue, contentBytes)
        try {
            // Each verified endorsement must carry a commit equal to the recomputed one, and a
            // null commit counts as a mismatch. With divergence only the divergent endorsement's
            // commit is compared.
            val anchored = if (own == null) verified.all { it.commit?.contentEquals(recomputedCommit) == true }
            else EndorsementResponses.commit(own.sden).contentEquals(recomputedCommit)
            if (!anchored) throw ClientProblem("El contenido abierto no coincide con las firmas; no se exportó la evidencia.")
        } finally {
            // The recomputed commitment is zeroed whether the check passed or threw.
            recomputedCommit.fill(0)
        }
        // A linked map keeps insertion order, and writing an existing key keeps that key's
        // original position.
        val files = linkedMapOf<String, ByteArray>()
        files["content.sdcf"] = contentBytes
        files["salt.hex"] = hexLine(saltValue)
        files["envelope.sdev"] = loaded.envelope
        for (item in included) {
            // Endorsements sharing a personId or deviceId overwrite earlier files of the same
            // name.
            files["endorsement-${item.personId}.sden"] = item.sden
            files["signer-${item.deviceId}.pem"] = pem("CERTIFICATE", item.signingCertificate)
        }
        val signedEnvelope = EnvelopeSignatures.parse(loaded.envelope)
        val authorCertificateName = "signer-${signedEnvelope.senderDeviceId}.pem"
        val authorCertificate = pem("CERTIFICATE", loaded.signingCertificate)
        // A different certificate already stored under the author's device name gets its own file.
        val authorFile = if (files[authorCertificateName]?.contentEquals(authorCertificate) == false) {
            "signer-${signedEnvelope.senderDeviceId}-author.pem"
        } else {
            authorCertificateName
        }
        // If the name already holds an identical certificate, this write replaces it with equal
        // bytes.
        files[authorFile] = authorCertificate
        files["ca-chain.pem"] = pem("CERTIFICATE", trustSnapshot.root) +
            pem("CERTIFICATE", trustSnapshot.issuer) + pem("X509 CRL", trustSnapshot.crl)
        // The key list is taken before evidence.json is inserted, so the manifest does not list
        // itself.
        files["evidence.json"] = json(included, signedEnvelope.senderDeviceId, authorFile, files.keys.toList())
        return files
    }

    fun wipe() {
        salt?.fill(0); saltText?.fill(0); content?.fill(0); loaded.envelope.fill(0)
        trust?.crl?.fill(0); signatures.forEach { it.commit?.fill(0) }; divergent?.sden?.fill(0)
    }

    private fun json(
        included: List<AdmittedEndorsement>, authorDevice: String, authorFile: String, names: List<String>,
    ): ByteArray {
        val document = buildJsonObject {
            put("format", "SDOC-ENDORSEMENT-EVIDENCE-v1")
            put("document_id", documentId)
            put("version", version)
            if (divergent != null) put("content_divergence", true)
            putJsonArray("files") { names.forEach { add(JsonPrimitive(it)) } }
            putJsonObject("author") {
                put("device_id", authorDevice)
                put("certificate", authorFile)
            }
            putJsonArray("endorsements") {
                for (item in included) addJsonObject {
                    put("person_id", item.personId)
                    put("device_id", item.deviceId)
                    put("role", EndorsementRoles.name(item.role))
                    put("signature_profile", item.profile)
                    put("endorsement", "endorsement-${item.personId}.sden")
                    put("certificate", "signer-${item.deviceId}.pem")
                    // A server time of zero or less leaves out the server_time object.
                    if (item.serverTime > 0L) putJsonObject("server_time") {
                        put("value", item.serverTime)
                        put("label", "Hora de registro del servidor")
                        put("signed", false)
                    }
                }
            }
        }
        // Pretty-printed JSON with one trailing newline.
        return (EVIDENCE_JSON.encodeToString(JsonObject.serializer(), document) + "\n").encodeToByteArray()
    }

    private fun hexLine(bytes: ByteArray): ByteArray {
        val digits = "0123456789abcdef"
        // Two lowercase hex digits per byte plus a newline, so 32 salt bytes give 65 bytes; a byte
        // 0xA3 becomes 'a' then '3'.
        val line = ByteArray(bytes.size * 2 + 1)
        for (index in bytes.indices) {
            val value = bytes[index].toInt() and 0xff
            line[index * 2] = digits[value shr 4].code.toByte()
            line[index * 2 + 1] = digits[value and 0x0f].code.toByte()
        }
        line[line.lastIndex] = '\n'.code.toByte(); saltText = line; return line
    }

    companion object {
        fun commit(salt: ByteArray, sdcf: ByteArray): ByteArray =
            EnvelopeSignatures.sha3(COMMIT_LABEL.encodeToByteArray(), byteArrayOf(0), salt, sdcf)

        fun pem(label: String, der: ByteArray): ByteArray {
            // Base64 body broken into lines of at most 64 characters joined by '\n', with no
            // trailing separator, hence the explicit newline before the END line.
            val body = Base64.getMimeEncoder(PEM_LINE_CHARS, byteArrayOf('\n'.code.toByte())).encodeToString(der)
            return "-----BEGIN $label-----\n$body\n-----END $label-----\n".encodeToByteArray()
        }
    }
}

private val EVIDENCE_JSON = Json { prettyPrint = true }
