/*
 * Drives one delivery batch from the server through its steps: loading it, picking an item,
 * creating or chaining a batch, delivering a signed packet, acknowledging a received one,
 * completing with declared losses, and cancelling. Each change goes through repository.mutate with
 * a key built from its arguments. Inside that call, the batch and item are read again from the
 * server, checked against what the view showed, refreshed with repository.fresh and only then
 * signed. Afterwards repository.finish runs and load (plus select for item actions) rebuilds the
 * view, so view state always comes from server reads.
 */
package org.veltetia.core

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The view supplier is the only read access to UI state, and update takes a transform, so every
 * change is a copy of the current view.
 */
class DeliveryWorkflow(
    private val repository: RecoveryRepository,
    private val packets: DeliveryPackets,
    private val backups: ReceivingBackups,
    private val view: () -> RecoveryView,
    private val update: ((RecoveryView) -> RecoveryView) -> Unit,
) {
    private val config = repository.config
    private val http = repository.http

    private companion object {
        /**
         * Upper bounds that accept passes to Encoding.base64 when decoding the received packet and
         * signature.
         */
        const val PACKET_MAX_BYTES = 691
        const val SIGNATURE_MAX_BYTES = 384
        /**
         * Batch states counted as finished: load records such batches as completed, continueBatch
         * requires one, and complete checks the response against them.
         */
        val FINISHED_BATCH_STATES = listOf("complete", "complete_with_losses")
        /**
         * Items in these states must be reconciled by complete as either accepted or lost, and
         * items in any other state are left out.
         */
        val PROCESSING_ITEM_STATES = listOf("eligible", "delivered", "accepted", "unavailable")
    }

    /**
     * Rejects the listing unless the item count equals itemCount, every item belongs to this batch
     * and item ids are unique; for example, itemCount 3 with two fetched items fails before any
     * progress is saved.
     */
    fun load(id: String) {
        val batch = RecoveryCodec.batch(repository.batch(id))
        val items = http.pages("/delivery-batches/$id/items").map(RecoveryCodec::item)
        require(items.size == batch.itemCount && items.all { it.batchId == id })
        require(items.map { it.id }.distinct().size == items.size)
        repository.saveProgress(repository.progress.copy(batchId = id))
        val targetOfBatch = batch.targetDeviceId == config.deviceId
        // Only the target device records a finished batch as completed, and distinct keeps a
        // reload from adding the id twice.
        if (batch.state in FINISHED_BATCH_STATES && targetOfBatch) {
            val completed = (repository.progress.completedBatchIds + id).distinct()
            repository.saveProgress(repository.progress.copy(completedBatchIds = completed))
        }
        // Selection and action flags reset because the item list was replaced, and completing or
        // cancelling is offered only to the target of a pending batch.
        update {
            it.copy(
                batch = batch,
                items = items,
                selectedItem = null,
                canDeliver = false,
                canAccept = false,
                canComplete = targetOfBatch && batch.state == "pending",
                message = "Lote ${batch.id}: ${batch.state}; ${items.size} elementos.",
            )
        }
    }

    fun select(itemId: String) {
        val batch = checkNotNull(view().batch)
        // The item is fetched again from the server rather than taken from the loaded list, so the
        // flags reflect its current state.
        val item = RecoveryCodec.item(repository.item(batch.id, itemId))
        // A batch is actionable only while pending and while expiresAt is later than the
        // repository clock in seconds.
        val active = batch.state == "pending" && batch.expiresAt > repository.clock.seconds()
        // Without a recovery only the source device may deliver; with one, the target delivers for
        // a source whose backup appears in backups.sources.
        val canDeliver = if (batch.recoveryId == null) {
            item.sourceDeviceId == config.deviceId
        } else {
            batch.targetDeviceId == config.deviceId && item.sourceDeviceId in backups.sources
        } && item.state == "eligible"
        val delivered = item.state == "delivered"
        // Accepting is offered only for a delivered item whose target is this device.
        val deliveredHere = item.targetDeviceId == config.deviceId && delivered
        update {
            it.copy(
                selectedItem = item,
                canDeliver = active && canDeliver,
                canAccept = active && deliveredHere,
                message = "Documento ${item.documentId}, versión ${item.version}: ${item.state}.",
            )
        }
    }

    fun create(sourceId: String, targetId: String, after: String? = null, recovery: String? = null, restart: Boolean = false) {
        // Valida el formato de los identificadores.
        Encoding.hex(targetId, 16)
        // A recovery batch sends recovery_id instead of a source, so sourceId is checked only when
        // no recovery is given.
        if (recovery == null) Encoding.hex(sourceId, 16)
        // A restart must name a recovery and cannot chain after another batch.
        require(!restart || (recovery != null && after == null))
        // A restart key depends only on the recovery, while a normal key holds all four values,
        // e.g. "batch:A:B:null:null" for a first batch with no recovery.
        val key = if (restart) "restart:$recovery" else "batch:$sourceId:$targetId:$after:$recovery"
        val response = repository.mutate(key, "POST", "/delivery-batches") {
            buildJsonObject {
                if (recovery == null) put("source_device_id", sourceId) else put("recovery_id", recovery)
                put("target_device_id", targetId)
                if (after != null) put("after_batch_id", after)
            }
        }
        val batch = RecoveryCodec.batch(response)
        // The created batch must carry the requested target and recovery.
        require(batch.targetDeviceId == targetId && batch.recoveryId == recovery)
        repository.finish { progress ->
            progress.copy(
                completedBatchIds = if (restart) emptyList() else progress.completedBatchIds,
                batchId = batch.id,
            )
        }
        if (restart) selectRestartedBatch(batch)
        load(batch.id)
    }

    /**
     * A grant whose id matches the batch recovery is rebound to the new batch id; other grants and
     * a null grant are kept, and all actions stay off until load runs.
     */
    fun selectRestartedBatch(batch: DeliveryBatchInfo) {
        update {
            val authorization = it.authorization?.let { grant ->
                if (grant.id == batch.recoveryId) grant.copy(batchId = batch.id) else grant
            }
            it.copy(
                batch = batch, items = emptyList(), selectedItem = null, authorization = authorization,
                canDeliver = false, canAccept = false, canComplete = false,
            )
        }
    }

    fun continueBatch() {
        val batch = checkNotNull(view().batch)
        // Only a finished batch can be followed; the new one keeps the same source, target and
        // recovery and chains after it.
        require(batch.state in FINISHED_BATCH_STATES)
        create(
            batch.sourceDeviceId.orEmpty(), batch.targetDeviceId, after = batch.id,
            recovery = batch.recoveryId, restart = false,
        )
    }

    fun deliver(batchId: String, itemId: String, targetId: String) {
        val confirmed = checkNotNull(view().selectedItem)
        // The arguments must name exactly the item confirmed in the view.
        require(confirmed.batchId == batchId && confirmed.id == itemId && confirmed.targetDeviceId == targetId)
        val response = repository.mutate("deliver:$batchId:$itemId:$targetId", "PUT", "/delivery-batches/$batchId/items/$itemId") { action ->
            val batch = RecoveryCodec.batch(repository.batch(batchId))
            val item = repository.item(batchId, itemId)
            // Comparar con la confirmación exhibida evita que el servidor cambie el
            // destino entre revisión humana y lectura autoritativa.
            val current = RecoveryCodec.item(item)
            require(current.copy(state = confirmed.state) == confirmed) { "El destino cambió; confirme de nuevo." }
            // Only an eligible item may be delivered.
            require(current.state == "eligible")
            val source = checkNotNull(current.sourceDeviceId)
            // Zero marks an ordinary delivery by the source itself; otherwise this device must be
            // the target and uses the backup handle held for the source.
            val restoredBackup = if (batch.recoveryId == null) {
                require(source == config.deviceId)
                0L
            } else {
                require(batch.targetDeviceId == config.deviceId)
                backups.handle(source)
            }
            // With a backup handle only the target is trusted as a signer; otherwise both source
            // and target are.
            val authorizedSigners = if (restoredBackup == 0L) listOf(source, targetId) else listOf(targetId)
            val signers = repository.trust(authorizedSigners)
            // Refresca el lote antes de firmar la entrega.
            repository.fresh(batch)
            val delivered = repository.cryptography.deliver(
                repository.identity, repository.service, Encoding.hex(action, 16),
                packets.input(batch, item), signers.copy(now = repository.clock.seconds()), restoredBackup,
            )
            try {
                // The result must be two arrays, the packet then its signature, and the finally
                // block zeroes both even when this check fails.
                require(delivered.size == 2)
                buildJsonObject {
                    put("packet", Encoding.base64(delivered[0]))
                    put("signature", Encoding.base64(delivered[1]))
                }
            } finally {
                delivered.forEach { it.fill(0) }
            }
        }
        // The response must echo the batch and item before progress is finished and the view
        // reloaded and reselected.
        require(response.id("batch_id") == batchId && response.id("item_id") == itemId)
        repository.finish()
        load(batchId)
        select(itemId)
    }

    fun accept(batchId: String, itemId: String) {
        val confirmed = checkNotNull(view().selectedItem)
        require(confirmed.id == itemId && confirmed.batchId == batchId && confirmed.targetDeviceId == config.deviceId) {
            "La confirmación no coincide con la entrega seleccionada."
        }
        val response = repository.mutate("ack:$batchId:$itemId", "POST", "/delivery-batches/$batchId/items/$itemId/acknowledgment") { action ->
            val batch = RecoveryCodec.batch(repository.batch(batchId))
            val item = repository.item(batchId, itemId)
            // The state is checked again on the server copy, since it may have changed after
            // selection.
            require(item.text("state") == "delivered") { "La entrega ya no está pendiente de aceptación." }
            // Exigir igualdad completa evita aceptar una coincidencia parcial de campos.
            require(RecoveryCodec.item(item).copy(state = confirmed.state) == confirmed) {
                "Los metadatos de entrega cambiaron."
            }
            val actor = item.id("delivery_actor_device_id")
            // For a plain batch the sender must be the item's source; for a recovery batch it must
            // be this device.
            require(actor == if (batch.recoveryId == null) item.id("source_device_id") else config.deviceId) {
                "El emisor no coincide con la fuente autorizada."
            }
            val signers = repository.trust(listOf(actor, config.deviceId))
            repository.fresh(batch)
            // Verification uses the action id stored on the item and returns the packet hash that
            // the acknowledgment then signs.
            val packetHash = repository.cryptography.verifyDelivery(
                repository.identity, repository.service, Encoding.hex(item.id("delivery_action_id"), 16),
                packets.input(batch, item), Encoding.base64(item.text("packet"), PACKET_MAX_BYTES),
                Encoding.base64(item.text("signature"), SIGNATURE_MAX_BYTES),
                signers.copy(now = repository.clock.seconds()),
            )
            // The packet is stored before the acknowledgment is signed.
            packets.persist(item, packetHash)
            // The signed message is the batch id, the item id, the packet hash and this device id,
            // in that order.
            val message = Encoding.hex(batchId, 16) + Encoding.hex(itemId, 16) +
                packetHash + Encoding.hex(config.deviceId, 16)
            // fresh runs again right before signing, as it does before the other signatures.
            repository.fresh(batch)
            val acknowledgment = repository.sign(action, RecoveryProtocol.DELIVERY_ACK, message)
            buildJsonObject {
                put("packet_hash", Encoding.hex(packetHash))
                put("signature", Encoding.base64(acknowledgment))
            }
        }
        require(response.id("item_id") == itemId && response.text("state") == "accepted")
        repository.finish()
        load(batchId)
        select(itemId)
    }

    fun complete(lost: Set<String>, confirmLosses: Boolean) {
        val batchId = checkNotNull(view().batch).id
        // An empty loss set needs no confirmation; any loss must be confirmed explicitly.
        require(lost.isEmpty() || confirmLosses) { "Confirme explícitamente las partes que se perderán." }
        // The loss set's hash goes into the key, so a different loss set is a different mutation.
        val lostHash = RecoveryCodec.idsHash(lost, repository.cryptography)
        val response = repository.mutate("complete:$batchId:${Encoding.hex(lostHash)}", "POST", "/delivery-batches/$batchId/completion") { action ->
            val batch = RecoveryCodec.batch(repository.batch(batchId))
            require(batch.targetDeviceId == config.deviceId)
            val items = http.pages("/delivery-batches/$batchId/items")
            val pending = items.filter { it.text("state") in PROCESSING_ITEM_STATES }
            val accepted = pending.filter { it.text("state") == "accepted" }.map { it.id("item_id") }.toSet()
            // With pending a accepted, b delivered and c eligible, lost must be exactly {b, c}:
            // {b} leaves c unaccounted for and {a, b, c} overlaps accepted.
            require((accepted intersect lost).isEmpty() && accepted + lost == pending.map { it.id("item_id") }.toSet()) {
                "Acepte todas las entregas posibles y declare cada pérdida restante."
            }
            // Los bytes deben existir bajo la identidad autoritativa, con su origen,
            // antes de firmar que se conservarán.
            items.filter { it.text("state") == "accepted" }.forEach { item ->
                val authoritativeBatchId = item.optionalId("accepted_delivery_batch_id") ?: batchId
                val authoritativeItemId = item.optionalId("accepted_delivery_item_id") ?: item.id("item_id")
                // Reconstruir desde el GET autoritativo, no desde la selección activa de la UI.
                packets.persist(repository.item(authoritativeBatchId, authoritativeItemId))
            }
            // The message joins the batch id with the hashes of the accepted and lost id sets.
            val message = Encoding.hex(batchId, 16) +
                RecoveryCodec.idsHash(accepted, repository.cryptography) +
                RecoveryCodec.idsHash(lost, repository.cryptography)
            // La misma frontera se debe repetir justo antes de firmar la conciliación.
            repository.fresh(batch)
            val completionSignature = repository.sign(action, RecoveryProtocol.BATCH_COMPLETE, message)
            buildJsonObject {
                // Sorting gives a fixed order to ids that come from sets.
                put("accepted_item_ids", JsonArray(accepted.sorted().map(::JsonPrimitive)))
                put("lost_item_ids", JsonArray(lost.sorted().map(::JsonPrimitive)))
                put("signature", Encoding.base64(completionSignature))
            }
        }
        require(response.id("batch_id") == batchId && response.text("state") in FINISHED_BATCH_STATES)
        // The batch is marked completed only after the server reports a finished state.
        repository.finish { it.copy(completedBatchIds = (it.completedBatchIds + batchId).distinct()) }
        load(batchId)
    }

    fun cancel() {
        val batchId = checkNotNull(view().batch).id
        try {
            val response = repository.mutate("cancel:$batchId", "POST", "/delivery-batches/$batchId/cancellation") {
                JsonObject(emptyMap())
            }
            require(response.id("batch_id") == batchId)
            repository.finish()
            load(batchId)
        } finally {
            // Restored backups are cleared whether or not the cancellation succeeds.
            backups.clearRestored()
        }
    }
}
