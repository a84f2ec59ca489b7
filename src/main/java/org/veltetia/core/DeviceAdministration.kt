/*
 * Drives administrator and owner actions on device enrollments: inspecting a pending enrollment,
 * approving or rejecting it, authorizing a recovery from other devices, activating a replacement
 * or recovered device, revoking a device, and following the resulting operation. Shared screen
 * state is read through view and written through update. Server writes go through
 * repository.mutate, whose body lambda fetches the candidate again, checks it, and signs just
 * before sending. Afterwards repository.finish records progress and loadOperation fetches the
 * operation the server started. decide and authorize need a candidate in view, so inspect must run
 * first.
 */
package org.veltetia.core

import java.nio.ByteBuffer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class DeviceAdministration(
    private val repository: RecoveryRepository,
    private val backups: ReceivingBackups,
    private val view: () -> RecoveryView,
    private val update: ((RecoveryView) -> RecoveryView) -> Unit,
    private val trace: CryptoTrace = CryptoTrace.shared,
) {
    private val config = repository.config
    private val http = repository.http

    /**
     * Fetches one enrollment, decodes it, and makes it the view's candidate. The candidate is
     * rejected if the server returns a different id than the one asked for.
     */
    fun inspect(id: String) {
        Encoding.hex(id, 16)
        val candidate = RecoveryCodec.candidate(http.json("GET", "/enrollments/$id"), repository.cryptography)
        require(candidate.id == id)
        update {
            it.copy(
                candidate = candidate,
                message = "Compruebe persona, finalidad y ambas claves antes de decidir.",
            )
        }
    }

    fun decide(id: String, signingHash: String, receivingKey: String, approve: Boolean) {
        // Holds the candidate the user saw before deciding. Its id and both key values must equal
        // the arguments, so the user cannot approve keys they were not shown.
        val confirmed = checkNotNull(view().candidate)
        require(
            confirmed.id == id &&
                confirmed.signingKeyHash == signingHash &&
                confirmed.receivingPublicKey == receivingKey
        )
        // The first argument joins id, choice and both keys, so decisions that differ in any of
        // these produce different strings.
        val response = repository.mutate("decision:$id:$approve:$signingHash:$receivingKey", "POST", "/enrollments/$id/decision") { action ->
            inspect(id)
            val candidate = checkNotNull(view().candidate)
            // Copying the confirmed state in makes every field except state equal to what the user
            // confirmed. The fresh state itself must still be pending_approval.
            require(candidate.copy(state = confirmed.state) == confirmed && candidate.state == "pending_approval")
            require(candidate.expiresAt > repository.clock.seconds())
            // A non-admin may only decide their own enrollments, and only those with purpose link
            // or replace.
            require(view().isAdmin || (candidate.personId == config.personId && candidate.purpose in listOf("link", "replace")))
            val decision = RecoveryCodec.decision(candidate, approve)
            val profile = repository.signerProfile
            val signature = trace.measure(
                TraceFlow.APROBACION,
                "Firmar la decisión",
                IdentityTrace.scheme(profile),
                IdentityTrace.signatureStandard(profile),
                fields = { signed -> IdentityTrace.decisionFields(candidate, approve, decision, signed) },
            ) { repository.sign(action, RecoveryProtocol.ENROLLMENT_DECISION, decision) }
            // Expiry is checked again after signing, so a decision signed just as the enrollment
            // lapses is not sent.
            require(candidate.expiresAt > repository.clock.seconds())
            buildJsonObject {
                put("decision", if (approve) "approve" else "reject")
                put("signature", Encoding.base64(signature))
            }
        }
        require(response.id("enrollment_id") == id)
        // Keeps the stored operation id when the response carries none.
        repository.finish { it.copy(operationId = response.optionalId("operation_id") ?: it.operationId) }
        update { it.copy(candidate = RecoveryCodec.candidate(response, repository.cryptography), message = "Decisión registrada.") }
        response.optionalId("operation_id")?.let(::loadOperation)
    }

    /**
     * Authorizes recovery of a person's enrollment from one or two of their other devices. The
     * caller must confirm external re-identification and must be an admin.
     */
    fun authorize(id: String, sources: Set<String>, confirmed: Boolean) {
        require(confirmed && view().isAdmin) {
            "La recuperación exige reidentificación externa y un administrador."
        }
        val candidate = view().candidate
        require(candidate?.id == id && sources.size in 1..2)
        // Sorting the sources makes the string independent of set order, so {b,a} and {a,b} give
        // the same key.
        val response = repository.mutate("recover:$id:" + sources.sorted().joinToString(":"), "POST", "/recoveries") { action ->
            // The candidate the admin reviewed before this call, not the view as it stands now.
            val confirmedCandidate = checkNotNull(candidate)
            inspect(id)
            val candidate = checkNotNull(view().candidate)
            require(
                candidate.copy(state = confirmedCandidate.state) == confirmedCandidate &&
                    candidate.purpose == "recover" && candidate.state == "awaiting_recovery"
            )
            sources.forEach { source ->
                val device = repository.device(source)
                // Each source device must belong to the candidate's person and must not be the
                // device being enrolled.
                require(device.id("person_id") == candidate.personId && source != candidate.deviceId)
            }
            val recoveryId = repository.entropy.action()
            // Caps the grant at one day. For example, a candidate expiring in three days gets a
            // grant lasting 86400 seconds, while one expiring in an hour keeps that hour.
            val expiresAt = minOf(
                candidate.expiresAt,
                repository.clock.seconds() + RECOVERY_GRANT_MAX_SECONDS,
            )
            val grant = RecoveryCodec.grant(
                recoveryId, candidate, sources, expiresAt,
            )
            val signature = repository.sign(action, RecoveryProtocol.RECOVERY_GRANT, grant)
            require(expiresAt > repository.clock.seconds())
            buildJsonObject {
                put("recovery_id", recoveryId)
                put("enrollment_id", id)
                put("source_device_ids", JsonArray(sources.sorted().map(::JsonPrimitive)))
                put("expires_at", expiresAt)
                put("signature", Encoding.base64(signature))
            }
        }
        val recovery = RecoveryCodec.recovery(response)
        // The returned recovery must name this enrollment and exactly the requested sources.
        require(recovery.enrollmentId == id && recovery.sourceDeviceIds.toSet() == sources)
        repository.finish { it.copy(recoveryId = recovery.id, operationId = response.id("operation_id")) }
        update {
            it.copy(
                authorization = recovery,
                message = "Autorización ${recovery.id}: fuentes inhabilitadas; emisión en curso.",
            )
        }
        loadOperation(response.id("operation_id"))
    }

    /**
     * Loads a recovery and its operation. A non-admin may only read a recovery for their own
     * person that targets this device.
     */
    fun loadRecovery(id: String): RecoveryInfo {
        Encoding.hex(id, 16)
        val response = http.json("GET", "/recoveries/$id")
        val recovery = RecoveryCodec.recovery(response)
        require(
            recovery.id == id && (
                view().isAdmin ||
                    (response.id("person_id") == config.personId &&
                        recovery.targetDeviceId == config.deviceId)
            )
        )
        repository.saveProgress(repository.progress.copy(recoveryId = id))
        update { it.copy(authorization = recovery, message = "Recuperación $id: ${recovery.state}.") }
        loadOperation(response.id("operation_id"))
        return recovery
    }

    /**
     * Requests activation of this device after a replace or recover enrollment. It signs the set
     * of completed batch ids, so the server activates exactly the cuts this client has finished.
     */
    fun activate(acceptLosses: Boolean) {
        require(backups.verified) { "Verifique primero el respaldo receptor nuevo y su custodia separada." }
        require(config.enrollmentPurpose in listOf("replace", "recover"))
        val id = repository.enrollmentId
        val cuts = repository.progress.completedBatchIds
        val hash = RecoveryCodec.idsHash(cuts, repository.cryptography)
        val response = repository.mutate("activate:$id:$acceptLosses:${Encoding.hex(hash)}", "POST", "/enrollments/$id/activation") { action ->
            require(repository.device(config.deviceId).text("state") == "provisioning")
            cuts.forEach { cutId ->
                val cut = RecoveryCodec.batch(repository.batch(cutId))
                require(cut.targetDeviceId == config.deviceId && cut.state in listOf("complete", "complete_with_losses"))
                // Cuts that completed with losses pass only when the caller accepts losses.
                if (!acceptLosses) require(cut.state == "complete") { "El corte requiere aceptar las pérdidas declaradas." }
            }
            // Layout: four 16-byte ids (64 bytes), the ids hash, then two flag bytes, so the hash
            // must be 32 bytes to fill 98. A longer hash overflows the ByteBuffer.
            val payload = ByteBuffer.allocate(ACTIVATION_PAYLOAD_BYTES)
            payload.put(Encoding.hex(id, 16))
            payload.put(Encoding.hex(config.personId, 16))
            payload.put(Encoding.hex(config.deviceId, 16))
            // Sixteen zero bytes stand in when no device is being replaced.
            payload.put(config.replacesDeviceId?.let { Encoding.hex(it, 16) } ?: ByteArray(16))
            payload.put(RecoveryCodec.idsHash(cuts, repository.cryptography))
            payload.put((if (acceptLosses) 1 else 0).toByte()).put(1.toByte())
            // The signer is given DEVICE_ACTIVATE here, where decide uses ENROLLMENT_DECISION and
            // authorize uses RECOVERY_GRANT.
            val signature = repository.sign(action, RecoveryProtocol.DEVICE_ACTIVATE, payload.array())
            buildJsonObject {
                put("completed_batch_ids", JsonArray(cuts.sorted().map(::JsonPrimitive)))
                put("accept_losses", acceptLosses)
                put("backup_verified", true)
                put("signature", Encoding.base64(signature))
            }
        }
        val operation = RecoveryCodec.operation(response)
        require(operation.kind == "activation")
        repository.finish { it.copy(operationId = operation.id) }
        // Restored backup material is cleared once activation is requested, and the view flag is
        // reset to match.
        backups.clearRestored()
        update {
            it.copy(
                restoredSourceDeviceIds = emptyList(),
                operation = operation,
                message = "Corte solicitado. Consulte la operación e inicie una sesión nueva cuando termine.",
            )
        }
    }

    /**
     * Requests revocation of a device for one of four fixed reasons.
     */
    fun revoke(deviceId: String, reason: String) {
        Encoding.hex(deviceId, 16)
        require(reason in listOf("lost", "compromise", "replaced", "expired"))
        val response = try {
            repository.mutate("revoke:$deviceId:$reason", "POST", "/devices/$deviceId/revocations") {
                buildJsonObject { put("reason", reason) }
            }
        } catch (exception: HttpFailure) {
            // On a final refusal the pending mutation is closed before the error is rethrown.
            // Other failures leave it open.
            if (exception.finalRefusal) repository.finish()
            throw exception
        }
        val operation = RecoveryCodec.operation(response)
        repository.finish { it.copy(operationId = operation.id) }
        update { it.copy(operation = operation, message = "Revocación solicitada: ${operation.state}.") }
    }

    /**
     * Needs an operation already in view; otherwise checkNotNull throws.
     */
    fun refreshOperation() {
        loadOperation(checkNotNull(view().operation).id)
    }

    /**
     * Fetches an operation, checks its id, saves it as current progress, and shows its state and
     * stage.
     */
    fun loadOperation(id: String) {
        Encoding.hex(id, 16)
        val operation = RecoveryCodec.operation(http.json("GET", "/operations/$id"))
        require(operation.id == id)
        repository.saveProgress(repository.progress.copy(operationId = id))
        update {
            it.copy(
                operation = operation,
                message = "Operación ${operation.id}: ${operation.state} (${operation.stage}).",
            )
        }
    }

    private companion object {
        const val ACTIVATION_PAYLOAD_BYTES = 98
        /**
         * 24 × 60 × 60 = 86400 seconds, the longest lifetime a recovery grant may have.
         */
        const val RECOVERY_GRANT_MAX_SECONDS = 24L * 60 * 60
    }
}
