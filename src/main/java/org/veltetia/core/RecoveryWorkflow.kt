/*
 * Keeps one observable RecoveryView for device recovery and hands each user action to helpers for
 * delivery, receiving-key backups, device administration, person registration and approvals. Every
 * helper reads the current view and writes back only through update, which recomputes the derived
 * flags on each change. Those flags are backup verification, restored sources, whether activation
 * is allowed, and whether delivery actions stay open once their linked grant has ended. Ids saved
 * in repository.progress (pending mutation, recovery, batch, operation) are reloaded by
 * refreshDevices, and retryPendingDeviceOperation replays the pending mutation and then clears it
 * with finish.
 *
 * Also declares private segment positions for batch and item acknowledgements.
 */
package org.veltetia.core

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

private const val ACK_BATCH_SEGMENT = 2

private const val ACK_ITEM_SEGMENT = 4

class RecoveryWorkflow(
  private val repository: RecoveryRepository,
  store: DurableDeliveryStore,
) {
  /**
   * The starting view sets only hasPendingMutation, taken from whether a pending mutation is still
   * saved in progress; every other field keeps its default.
   */
  private val mutableState = MutableStateFlow(RecoveryView(hasPendingMutation = repository.progress.pending != null))
  val state: StateFlow<RecoveryView> = mutableState
  private val backups = ReceivingBackups(repository)
  private val packets = DeliveryPackets(repository.config, store, repository.cryptography)
  /**
   * Each helper gets a getter for the current view plus ::update, so its changes pass through the
   * same flag derivation as this class's own changes.
   */
  private val delivery = DeliveryWorkflow(repository, packets, backups, { state.value }, ::update)
  private val administration = DeviceAdministration(repository, backups, { state.value }, ::update)
  private val people = PersonRegistration(repository, { state.value }, ::update)
  private val approvals = PendingApprovals(repository, { state.value }, ::update)

  /**
   * A grant counts as ended when its state is neither pending nor ready, or when expiresAt is at
   * or before now; expiresAt 1000 with the clock at 1000 already counts as ended.
   */
  private fun grantEnded(grant: RecoveryInfo): Boolean =
    grant.state !in setOf("pending", "ready") || grant.expiresAt <= repository.clock.seconds()

  /**
   * A replacement needs an earlier grant, so the first grant after null never counts, and it needs
   * a different id, target or source set.
   */
  private fun grantReplaced(previous: RecoveryInfo?, grant: RecoveryInfo): Boolean = previous != null && (
    previous.id != grant.id ||
      previous.targetDeviceId != grant.targetDeviceId ||
      previous.sourceDeviceIds != grant.sourceDeviceIds
    )

  /**
   * A grant is live for this device only if it targets this device, is pending or ready, and
   * expires strictly after now.
   */
  private fun isLiveGrantForThisDevice(grant: RecoveryInfo?): Boolean = grant != null &&
    grant.targetDeviceId == repository.config.deviceId &&
    grant.state in setOf("pending", "ready") &&
    grant.expiresAt > repository.clock.seconds()

  /**
   * Failed or other activation states are not counted here, so a new activation can be offered
   * after them.
   */
  private fun isActivationRecorded(operation: DeviceOperation?): Boolean = operation != null &&
    operation.kind == "activation" &&
    operation.state in setOf("pending", "running", "succeeded")

  /**
   * Restored receiving keys are cleared before backups.verified and backups.sources are copied
   * into the view, so the view always shows the state after clearing.
   */
  internal fun update(change: (RecoveryView) -> RecoveryView) {
    val next = change(state.value)
    val previousGrant = state.value.authorization
    val grant = next.authorization
    if (grant != null && (grantEnded(grant) || grantReplaced(previousGrant, grant))) {
      backups.clearRestored()
    }
    val config = repository.config
    val provisioning = next.devices.any { it.id == config.deviceId && it.state == "provisioning" }
    // Devices enrolled for any purpose other than recover need no grant; a recovering device needs
    // a live grant aimed at itself.
    val grantValid = config.enrollmentPurpose != "recover" || isLiveGrantForThisDevice(grant)
    val activationRecorded = isActivationRecorded(next.operation)
    // A batch tied to a recovery grant that has ended must not be worked on any further.
    val recoveryId = next.batch?.recoveryId
    // Only a batch whose recoveryId matches the current grant's id is blocked; a batch tied to
    // another grant is left as is.
    val blockedRecovery = recoveryId != null && grant != null && grant.id == recoveryId && grantEnded(grant)
    val replacingDevice = config.enrollmentPurpose in setOf("replace", "recover")
    // For example, a verified backup, this device provisioning, purpose replace and no operation
    // give true even without a grant.
    val canActivate = backups.verified && provisioning && grantValid && !activationRecorded && replacingDevice
    val hasPendingMutation = repository.progress.pending != null
    val pendingOperation = hasPendingMutation || next.operation?.state in setOf("pending", "running")
    // The three delivery flags can only be switched off here, never on, while canActivate is
    // recomputed from scratch and overrides whatever the change set.
    mutableState.value = next.copy(
      backupVerified = backups.verified,
      restoredSourceDeviceIds = backups.sources,
      canDeliver = next.canDeliver && !blockedRecovery,
      canAccept = next.canAccept && !blockedRecovery,
      canComplete = next.canComplete && !blockedRecovery,
      canActivate = canActivate,
      pendingOperation = pendingOperation,
      hasPendingMutation = hasPendingMutation,
    )
  }

  /**
   * Before any device list is accepted, the server identity is checked against the configured
   * device and person, and the person's signature scheme against signerProfile; a failed check
   * throws and leaves the view unchanged.
   */
  fun refreshDevices() {
    val config = repository.config
    val me = repository.http.json("GET", "/me")
    require(me.id("device_id") == config.deviceId)
    val person = me.objectAt("person")
    require(person.id("person_id") == config.personId)
    require((person["signature_scheme"] as? JsonPrimitive)?.longOrNull == repository.signerProfile.toLong()) {
      "El esquema de firma de la persona no es el de la clave de este dispositivo."
    }
    // Every page of devices is fetched, and every device must belong to the configured person.
    val devices = repository.http.pages("/people/${config.personId}/devices").map(RecoveryCodec::device)
    require(devices.all { it.personId == config.personId })
    update {
      it.copy(
        devices = devices,
        isAdmin = person.flag("admin"),
        message = "Dispositivos actualizados. Elija un origen y un destino de la misma persona.",
      )
    }
    // Saved recovery, batch and operation ids are loaded only when the view lacks them, so values
    // already shown are not fetched again.
    if (state.value.authorization == null) {
      repository.progress.recoveryId?.let(administration::loadRecovery)
    }
    if (state.value.batch == null) {
      repository.progress.batchId?.let(delivery::load)
    }
    if (state.value.operation == null) {
      repository.progress.operationId?.let(administration::loadOperation)
    }
  }

  fun createDeliveryBatch(source: String, target: String) {
    delivery.create(source, target)
  }

  fun loadDeliveryBatch(id: String) {
    delivery.load(id)
  }

  fun selectDeliveryItem(id: String) {
    delivery.select(id)
  }

  fun deliverSelected(batch: String, item: String, target: String) {
    delivery.deliver(batch, item, target)
  }

  fun acceptSelected(batch: String, item: String) {
    delivery.accept(batch, item)
  }

  fun completeDeliveryBatch(lost: Set<String>, confirmed: Boolean) {
    delivery.complete(lost, confirmed)
  }

  fun continueDeliveryBatch() {
    delivery.continueBatch()
  }

  /**
   * Delivery is disabled even when cancel throws, because the update runs in finally.
   */
  fun cancelDeliveryBatch() {
    try {
      delivery.cancel()
    } finally {
      update {
        it.copy(
          restoredSourceDeviceIds = emptyList(),
          canDeliver = false,
        )
      }
    }
  }

  /**
   * The linked batch is loaded only for a pending or ready grant aimed at this device; expiry is
   * not checked at this point.
   */
  fun loadRecovery(id: String) {
    val recovery = administration.loadRecovery(id)
    if (recovery.targetDeviceId == repository.config.deviceId &&
      recovery.state in setOf("pending", "ready")
    ) {
      recovery.batchId?.let(delivery::load)
    }
  }

  /**
   * The confirmed id must match the grant the user sees, and the grant is then fetched again so
   * that a grant expired on the server is refused before a restarted batch is created.
   */
  fun restartRecoveryInventory(confirmedId: String) {
    require(state.value.authorization?.id == confirmedId) {
      "Revise la recuperación antes de reiniciar su inventario."
    }
    val grant = administration.loadRecovery(confirmedId)
    require(
      grant.targetDeviceId == repository.config.deviceId &&
        grant.state in setOf("pending", "ready") &&
        grant.expiresAt > repository.clock.seconds(),
    ) { "La recuperación ya no permite crear otro inventario." }
    delivery.create("", grant.targetDeviceId, recovery = grant.id, restart = true)
  }

  /**
   * The grant is fetched again so the restore is checked against current server state, and both
   * arrays are zeroed in finally, so the caller's buffers hold only zeros afterwards, even on
   * failure.
   */
  fun restoreReceivingBackup(source: String, backup: ByteArray, secret: ByteArray) {
    try {
      val prior = checkNotNull(state.value.authorization) {
        "Consulte primero la autorización de recuperación."
      }
      val current = administration.loadRecovery(prior.id)
      backups.restore(source, backup, secret, current)
      update { it.copy(message = "Clave receptora restaurada temporalmente para $source. Se elimina al bloquear.") }
    } finally {
      backup.fill(0)
      secret.fill(0)
    }
  }

  fun createReceivingBackup(export: (ByteArray, ByteArray) -> Unit) {
    backups.create(export)
    update { it.copy(message = "Respaldo exportado. Importe ambos archivos para verificar su restauración.") }
  }

  /**
   * The message follows backups.verified after the attempt, whether it succeeded or threw, and the
   * exception still propagates.
   */
  fun verifyReceivingBackup(backup: ByteArray, secret: ByteArray, separateCustody: Boolean) {
    try {
      backups.verify(backup, secret, separateCustody)
    } finally {
      val message = if (backups.verified) {
        "Restauración del respaldo nuevo verificada."
      } else {
        "El respaldo no quedó verificado."
      }
      update { it.copy(message = message) }
    }
  }

  fun clearRestoredBackups() {
    backups.clearRestored()
    update { it.copy(canDeliver = false, message = "Claves receptoras restauradas eliminadas.") }
  }

  fun inspectEnrollment(id: String) {
    administration.inspect(id)
  }

  fun decideEnrollment(id: String, signing: String, receiving: String, approve: Boolean) {
    administration.decide(id, signing, receiving, approve)
  }

  fun authorizeRecovery(id: String, sources: Set<String>, confirmed: Boolean) {
    administration.authorize(id, sources, confirmed)
  }

  fun activateReplacement(losses: Boolean) {
    administration.activate(losses)
  }

  fun revokeDevice(id: String, reason: String) {
    administration.revoke(id, reason)
  }

  fun refreshDeviceOperation() {
    administration.refreshOperation()
  }

  fun registerPerson(name: String, kind: String, verified: Boolean, scheme: Int) {
    people.register(name, kind, verified, scheme)
  }

  fun hidePreviousRegistration() {
    people.hidePrevious()
  }

  fun pendingEnrollments(personId: String?, cursor: String?): PendingEnrollmentPage =
    approvals.page(personId, cursor)

  fun pollApprovals() = keepingMessage(approvals::poll)

  fun pollDevices() = keepingMessage(::refreshDevices)

  // Background reads must not overwrite the message the user is currently seeing.
  private fun keepingMessage(read: () -> Unit) {
    val message = state.value.message
    try {
      read()
    } finally {
      // Because this runs in finally, update also recomputes the derived flags after a failed
      // read.
      update { it.copy(message = message) }
    }
  }

  fun dismissRegistration(personId: String) {
    people.dismiss(personId)
  }

  /**
   * The saved path decides the extra steps: activation retries need a verified backup, and
   * acknowledgment retries persist the item packet first. For a path like
   * /delivery-batches/b1/items/i7/acknowledgment, split gives parts[2] = b1 and parts[4] = i7.
   */
  fun retryPendingDeviceOperation() {
    val pending = checkNotNull(repository.progress.pending)
    if (pending.path.endsWith("/activation")) {
      require(backups.verified) { "Verifique otra vez el respaldo receptor antes de reintentar el corte." }
    }
    if (pending.path.endsWith("/acknowledgment")) {
      val parts = pending.path.split('/')
      val item = repository.item(parts[ACK_BATCH_SEGMENT], parts[ACK_ITEM_SEGMENT])
      packets.persist(item)
    }
    val response = try {
      repository.retry()
    } catch (failure: HttpFailure) {
      // Only a revoke with a final refusal drops the pending mutation before rethrowing; other
      // failures keep it so it can be retried later.
      if (pending.key.startsWith("revoke:") && failure.finalRefusal) repository.finish()
      throw failure
    }
    when {
      response.containsKey("item_id") -> {
        val item = RecoveryCodec.item(response)
        // The returned item must be the one named in the pending path before progress is finished.
        require(pending.path.contains("/${item.batchId}/items/${item.id}"))
        repository.finish { it.copy(batchId = item.batchId) }
        delivery.load(item.batchId)
        delivery.select(item.id)
      }
      response.containsKey("batch_id") && response.containsKey("item_count") -> {
        val batch = RecoveryCodec.batch(response)
        val restart = pending.key.startsWith("restart:")
        if (restart) {
          // A restart response must carry the recovery id from the key and target this device, and
          // a restart also empties completedBatchIds.
          require(pending.key == "restart:${batch.recoveryId}" &&
            batch.targetDeviceId == repository.config.deviceId)
        }
        repository.finish {
          it.copy(
            completedBatchIds = if (restart) emptyList() else it.completedBatchIds,
            batchId = batch.id,
          )
        }
        if (restart) delivery.selectRestartedBatch(batch)
        delivery.load(batch.id)
      }
      response.containsKey("recovery_id") -> {
        val recovery = RecoveryCodec.recovery(response)
        repository.finish { it.copy(recoveryId = recovery.id, operationId = response.id("operation_id")) }
        loadRecovery(recovery.id)
      }
      response.containsKey("enrollment_id") -> {
        val candidate = RecoveryCodec.candidate(response, repository.cryptography)
        // If the response has no operation_id, the saved operationId is kept.
        repository.finish { it.copy(operationId = response.optionalId("operation_id") ?: it.operationId) }
        update {
          it.copy(
            candidate = candidate,
            message = "Decisión recuperada: ${candidate.state}.",
          )
        }
      }
      else -> {
        val operation = RecoveryCodec.operation(response)
        repository.finish { it.copy(operationId = operation.id) }
        // A recovered operation also removes any restored receiving keys.
        backups.clearRestored()
        update {
          it.copy(
            operation = operation,
            message = "Operación recuperada: ${operation.state}.",
          )
        }
      }
    }
  }

  /**
   * Only the local retry is dropped; nothing is sent to the server.
   */
  fun discardPendingDeviceOperation(confirmed: Boolean) {
    require(confirmed) {
      "Consulte primero el estado remoto y confirme el descarte del reintento local."
    }
    repository.finish()
    backups.clearRestored()
    update {
      it.copy(
        message = "Reintento local descartado. Una operación ya aceptada por el servidor conserva su efecto.",
      )
    }
  }

  /**
   * Does nothing without a grant; once the grant has expired, restored keys are removed and all
   * four action flags are switched off.
   */
  fun expire() {
    val grant = state.value.authorization ?: return
    if (grant.expiresAt <= repository.clock.seconds()) {
      backups.clearRestored()
      update {
        it.copy(
          canDeliver = false,
          canAccept = false,
          canComplete = false,
          canActivate = false,
        )
      }
    }
  }

  /**
   * An HttpFailure's message is asserted non-null; other exceptions without a message fall back to
   * a generic prompt to check the state.
   */
  fun failure(failure: Exception) {
    val message = if (failure is HttpFailure) {
      failure.message!!
    } else {
      failure.message ?: "No se completó la operación de dispositivos. Consulte su estado antes de reintentar."
    }
    update { it.copy(message = message) }
  }

  /**
   * Helper state and the view are reset, but hasPendingMutation is taken again from progress, so a
   * saved retry stays visible.
   */
  fun clear() {
    backups.clear()
    people.clear()
    mutableState.value = RecoveryView(hasPendingMutation = repository.progress.pending != null)
  }

}
