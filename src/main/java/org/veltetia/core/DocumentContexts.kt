/*
 * Turns server JSON into checked device, case, document and version records, and builds the byte
 * forms that the native layer reads. device packs each device into a 96-byte record: person id,
 * device id, signing key hash and receiving key. trust joins these records into one buffer, and
 * manifest embeds them one after another. selectedDevices and currentDevices both pass every
 * device through device. The order that selectedDevices returns, client first and then lawyers, is
 * the recipient order written into the manifest. Every check uses require, so bad input throws
 * IllegalArgumentException instead of returning a partial result.
 */
package org.veltetia.core

import java.nio.ByteBuffer
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/*
 * Reads object lists, identifiers and revisions from JSON context objects, and fixes the byte
 * sizes and offsets of trust records and manifests.
 */

/** Size of a trust record. */
private const val TRUST_RECORD_BYTES = 96

/** Offset of the signing-key hash inside a trust record. */
private const val SIGNING_KEY_HASH_OFFSET = 32

/**
 * Together with the offset, the signing-key hash spans bytes 32 to 63 of a 96-byte trust record.
 */
internal const val SIGNING_KEY_HASH_BYTES = 32

/** Size of the SDMF manifest header. */
private const val MANIFEST_HEADER_BYTES = 129

/** Size of one recipient record in the manifest. */
private const val MANIFEST_RECIPIENT_BYTES = 98

/** Fixed prefix of an SDMF envelope manifest, starting with the magic "SDMF". */
internal val MANIFEST_PREFIX = byteArrayOf(
    0x53, 0x44, 0x4d, 0x46, 1, 4, 0, 0, 0x20, 0, 1, 0, 2, 1, 1,
)

/** Offset of the profile byte in the SDMF manifest. */
private const val MANIFEST_PROFILE_OFFSET = 13

/** Offset of the sharing mode byte in the SDMF manifest. */
private const val MANIFEST_SHARING_OFFSET = 14

/** The objects of the array stored under [key]. */
fun JsonObject.items(key: String): List<JsonObject> =
    getValue(key).jsonArray.map { it.jsonObject }

/**
 * also returns the text unchanged; the result of Encoding.hex is discarded.
 */
fun JsonObject.id(key: String): String = text(key).also { Encoding.hex(it, 16) }

/** Parse a canonical positive decimal revision. */
fun JsonObject.revision(key: String): Long {
    val value = text(key)
    // Allows 1 to 19 digits with no leading zero, so "0" and "042" are rejected.
    require(value.matches(Regex("[1-9][0-9]{0,18}")))
    // A 19-digit value above Long.MAX_VALUE, such as 9999999999999999999, makes toLong throw
    // NumberFormatException.
    return value.toLong().also { require(it > 0) }
}

/** Pure constructors for server contexts; they never invent fingerprints or public keys. */
object DocumentContexts {
    /**
     * When active is true, the default, only devices whose state is "active" are accepted. version
     * passes false, so the uploader device is read without that check.
     */
    fun device(json: JsonObject, active: Boolean = true): DeviceMaterial {
        if (active) require(json.text("state") == "active") { "El dispositivo no está activo." }
        val choice = DeviceChoice(json.id("person_id"), json.id("device_id"), json.text("label"), json.text("device_class"))
        val certs = json.objectAt("certificates")
        // The key is decoded with a bound of 32 and must then be exactly 32 bytes long. This keeps
        // each record at the fixed 96 bytes that trust and manifest count on.
        val receiving = Encoding.base64(certs.text("receiving_public_key"), 32)
        require(receiving.size == 32)
        return DeviceMaterial(
            choice,
            Encoding.hex(choice.personId, 16) + Encoding.hex(choice.deviceId, 16) +
                Encoding.hex(certs.text("signing_key_hash"), 32) + receiving,
            Encoding.base64(certs.text("signing_certificate_der"), 4096),
            Encoding.base64(certs.text("receiving_certificate_der"), 4096),
        )
    }

    fun case(json: JsonObject): CaseItem {
        val policy = json.objectAt("policy")
        val participants = policy.objectAt("participants")
        val client = participants.id("client_person_id")
        val lawyers = participants.getValue("lawyer_person_ids").jsonArray.map {
            // Each lawyer id is only checked as 16-byte hex here. The list keeps the original
            // strings.
            it.jsonPrimitive.content.also { id -> Encoding.hex(id, 16) }
        }
        val threshold = participants.number("threshold").toInt()
        val sharingMode = sharingMode(participants)
        // Allows 1 to 255 distinct lawyers and forbids the client from also being a lawyer. For
        // example, 3 lawyers allow a threshold of 1, 2 or 3.
        require(lawyers.size in 1..255 && lawyers.distinct().size == lawyers.size && client !in lawyers)
        require(threshold in 1..lawyers.size)
        return CaseItem(
            json.id("case_id"), json.text("code"), json.revision("revision"), client, lawyers, threshold,
            json.getValue("archived").jsonPrimitive.boolean, sharingMode,
            if (json.containsKey("manager_person_id")) json.id("manager_person_id") else null,
        )
    }

    /** Defaults to joint when the field is absent or null; present values are strict. */
    fun sharingMode(participants: JsonObject): String {
        val value = participants["sharing_mode"]
        if (value == null || value is JsonNull) return "joint"
        val mode = value.jsonPrimitive.content
        require(mode == "joint" || mode == "direct") { "Modo de reparto desconocido." }
        return mode
    }

    fun document(json: JsonObject): DocumentItem = DocumentItem(
        json.id("document_id"), json.id("case_id"), json.id("owner_person_id"), json.revision("current_version"),
    )

    /**
     * Each participant may have at most two devices, and all of them must belong to that person.
     * There must be 2 to 256 distinct people overall.
     */
    fun recipients(context: JsonObject): List<RecipientChoice> {
        val result = context.items("participants").map { participant ->
            val person = participant.id("person_id")
            val devices = participant.items("devices").map { device(it).choice }
            require(devices.all { it.personId == person } && devices.size <= 2)
            RecipientChoice(person, participant.text("kind"), participant.number("share_index").toInt(), devices)
        }
        require(result.size in 2..256 && result.map { it.personId }.distinct().size == result.size)
        return result
    }

    /**
     * The expected order is the client followed by the lawyers. The threshold must lie between 1
     * and the lawyer count. In joint mode it must also reach min_threshold, and the lawyer count
     * may not exceed max_lawyers.
     */
    fun selectedDevices(context: JsonObject, selected: Map<String, String>): List<DeviceMaterial> {
        val policy = context.objectAt("policy")
        require(policy.text("state") == "valid") { "La política del caso está bloqueada." }
        val participants = policy.objectAt("participants")
        val client = participants.id("client_person_id")
        val lawyers = participants.getValue("lawyer_person_ids").jsonArray.map { it.jsonPrimitive.content }
        val expectedOrder = listOf(client) + lawyers
        val threshold = participants.number("threshold")
        require(expectedOrder.size in 2..256 && expectedOrder.distinct().size == expectedOrder.size)
        require(threshold >= 1 && threshold <= expectedOrder.size - 1)
        if (sharingMode(participants) == "joint") require(threshold >= policy.number("min_threshold"))
        require(expectedOrder.size - 1 <= policy.number("max_lawyers"))
        // selected must name exactly the people of the policy, one device id each.
        require(selected.keys == expectedOrder.toSet()) { "Elija un receptor por cada persona." }
        val people = context.items("participants")
        require(people.size == expectedOrder.size)
        return expectedOrder.mapIndexed { index, person ->
            val participant = people.single { it.id("person_id") == person }
            val expectedKind = if (index == 0) "client" else "lawyer"
            // Both the client and the first lawyer get share index 1, and the lawyer at position i
            // gets i. For example, client, L1, L2 gives 1, 1, 2, so only kind tells the first two
            // apart.
            val expectedShare = if (index == 0) 1L else index.toLong()
            require(participant.text("kind") == expectedKind && participant.number("share_index") == expectedShare)
            val devices = participant.items("devices")
            // single throws if the chosen id matches no device or more than one.
            val chosen = devices.single { it.id("device_id") == selected[person] }
            device(chosen).also { require(it.choice.personId == person) }
        }
    }

    /**
     * Collects every device of every participant. The total must be 1 to 512, with device ids
     * unique across all people.
     */
    fun currentDevices(context: JsonObject): List<DeviceMaterial> {
        val devices = context.items("participants").flatMap { participant ->
            participant.items("devices").map { device(it).also { d -> require(d.choice.personId == participant.id("person_id")) } }
        }
        require(devices.size in 1..512 && devices.map { it.choice.deviceId }.distinct().size == devices.size)
        return devices
    }

    /**
     * Records are copied in list order. The certificates alternate signing then receiving, so
     * device i owns entries 2i and 2i+1.
     */
    fun trust(authority: VerifiedAuthority, devices: List<DeviceMaterial>): NativeDocumentTrust = NativeDocumentTrust(
        authority.root, authority.issuer, authority.crl,
        ByteBuffer.allocate(devices.size * TRUST_RECORD_BYTES).run { devices.forEach { put(it.bytes) }; array() },
        devices.flatMap { listOf(it.signing, it.receiving) }.toTypedArray(), authority.now, authority.minimumCrl,
    )

    fun manifest(
        config: ProfileConfig,
        signerProfile: Int,
        documentId: String,
        version: Long,
        contentLength: Int,
        threshold: Int,
        devices: List<DeviceMaterial>,
        sharingMode: String = "joint",
        entropy: ClientEntropy = SecureClientEntropy,
    ): ByteArray {
        // Direct mode always writes threshold 1 and ignores the threshold argument. Joint mode
        // writes the argument as given.
        val (modeId, wireThreshold) = when (sharingMode) {
            "direct" -> SharingModes.DIRECT_BYTE to 1
            "joint" -> SharingModes.JOINT_BYTE to threshold
            else -> throw IllegalArgumentException("Failed requirement.")
        }
        // The threshold must stay below the device count. For example, 3 devices allow a wire
        // threshold of 1 or 2.
        require(version > 0 && wireThreshold in 1..<devices.size)
        require(SignatureProfiles.valid(signerProfile))
        // The configured sender device must appear exactly once in devices.
        val sender = devices.single { it.choice.personId == config.personId && it.choice.deviceId == config.deviceId }
        // Each device takes 98 bytes: its 96-byte record plus a kind byte and a share byte.
        return ByteBuffer.allocate(MANIFEST_HEADER_BYTES + devices.size * MANIFEST_RECIPIENT_BYTES).apply {
            // The prefix is copied so the shared constant is not changed. Bytes 13 and 14 carry
            // the signer profile and the mode id.
            put(MANIFEST_PREFIX.copyOf().also { it[MANIFEST_PROFILE_OFFSET] = signerProfile.toByte(); it[MANIFEST_SHARING_OFFSET] = modeId.toByte() })
            put(Encoding.hex(documentId, 16)); putLong(version); put(entropy.bytes(16)); put(Encoding.hex(config.personId, 16))
            // Offset 32, length 32 selects the sender's signing key hash from its record. The
            // count byte excludes one device.
            put(Encoding.hex(config.deviceId, 16)); put(sender.bytes, SIGNING_KEY_HASH_OFFSET, SIGNING_KEY_HASH_BYTES); put(wireThreshold.toByte()); put((devices.size - 1).toByte())
            putLong(contentLength.toLong())
            devices.forEachIndexed { index, device ->
                put(device.bytes)
                // Kind is 1 for the first device and 2 for the rest. The share byte follows the
                // same rule as share_index in selectedDevices.
                put((if (index == 0) 1 else 2).toByte())
                put((if (index == 0) 1 else index).toByte())
            }
        }.array()
    }

    fun version(json: JsonObject, envelope: ByteArray, documentId: String, version: Long): NativeDocumentVersion {
        val metadata = json.objectAt("version")
        require(metadata.id("document_id") == documentId && metadata.revision("version") == version)
        // Checks the envelope against the JSON. It must be at least 148 bytes long, and its size
        // must equal envelope_bytes.
        require(metadata.number("envelope_bytes") == envelope.size.toLong() && envelope.size >= 116 + 32)
        require(
            Encoding.hex(envelope.copyOfRange(34, 50)) == documentId &&
                Encoding.int64(envelope, 50) == version,
        )
        // The signer is the single manifest device whose id matches uploader_device_id.
        val signerJson = json.items("manifest_devices").single { it.id("device_id") == json.id("uploader_device_id") }
        val signer = device(signerJson, active = false)
        return NativeDocumentVersion(
            envelope, Encoding.hex(metadata.text("manifest_hash"), 32), Encoding.hex(metadata.text("envelope_hash"), 32),
            signer.signing, signer.receiving, json.number("admitted_at"),
        )
    }
}
