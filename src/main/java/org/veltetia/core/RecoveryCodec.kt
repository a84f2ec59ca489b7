/*
 * Converts server JSON into recovery, delivery and enrollment models, and builds fixed-layout byte
 * records for enrollment decisions and recovery grants. Parsing uses JsonObject helpers that check
 * ids as 16-byte hex. A count, share index or role outside its range fails through require. The
 * builders write big-endian fields into a ByteBuffer of exact size, so each layout must match its
 * size constant.
 */
package org.veltetia.core

import java.nio.ByteBuffer
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

object RecoveryCodec {
    fun device(json: JsonObject) = ManagedDevice(
        id = json.id("device_id"),
        personId = json.id("person_id"),
        label = json.text("label"),
        deviceClass = json.text("device_class"),
        state = json.text("state"),
        signingKeyHash = json.objectAt("certificates").text("signing_key_hash"),
        receivingPublicKey = json.objectAt("certificates").text("receiving_public_key"),
    )

    fun batch(json: JsonObject): DeliveryBatchInfo {
        val count = json.number("item_count").toInt()
        // A negative item count, or one above MAX_IDS, throws IllegalArgumentException and no
        // batch is built.
        require(count in 0..MAX_IDS)
        return DeliveryBatchInfo(
            id = json.id("batch_id"),
            sourceDeviceId = json.optionalId("source_device_id"),
            targetDeviceId = json.id("target_device_id"),
            recoveryId = json.optionalId("recovery_id"),
            state = json.text("state"),
            expiresAt = json.number("expires_at"),
            itemCount = count,
            hasMore = json.flag("has_more"),
        )
    }

    fun item(json: JsonObject): DeliveryItemInfo {
        val target = json.objectAt("target_certificates")
        val shareIndex = json.number("share_index").toInt()
        // The share index must be 1 to 255, which fits one unsigned byte, and the role must be
        // exactly client or lawyer; any other value rejects the whole item.
        require(shareIndex in 1..255 && json.text("role") in listOf("client", "lawyer"))
        return DeliveryItemInfo(
            id = json.id("item_id"),
            batchId = json.id("batch_id"),
            documentId = json.id("document_id"),
            version = json.revision("version"),
            sourceDeviceId = json.optionalId("source_device_id"),
            targetDeviceId = json.id("target_device_id"),
            state = json.text("state"),
            role = json.text("role"),
            shareIndex = shareIndex,
            targetSigningKeyHash = target.text("signing_key_hash"),
            targetReceivingPublicKey = target.text("receiving_public_key"),
        )
    }

    fun recovery(json: JsonObject) = RecoveryInfo(
        json.id("recovery_id"), json.id("enrollment_id"), json.id("target_device_id"),
        stringIds(json, "source_device_ids"), json.text("state"), json.number("expires_at"),
        json.optionalId("batch_id"),
    )

    fun candidate(json: JsonObject, cryptography: RecoveryCryptography): EnrollmentCandidate {
        val request = json.objectAt("request")
        // The signing key hash is not read from the JSON: it is the hex of the hash of these
        // decoded SPKI bytes, with 4096 passed to Encoding.base64 as its bound.
        val spki = Encoding.base64(request.text("signing_public_key_spki"), 4096)
        return EnrollmentCandidate(
            id = json.id("enrollment_id"),
            personId = request.id("person_id"),
            deviceId = request.id("device_id"),
            deviceClass = request.text("device_class"),
            label = request.text("label"),
            purpose = request.text("purpose"),
            replacesDeviceId = request.optionalId("replaces_device_id"),
            signingKeyHash = Encoding.hex(cryptography.hash(spki)),
            receivingPublicKey = request.text("receiving_public_key"),
            state = json.text("state"),
            expiresAt = json.number("expires_at"),
        )
    }

    fun operation(json: JsonObject) = DeviceOperation(
        id = json.id("operation_id"), kind = json.text("kind"), state = json.text("state"),
        stage = json.text("stage"), retryable = json.flag("retryable"),
        errorCode = json.optionalText("error_code"),
    )

    /**
     * Layout, 139 bytes: enrollment, person and device ids (16 each), class byte, purpose byte,
     * replaced device id (16), signing key hash (32), receiving public key (32), decision byte,
     * then expiresAt as an 8-byte big-endian long.
     */
    fun decision(candidate: EnrollmentCandidate, approve: Boolean): ByteArray {
        val buffer = ByteBuffer.allocate(DECISION_BYTES)
        buffer.put(Encoding.hex(candidate.id, 16))
        buffer.put(Encoding.hex(candidate.personId, 16))
        buffer.put(Encoding.hex(candidate.deviceId, 16))
        // Any class other than desktop is encoded as ANDROID_CLASS.
        buffer.put(if (candidate.deviceClass == "desktop") DESKTOP_CLASS else ANDROID_CLASS)
        // Purposes map initial 1, link 2, replace 3, recover 4; an unlisted purpose gives indexOf
        // -1 and is written as 0.
        buffer.put((listOf("initial", "link", "replace", "recover").indexOf(candidate.purpose) + 1).toByte())
        // With no replaced device, the slot is filled with 16 zero bytes so later fields keep
        // their offsets.
        buffer.put(candidate.replacesDeviceId?.let { Encoding.hex(it, 16) } ?: ByteArray(16))
        buffer.put(Encoding.hex(candidate.signingKeyHash, 32))
        buffer.put(Encoding.base64(candidate.receivingPublicKey, 32))
        buffer.put(if (approve) DECISION_APPROVE else DECISION_REJECT)
        buffer.putLong(candidate.expiresAt)
        return buffer.array()
    }

    /**
     * Layout: grant, enrollment, person and device ids (16 each), signing key hash (32), receiving
     * key (32), source count byte, each source id (16), and expires as a long; two sources give
     * 137 + 32 = 169 bytes.
     */
    fun grant(
        id: String,
        candidate: EnrollmentCandidate,
        sources: Set<String>,
        expires: Long,
    ): ByteArray {
        require(sources.size in 1..2)
        val buffer = ByteBuffer.allocate(GRANT_FIXED_BYTES + sources.size * 16)
        buffer.put(Encoding.hex(id, 16))
        buffer.put(Encoding.hex(candidate.id, 16))
        buffer.put(Encoding.hex(candidate.personId, 16))
        buffer.put(Encoding.hex(candidate.deviceId, 16))
        buffer.put(Encoding.hex(candidate.signingKeyHash, 32))
        buffer.put(Encoding.base64(candidate.receivingPublicKey, 32))
        buffer.put(sources.size.toByte())
        // Sorting makes the bytes independent of the set's iteration order.
        sources.sorted().forEach { buffer.put(Encoding.hex(it, 16)) }
        buffer.putLong(expires)
        return buffer.array()
    }

    fun stringIds(json: JsonObject, key: String): List<String> {
        // Each element is checked as a 16-byte hex id but kept as its original string.
        val values = json.getValue(key).jsonArray.map { it.jsonPrimitive.content.also { id -> Encoding.hex(id, 16) } }
        // More than 4096 ids, or any repeated id, throws IllegalArgumentException.
        require(values.size <= MAX_IDS && values.distinct().size == values.size)
        return values
    }

    /**
     * Hashes the 16-byte forms of the sorted ids joined together, so the caller's order does not
     * matter; three ids give a 48-byte input.
     */
    fun idsHash(ids: Collection<String>, cryptography: RecoveryCryptography): ByteArray {
        require(ids.size <= MAX_IDS && ids.distinct().size == ids.size)
        val buffer = ByteBuffer.allocate(ids.size * 16)
        ids.sorted().forEach { buffer.put(Encoding.hex(it, 16)) }
        return cryptography.hash(buffer.array())
    }

    private const val DECISION_BYTES = 139
    private const val GRANT_FIXED_BYTES = 137
    private const val MAX_IDS = 4096
    private const val DESKTOP_CLASS: Byte = 1
    private const val ANDROID_CLASS: Byte = 2
    private const val DECISION_APPROVE: Byte = 1
    private const val DECISION_REJECT: Byte = 2
}

/**
 * Returns null when the key is absent or holds JSON null.
 */
fun JsonObject.optionalText(key: String) = this[key]?.takeUnless { it is JsonNull }?.jsonPrimitive?.content

// Validates the value as a 16-byte hex id when present.
fun JsonObject.optionalId(key: String) = optionalText(key)?.also { Encoding.hex(it, 16) }

/**
 * Throws when the key is missing or the value is not a boolean primitive.
 */
fun JsonObject.flag(key: String) = getValue(key).jsonPrimitive.boolean
