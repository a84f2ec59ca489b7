/*
 * Stands in for the service, recovery part: recoveries (POST /recoveries, GET /recoveries/{id}),
 * delivery batches and their items (POST, GET, pages of items, GET and PUT item, acknowledgment,
 * completion, cancellation) and the activation of a replace or recover enrollment
 * (POST /enrollments/{id}/activation). People, enrollments and devices live in IdentityArea,
 * operations and the replies of mutations by Idempotency-Key in PeopleArea, documents in
 * DocumentArea (read only).
 *
 * An administrator's recovery grant (signed, operation 2) for an awaiting_recovery enrollment
 * disables its 1-2 source devices, approves the enrollment and makes the grant's first batch. A
 * batch's inventory holds one item per version share (DocumentFormats SDSP) addressed to a
 * source device; a share the target already accepted in an earlier batch is listed as accepted,
 * pointing at that item. An item carries the evidence bound into the 274-byte delivery context
 * (DeliveryPackets.input), rebuilt here from stored state to check each signature: the
 * deliverer's PUT (StandInCrypto.deliveryMessage, keeping its Idempotency-Key as
 * delivery_action_id), the target's acknowledgment (3) and completion (4), the activation (5). A
 * plain batch is delivered by each item's source, a recovery batch by its target holding the
 * restored keys. Activation over finished batches makes the device and enrollment active and the
 * grant completed.
 */
package org.veltetia.stubs

import java.nio.ByteBuffer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import org.veltetia.core.Encoding
import org.veltetia.core.number
import org.veltetia.core.optionalId
import org.veltetia.core.text

class RecoveryArea(private val service: StandInService) {
    class Recovery(val id: String, val enrollment: IdentityArea.Enrollment, val sources: List<String>, val expiresAt: Long, val operationId: String) {
        var batchId: String? = null
        var completed = false
        val targetId: String get() = enrollment.request.text("device_id")
    }

    class Batch(val id: String, val personId: String, val sourceId: String?, val targetId: String, val recovery: Recovery?, val expiresAt: Long) {
        var state = "pending"
        val items = mutableListOf<Item>()
    }

    class Item(val id: String, val batch: Batch, val sourceId: String, val document: DocumentArea.Document, val version: DocumentArea.Version) {
        var state = "eligible"
        var packet: ByteArray? = null
        var signature: ByteArray? = null
        var actionId: String? = null
        var actorId: String? = null
        var deliveredAt = 0L
        /** The earlier item through which the target already accepted this share. */
        var acceptedAs: Item? = null
    }

    val recoveries = linkedMapOf<String, Recovery>()
    val batches = linkedMapOf<String, Batch>()
    private val identity get() = service.identity
    private val people get() = service.people
    private val serviceBytes = Encoding.hex(service.settings.serviceId, 32)
    private val finished = listOf("complete", "complete_with_losses")

    fun routes(table: RouteTable) {
        table.add("POST", "/recoveries") { call -> people.once(call, "recovery") { authorize(call) } }
        table.add("GET", "/recoveries/{id}") { call ->
            val session = identity.session(call, normal = false)
            val recovery = recoveries[call.params[0]]?.takeIf {
                identity.people.getValue(session.personId).admin || it.enrollment.personId == session.personId && it.targetId == session.deviceId
            } ?: throw ServiceFailure(404, "recovery_unknown")
            reply(recoveryJson(recovery))
        }
        table.add("POST", "/delivery-batches") { call -> people.once(call, "batch") { create(call) } }
        table.add("GET", "/delivery-batches/{b}") { call -> reply(batchJson(batch(call))) }
        table.add("GET", "/delivery-batches/{b}/items") { call -> page(batch(call).items.map(::itemJson), call) }
        table.add("GET", "/delivery-batches/{b}/items/{i}") { call -> reply(itemJson(item(call))) }
        table.add("PUT", "/delivery-batches/{b}/items/{i}") { call -> people.once(call, "deliver") { deliver(call) } }
        table.add("POST", "/delivery-batches/{b}/items/{i}/acknowledgment") { call -> people.once(call, "ack") { acknowledge(call) } }
        table.add("POST", "/delivery-batches/{b}/completion") { call -> people.once(call, "complete") { complete(call) } }
        table.add("POST", "/delivery-batches/{b}/cancellation") { call ->
            people.once(call, "cancel") {
                val batch = batch(call)
                if (identity.session(call, normal = false).deviceId !in listOf(batch.targetId, batch.sourceId)) throw ServiceFailure(403, "forbidden")
                pending(batch)
                batch.state = "canceled"
                batch.items.filter { it.state != "accepted" }.forEach { it.state = "canceled" }
                reply(batchJson(batch))
            }
        }
        table.add("POST", "/enrollments/{id}/activation") { call -> people.once(call, "activation") { activate(call) } }
    }

    /** The items through which a target device accepted a share of [version], each the first of its kind. */
    fun accepted(version: DocumentArea.Version): List<Item> =
        batches.values.flatMap { it.items }.filter { it.version === version && it.state == "accepted" && it.acceptedAs == null }

    private fun newId() = Encoding.hex(StandInCrypto.random(16))

    private fun hex16(id: String) = Encoding.hex(id, 16)

    /** SHA3-256 of the sorted ids' bytes (RecoveryCodec.idsHash). */
    private fun idsHash(ids: List<String>) = StandInCrypto.sha3(*ids.sorted().map(::hex16).toTypedArray())

    private fun ids(body: JsonObject, key: String): List<String> =
        body.getValue(key).jsonArray.map { it.jsonPrimitive.content.also(::hex16) }.also { require(it == it.sorted().distinct()) }

    /** Checks [signature] by [device] over operation [operation]'s context with the call's Idempotency-Key. */
    private fun verify(call: Call, device: IdentityArea.Device, operation: Int, payload: ByteArray, signature: String) {
        val context = StandInCrypto.operationContext(operation, serviceBytes, hex16(call.header("Idempotency-Key")!!), hex16(device.id), payload)
        if (!StandInCrypto.verify(device.spki, Encoding.base64(signature, 512), context)) throw ServiceFailure(400, "signature_invalid")
    }

    private fun live(recovery: Recovery) = !recovery.completed && service.now() < recovery.expiresAt

    // Recoveries ------------------------------------------------------------------------------

    private fun authorize(call: Call): Reply {
        val session = people.admin(call)
        val body = call.json()
        val id = body.text("recovery_id").also(::hex16)
        val enrollment = identity.enrollments[body.text("enrollment_id")] ?: throw ServiceFailure(404, "enrollment_unknown")
        val request = enrollment.request
        if (id in recoveries || request.text("purpose") != "recover" || enrollment.state != "awaiting_recovery") {
            throw ServiceFailure(409, "enrollment_not_awaiting_recovery")
        }
        val sources = ids(body, "source_device_ids")
        val devices = sources.map { identity.devices[it] ?: throw ServiceFailure(404, "device_unknown") }
        val expiresAt = body.number("expires_at")
        require(
            sources.size in 1..2 && devices.all { it.personId == enrollment.personId && it.id != request.text("device_id") && !identity.revoked(it) } &&
                expiresAt > service.now() && expiresAt <= minOf(enrollment.expiresAt, service.now() + 86_400),
        )
        val grant = ByteBuffer.allocate(137 + 16 * sources.size).put(hex16(id)).put(hex16(enrollment.id)).put(hex16(enrollment.personId))
            .put(hex16(request.text("device_id"))).put(StandInCrypto.sha3(Encoding.base64(request.text("signing_public_key_spki"), 512)))
            .put(Encoding.base64(request.text("receiving_public_key"), 32)).put(sources.size.toByte())
            .apply { sources.forEach { put(hex16(it)) } }.putLong(expiresAt).array()
        verify(call, identity.devices.getValue(session.deviceId), 2, grant, body.text("signature"))
        devices.forEach(identity::disable)
        identity.approve(enrollment)
        val operation = PeopleArea.Operation(newId(), enrollment.personId, "recovery", "succeeded", "sources_disabled")
        people.operations[operation.id] = operation
        val recovery = Recovery(id, enrollment, sources, expiresAt, operation.id).also { recoveries[id] = it }
        recovery.batchId = newBatch(enrollment.personId, null, recovery.targetId, recovery, expiresAt).id
        return reply(recoveryJson(recovery), 201)
    }

    private fun recoveryJson(recovery: Recovery) = buildJsonObject {
        put("recovery_id", recovery.id)
        put("enrollment_id", recovery.enrollment.id)
        put("person_id", recovery.enrollment.personId)
        put("target_device_id", recovery.targetId)
        put("source_device_ids", JsonArray(recovery.sources.map(::JsonPrimitive)))
        put("state", when {
            recovery.completed -> "completed"
            !live(recovery) -> "expired"
            recovery.targetId in identity.devices -> "ready"
            else -> "pending"
        })
        put("expires_at", recovery.expiresAt)
        put("batch_id", recovery.batchId)
        put("operation_id", recovery.operationId)
    }

    // Batches ---------------------------------------------------------------------------------

    /** A batch of the call's person. */
    private fun batch(call: Call): Batch {
        val session = identity.session(call, normal = false)
        return batches[call.params[0]]?.takeIf { it.personId == session.personId } ?: throw ServiceFailure(404, "batch_unknown")
    }

    private fun item(call: Call): Item = batch(call).items.firstOrNull { it.id == call.params[1] } ?: throw ServiceFailure(404, "item_unknown")

    /** A batch still open to changes, and its grant still live. */
    private fun pending(batch: Batch) {
        if (batch.state != "pending" || service.now() >= batch.expiresAt || batch.recovery?.let(::live) == false) {
            throw ServiceFailure(409, "batch_closed")
        }
    }

    private fun create(call: Call): Reply {
        val session = identity.session(call, normal = false)
        val body = call.json()
        val target = body.text("target_device_id")
        val recovery = body.optionalId("recovery_id")?.let { recoveries[it] ?: throw ServiceFailure(404, "recovery_unknown") }
        val source = if (recovery == null) body.text("source_device_id") else null
        val after = body.optionalId("after_batch_id")?.let { batches[it] ?: throw ServiceFailure(404, "batch_unknown") }
        val allowed = if (recovery != null) {
            recovery.enrollment.personId == session.personId && target == recovery.targetId && session.deviceId == target && live(recovery)
        } else {
            listOf(source, target).map { identity.devices[it] }.all { it != null && it.personId == session.personId && it.state != "disabled" && !identity.revoked(it) } &&
                source != target && session.deviceId in listOf(source, target)
        }
        if (!allowed || after != null && (after.state !in finished || after.sourceId != source || after.targetId != target || after.recovery != recovery)) {
            throw ServiceFailure(409, "batch_not_allowed")
        }
        // A restart supersedes the grant's open batches.
        if (recovery != null && after == null) batches.values.filter { it.recovery == recovery && it.state == "pending" }.forEach { it.state = "canceled" }
        val batch = newBatch(session.personId, source, target, recovery, recovery?.expiresAt ?: (service.now() + 86_400))
        recovery?.batchId = batch.id
        return reply(batchJson(batch), 201)
    }

    /** A pending batch with the inventory of its sources' shares. */
    private fun newBatch(person: String, source: String?, target: String, recovery: Recovery?, expiresAt: Long): Batch {
        val batch = Batch(newId(), person, source, target, recovery, expiresAt)
        for (from in recovery?.sources ?: listOfNotNull(source)) for (document in service.documents.documents.values) for (version in document.versions) {
            if (from !in version.manifestDevices) continue
            batch.items += Item(newId(), batch, from, document, version).apply {
                acceptedAs = accepted(version).firstOrNull { it.batch.targetId == target }
                if (acceptedAs != null) state = "accepted"
            }
        }
        batches[batch.id] = batch
        return batch
    }

    private fun batchJson(batch: Batch) = buildJsonObject {
        put("batch_id", batch.id)
        put("person_id", batch.personId)
        put("source_device_id", batch.sourceId)
        put("target_device_id", batch.targetId)
        put("recovery_id", batch.recovery?.id)
        put("state", batch.state)
        put("expires_at", batch.expiresAt)
        put("item_count", batch.items.size)
        // An inventory is never split over several batches.
        put("has_more", false)
    }

    // Items -----------------------------------------------------------------------------------

    /** An item's share: the manifest, the source's recipient record and its packet in the envelope. */
    private class Share(item: Item) {
        private val envelope = DocumentFormats.Envelope(item.version.envelope)
        val manifest = envelope.manifest
        private val index = item.version.manifestDevices.indexOf(item.sourceId)
        val recipient = manifest.recipients[index]
        val packet = envelope.packets[index].bytes
    }

    /** The target's signing key hash and receiving key: its device's, or its enrollment's before the proof. */
    private fun targetKeys(target: String): Pair<ByteArray, ByteArray> = identity.devices[target]?.let { StandInCrypto.sha3(it.spki) to it.receiving }
        ?: identity.enrollments.values.first { it.request.text("device_id") == target }.request.let {
            StandInCrypto.sha3(Encoding.base64(it.text("signing_public_key_spki"), 512)) to Encoding.base64(it.text("receiving_public_key"), 32)
        }

    /** The 274-byte delivery context of [item], as DeliveryPackets.input lays it out. */
    private fun context(item: Item): ByteArray {
        val share = Share(item)
        val batch = item.batch
        val (keyHash, receiving) = targetKeys(batch.targetId)
        return ByteBuffer.allocate(274).put(hex16(batch.id)).put(hex16(item.id)).put(batch.recovery?.id?.let(::hex16) ?: ByteArray(16))
            .put(hex16(item.document.id)).putLong(item.version.number).put(share.manifest.hash).put(share.manifest.distribution)
            .put(hex16(batch.personId)).put(hex16(item.sourceId)).put(hex16(batch.targetId)).put(keyHash).put(receiving)
            .put(share.recipient.kind.toByte()).put(share.recipient.share.toByte()).put(StandInCrypto.sha3(share.packet))
            .putLong(batch.expiresAt).array()
    }

    private fun pair(device: IdentityArea.Device) = buildJsonObject {
        put("signing_certificate_der", Encoding.base64(device.certificates[0].second))
        put("receiving_certificate_der", Encoding.base64(device.certificates[1].second))
    }

    private fun itemJson(item: Item) = buildJsonObject {
        val share = Share(item)
        val batch = item.batch
        val (keyHash, receiving) = targetKeys(batch.targetId)
        put("item_id", item.id)
        put("batch_id", batch.id)
        put("person_id", batch.personId)
        put("document_id", item.document.id)
        put("version", item.version.number)
        put("source_device_id", item.sourceId)
        put("target_device_id", batch.targetId)
        put("state", item.state)
        put("role", if (share.recipient.kind == 1) "client" else "lawyer")
        put("share_index", share.recipient.share)
        putJsonObject("target_certificates") {
            put("signing_key_hash", Encoding.hex(keyHash))
            put("receiving_public_key", Encoding.base64(receiving))
        }
        put("manifest_hash", Encoding.hex(share.manifest.hash))
        put("distribution_id", Encoding.hex(share.manifest.distribution))
        putJsonObject("evidence") {
            put("recovery_id", batch.recovery?.id)
            put("manifest", Encoding.base64(share.manifest.bytes))
            put("source_packet", Encoding.base64(share.packet))
            put("source_packet_hash", Encoding.hex(StandInCrypto.sha3(share.packet)))
            put("source_admitted_at", item.version.admittedAt)
            put("source_signer_certificates", pair(identity.devices.getValue(item.version.uploaderDeviceId)))
            put("source_recipient_certificates", pair(identity.devices.getValue(item.sourceId)))
        }
        item.packet?.let { packet ->
            put("packet", Encoding.base64(packet))
            put("signature", Encoding.base64(item.signature!!))
            put("packet_hash", Encoding.hex(StandInCrypto.sha3(packet)))
            put("delivery_action_id", item.actionId)
            put("delivery_actor_device_id", item.actorId)
            put("delivery_actor_certificates", pair(identity.devices.getValue(item.actorId!!)))
            put("delivery_admitted_at", item.deliveredAt)
        }
        item.acceptedAs?.let {
            put("accepted_delivery_batch_id", it.batch.id)
            put("accepted_delivery_item_id", it.id)
        }
    }

    private fun deliver(call: Call): Reply {
        val session = identity.session(call, normal = false)
        val item = item(call)
        val batch = item.batch
        pending(batch)
        val actor = if (batch.recovery == null) item.sourceId else batch.targetId
        if (session.deviceId != actor) throw ServiceFailure(403, "forbidden")
        if (item.state != "eligible") throw ServiceFailure(409, "item_not_eligible")
        val body = call.json()
        val packet = Encoding.base64(body.text("packet"), 691)
        val signature = Encoding.base64(body.text("signature"), 384)
        val action = call.header("Idempotency-Key")!!
        val message = StandInCrypto.deliveryMessage(serviceBytes, hex16(action), context(item), StandInCrypto.sha3(packet))
        if (!StandInCrypto.verify(identity.devices.getValue(actor).spki, signature, message)) throw ServiceFailure(400, "signature_invalid")
        item.packet = packet
        item.signature = signature
        item.actionId = action
        item.actorId = actor
        item.deliveredAt = service.now()
        item.state = "delivered"
        return reply(itemJson(item))
    }

    private fun acknowledge(call: Call): Reply {
        val session = identity.session(call, normal = false)
        val item = item(call)
        val batch = item.batch
        pending(batch)
        if (session.deviceId != batch.targetId) throw ServiceFailure(403, "forbidden")
        if (item.state != "delivered") throw ServiceFailure(409, "item_not_delivered")
        val body = call.json()
        val hash = StandInCrypto.sha3(item.packet!!)
        if (body.text("packet_hash") != Encoding.hex(hash)) throw ServiceFailure(409, "packet_hash_mismatch")
        val payload = hex16(batch.id) + hex16(item.id) + hash + hex16(batch.targetId)
        verify(call, identity.devices.getValue(batch.targetId), 3, payload, body.text("signature"))
        item.state = "accepted"
        return reply(itemJson(item))
    }

    private fun complete(call: Call): Reply {
        val batch = batch(call)
        if (identity.session(call, normal = false).deviceId != batch.targetId) throw ServiceFailure(403, "forbidden")
        pending(batch)
        val body = call.json()
        val accepted = ids(body, "accepted_item_ids")
        val lost = ids(body, "lost_item_ids")
        val open = batch.items.filter { it.state in listOf("eligible", "delivered", "accepted", "unavailable") }
        if (accepted.toSet() != open.filter { it.state == "accepted" }.map { it.id }.toSet() || (accepted + lost).sorted() != open.map { it.id }.sorted()) {
            throw ServiceFailure(409, "reconciliation_mismatch")
        }
        verify(call, identity.devices.getValue(batch.targetId), 4, hex16(batch.id) + idsHash(accepted) + idsHash(lost), body.text("signature"))
        open.filter { it.id in lost }.forEach { it.state = "lost" }
        batch.state = if (lost.isEmpty()) "complete" else "complete_with_losses"
        return reply(batchJson(batch))
    }

    private fun activate(call: Call): Reply {
        val session = identity.session(call, normal = false)
        val enrollment = identity.enrollments[call.params[0]] ?: throw ServiceFailure(404, "enrollment_unknown")
        val device = enrollment.device?.takeIf { it.id == session.deviceId } ?: throw ServiceFailure(403, "forbidden")
        val request = enrollment.request
        if (device.state != "provisioning" || request.text("purpose") !in listOf("replace", "recover")) throw ServiceFailure(409, "not_provisioning")
        val body = call.json()
        val completed = ids(body, "completed_batch_ids")
        val losses = body.getValue("accept_losses").jsonPrimitive.boolean
        if (!body.getValue("backup_verified").jsonPrimitive.boolean) throw ServiceFailure(409, "backup_unverified")
        val cuts = completed.map { batches[it]?.takeIf { batch -> batch.targetId == device.id && batch.state in finished } ?: throw ServiceFailure(409, "batch_not_finished") }
        if (!losses && cuts.any { it.state != "complete" }) throw ServiceFailure(409, "losses_not_accepted")
        val payload = ByteBuffer.allocate(98).put(hex16(enrollment.id)).put(hex16(enrollment.personId)).put(hex16(device.id))
            .put(request.optionalId("replaces_device_id")?.let(::hex16) ?: ByteArray(16)).put(idsHash(completed))
            .put((if (losses) 1 else 0).toByte()).put(1.toByte()).array()
        verify(call, device, 5, payload, body.text("signature"))
        device.state = "active"
        enrollment.state = "active"
        recoveries.values.filter { it.enrollment === enrollment }.forEach { it.completed = true }
        val operation = PeopleArea.Operation(newId(), enrollment.personId, "activation", "succeeded", "activated")
        people.operations[operation.id] = operation
        return people.operation(operation)
    }
}
