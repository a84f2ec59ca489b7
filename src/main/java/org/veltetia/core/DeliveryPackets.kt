/*
 * Turns the JSON form of a delivery into the fixed binary inputs the native verifier consumes, and
 * stores verified delivery evidence as a canonical record. input cross-checks a delivery item
 * against its batch and this profile, then packs a 274-byte context and decodes the evidence
 * blobs. accepted checks an accepted share against its version context, calls persist, and then
 * decodes the share's packet. persist is the only path to the durable store: it checks the packet
 * hash, writes a canonical record and reads it back before returning. Decoded buffers used inside
 * persist are zeroed when it finishes.
 */
package org.veltetia.core

import java.nio.ByteBuffer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Constructs canonical binary delivery evidence from the JSON
 * representation of a delivery.
 */
public class DeliveryPackets(
    private val config: ProfileConfig,
    private val store: DurableDeliveryStore,
    private val cryptography: RecoveryCryptography = JniRecoveryCryptography,
) {
    /**
     * Every check runs before any bytes are packed, so a mismatched batch, target device, person
     * or recovery authorization fails with IllegalArgumentException and no input is built.
     */
    public fun input(
        batch: DeliveryBatchInfo,
        json: JsonObject,
    ): NativeDeliveryInput {
        val item = RecoveryCodec.item(json)
        require(
            item.batchId == batch.id &&
                item.targetDeviceId == batch.targetDeviceId,
        ) { "Lote o destino discordante." }
        require(
            json.id("person_id") == config.personId,
        ) { "La entrega corresponde a otra persona." }

        val evidence = json.objectAt("evidence")
        require(
            evidence.optionalId("recovery_id") == batch.recoveryId,
        ) { "Autorización de recuperación discordante." }
        val target = json.objectAt("target_certificates")
        // Any role other than "client", including an unknown one, is encoded as the lawyer code 2.
        val role = if (item.role == "client") {
            CLIENT_ROLE_CODE
        } else {
            LAWYER_ROLE_CODE
        }
        // The order and widths are fixed, and the size is their sum: eight 16-byte identifiers
        // (128), four 32-byte hashes and keys (128), two 8-byte longs (16) and two single bytes
        // (2), giving 274. ByteBuffer writes the longs big-endian by default.
        val context = ByteBuffer.allocate(RecoveryProtocol.DELIVERY_CONTEXT_BYTES).apply {
            put(Encoding.hex(batch.id, 16))
            put(Encoding.hex(item.id, 16))
            // A batch without a recovery authorization is encoded as zeros.
            put(batch.recoveryId?.let { Encoding.hex(it, 16) } ?: ByteArray(16))
            put(Encoding.hex(item.documentId, 16))
            putLong(item.version)
            put(Encoding.hex(json.text("manifest_hash"), 32))
            put(Encoding.hex(json.id("distribution_id"), 16))
            put(Encoding.hex(config.personId, 16))
            // Unlike the require checks above, checkNotNull throws IllegalStateException when the
            // item has no source device.
            put(Encoding.hex(checkNotNull(item.sourceDeviceId), 16))
            put(Encoding.hex(item.targetDeviceId, 16))
            put(Encoding.hex(target.text("signing_key_hash"), 32))
            put(Encoding.base64(target.text("receiving_public_key"), 32))
            put(role)
            put(item.shareIndex.toByte())
            put(Encoding.hex(evidence.text("source_packet_hash"), 32))
            putLong(batch.expiresAt)
        }.array()
        val signers = evidence.objectAt("source_signer_certificates")
        val recipients = evidence.objectAt("source_recipient_certificates")
        // The manifest, the source packet and each certificate are decoded under their own size
        // caps, and source_admitted_at is passed through as read.
        return NativeDeliveryInput(
            context = context,
            manifest = Encoding.base64(
                evidence.text("manifest"),
                MANIFEST_MAX_BYTES,
            ),
            sourcePacket = Encoding.base64(
                evidence.text("source_packet"),
                PACKET_MAX_BYTES,
            ),
            sourceSigningCertificate = certificate(signers, true),
            sourceReceivingCertificate = certificate(signers, false),
            recipientSigningCertificate = certificate(recipients, true),
            recipientReceivingCertificate = certificate(recipients, false),
            sourceAdmittedAt = evidence.number("source_admitted_at"),
        )
    }

    /**
     * Persists hash-verified delivery evidence addressed to this profile's
     * device and confirms it by reading the stored copy back.
     */
    public fun persist(
        json: JsonObject,
        expectedHash: ByteArray? = null,
    ) {
        // Both the person and the target device must match this profile; input takes the target
        // device from the batch, but here it must be the profile's own device.
        require(
            json.id("person_id") == config.personId &&
                json.id("target_device_id") == config.deviceId,
        ) { "La copia durable pertenece a otro destinatario." }
        val packet = Encoding.base64(
            json.text("packet"),
            PACKET_MAX_BYTES,
        )
        // The decoded packet is hashed, and that hash must equal the declared packet_hash and
        // also, when given, the hash the native side reported; passing null skips only the second
        // check.
        val observedHash = cryptography.hash(packet)
        val declaredHash = Encoding.hex(json.text("packet_hash"), 32)
        require(
            observedHash.contentEquals(declaredHash),
        ) { "Hash de entrega discordante." }
        require(
            expectedHash == null ||
                observedHash.contentEquals(expectedHash),
        ) { "La verificación nativa devolvió otro hash." }
        // The record is built from the whole JSON, not just the packet, and its size is checked
        // before the store is touched.
        val record = record(json)
        require(record.size <= RECORD_MAX_BYTES) {
            "La evidencia de entrega supera el límite local."
        }
        // Writing and then reading back under the same item_id confirms that the store returns
        // exactly the bytes written. A missing copy throws IllegalStateException and a differing
        // one throws IllegalArgumentException, in both cases after the write has happened.
        try {
            store.put(json.id("item_id"), record)
            val confirmedRecord = checkNotNull(
                store.read(json.id("item_id")),
            ) { "No se confirmó la persistencia local." }
            try {
                require(
                    confirmedRecord.contentEquals(record),
                ) { "La copia durable no coincide con la entrega verificada." }
            } finally {
                // This inner finally zeroes the read-back copy whether or not it matched.
                confirmedRecord.fill(0)
            }
        } finally {
            // The decoded packet and the record are zeroed on every exit, including failed writes,
            // which is why accepted decodes its own copy of the packet.
            packet.fill(0)
            record.fill(0)
        }
    }

    /**
     * Returns a share only if its state is "accepted", its document, version, manifest hash and
     * distribution match context.version, and its person and device match this profile. The
     * require has no message, so a mismatch throws IllegalArgumentException with the default text.
     */
    public fun accepted(
        json: JsonObject,
        context: JsonObject,
    ): NativeAcceptedShare {
        val version = context.objectAt("version")
        require(
            json.text("state") == "accepted" &&
                json.id("document_id") == version.id("document_id") &&
                json.revision("version") == version.revision("version") &&
                json.text("manifest_hash") ==
                    version.text("manifest_hash") &&
                json.id("distribution_id") ==
                    version.id("distribution_id") &&
                json.id("person_id") == config.personId &&
                json.id("target_device_id") == config.deviceId,
        )
        // persist runs before any output is built, so a share is returned only after its record
        // has been stored and confirmed. No expected hash is passed, so only the declared
        // packet_hash is checked.
        persist(json)
        val actors = json.objectAt("delivery_actor_certificates")
        return NativeAcceptedShare(
            packet = Encoding.base64(
                json.text("packet"),
                PACKET_MAX_BYTES,
            ),
            packetHash = Encoding.hex(json.text("packet_hash"), 32),
            signingCertificate = certificate(actors, true),
            receivingCertificate = certificate(actors, false),
            admittedAt = json.number("delivery_admitted_at"),
        )
    }

    private fun record(json: JsonObject): ByteArray {
        // Status fields that change after acceptance are left out of the record.
        val mutableKeys = setOf(
            "state",
            "accepted_delivery_batch_id",
            "accepted_delivery_item_id",
        )
        // filterKeys acts only on the top level, so nested objects keep all their keys.
        val immutable = json.filterKeys {
            it !in mutableKeys
        }
        // Because canonical sorts keys, two deliveries that differ only in key order, or only in
        // state and the accepted_* fields, produce identical record bytes.
        return buildJsonObject {
            put("format", 1)
            put("service_id", config.serviceId)
            put("delivery", canonical(JsonObject(immutable)))
        }.toString().encodeToByteArray()
    }

    /**
     * Rebuilds objects with their keys in natural String order at every depth, keeps array order
     * and returns primitives unchanged; for example {"b":1,"a":{"d":2,"c":3}} becomes
     * {"a":{"c":3,"d":2},"b":1}.
     */
    private fun canonical(element: JsonElement): JsonElement =
        when (element) {
            is JsonObject -> JsonObject(
                element.toSortedMap().mapValues { canonical(it.value) },
            )
            is JsonArray -> JsonArray(element.map(::canonical))
            else -> element
        }

    /**
     * Reads one DER certificate from an object that carries both kinds: true selects
     * signing_certificate_der and false selects receiving_certificate_der, each capped at 4096
     * bytes.
     */
    private fun certificate(pair: JsonObject, signing: Boolean): ByteArray {
        val field = if (signing) {
            "signing_certificate_der"
        } else {
            "receiving_certificate_der"
        }
        return Encoding.base64(pair.text(field), CERTIFICATE_MAX_BYTES)
    }

    private companion object {
        /**
         * These are the decode caps passed to Encoding.base64 for delivery packets and manifests.
         */
        public const val PACKET_MAX_BYTES: Int = 691
        public const val MANIFEST_MAX_BYTES: Int = 25217

        /** Upper bound for one decoded DER certificate. */
        public const val CERTIFICATE_MAX_BYTES: Int = 4096

        /** Upper bound for one locally stored delivery record. */
        public const val RECORD_MAX_BYTES: Int = 131_072

        /** Role codes written into the native batch context. */
        public const val CLIENT_ROLE_CODE: Byte = 1

        /** Role codes written into the native batch context. */
        public const val LAWYER_ROLE_CODE: Byte = 2
    }
}
