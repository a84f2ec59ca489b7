/*
 * Runs every user action for one client device through a single mutex and publishes the outcome as
 * a ClientView StateFlow. It holds the persisted public state, the current session lease and the
 * enrollment, document, case and recovery workflows, which call back into it for authorization,
 * saving and session clearing. Each public call goes through operation, which takes the gate, sets
 * busy, runs the action and turns any exception into a published message. documentOperation and
 * recoveryOperation also check the lease before and after the action and clear the session on an
 * HTTP 401. A background loop expires the lease and pending workflows, and lock() ends everything
 * for good.
 */
package org.veltetia.core

import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

private const val EXPIRY_CHECK_MILLIS = 500L

/**
 * The handle names the key material in cryptography.identity; it is closed in lock. The dispatcher
 * runs both the expiry loop and every operation.
 */
class SessionController(
    private val config: ProfileConfig,
    private val handle: Long,
    initialState: PublicClientState,
    persist: (PublicClientState) -> Unit,
    private val transport: HttpTransport = UrlConnectionTransport(),
    private val clock: ClientClock = SystemClientClock,
    deliveryStore: DurableDeliveryStore = UnavailableDeliveryStore,
    private val cryptography: ClientCryptography = ClientCryptography(),
    private val entropy: ClientEntropy = SecureClientEntropy,
    internal val dispatcher: CoroutineDispatcher = Dispatchers.IO
) {
    /**
     * Serializes operations, the expiry tick and lock, so the lease and workflow state are only
     * changed while the gate is held.
     */
    internal val gate = Mutex()
    /**
     * Atomic because publish, operation and checkOpen read it without holding the gate; lock sets
     * it before waiting for the gate, and nothing resets it.
     */
    internal val closing = AtomicBoolean()
    /**
     * Written only inside lock while the gate is held; the guard there makes a second lock a
     * no-op.
     */
    private var closed = false
    /**
     * Wraps the persist callback. Writes go through save, which refuses them once locking has
     * begun.
     */
    private val savedState = PersistentClientState(initialState, persist)
    /**
     * Null means not authenticated. login sets it; clearSession and revokeSession drop it.
     */
    private var lease: SessionLease? = null
    /**
     * Its only child is the expiry loop, and lock cancels the scope.
     */
    private val lifetime = CoroutineScope(SupervisorJob() + dispatcher)
    /**
     * Takes element 0 of the public identity data for the handle, combined with the profile
     * config.
     */
    private val identity = PublicIdentity(cryptography.identity.identityPublic(handle)[0], config)
    private val signerProfile = cryptography.identity.signingProfile(handle)
    /**
     * Seeds the flow with the default ClientView message, so the saved enrollment fields show
     * before any operation runs.
     */
    private val mutableState = MutableStateFlow(view(ClientView().message))
    val state: StateFlow<ClientView> = mutableState
    /**
     * checkOpen is handed over as a callback, so this client can refuse work once the store is
     * closing or closed.
     */
    private val http = ClientHttp(config, transport, ::checkOpen)
    /**
     * Gets clearSession so certificate checks can drop the session, and reads publicState through
     * a lambda so it always sees the latest saved value.
     */
    private val verifier = CertificateVerifier(config, handle, http, clock, { publicState }, ::save, ::clearSession, cryptography.identity)
    internal val enrollment = EnrollmentWorkflow(config, handle, http, clock, { publicState }, ::save, verifier, cryptography.identity, entropy)
    /**
     * Document requests authorize through documentAuthorization, which also demands the "normal"
     * scope.
     */
    private val documentHttp = DocumentHttp(config, transport, ::documentAuthorization)
    /**
     * The certificates lambda throws IllegalStateException if the device has no certificates yet.
     */
    private val documentRepository = DocumentRepository(config, documentHttp, clock, verifier, { checkNotNull(publicState.certificates) }, deliveryStore, cryptography.recovery)
    internal val documentWorkflow = DocumentWorkflow(config, handle, signerProfile, clock, documentHttp, documentRepository, { publicState }, ::save, cryptography.documents, entropy)
    val documents: StateFlow<DocumentView> = documentWorkflow.state
    internal val caseAdministration = CaseAdministration(config, documentHttp, entropy)
    val cases: StateFlow<CaseAdminView> = caseAdministration.state
    /**
     * Same transport, but authorized by recoveryAuthorization, which accepts any valid lease
     * whatever its scope.
     */
    private val recoveryHttp = DocumentHttp(config, transport, ::recoveryAuthorization)
    private val recoveryRepository = RecoveryRepository(config, handle, recoveryHttp, clock, verifier, { publicState }, ::save, signerProfile, cryptography.recovery, entropy)
    internal val recoveryWorkflow = RecoveryWorkflow(recoveryRepository, deliveryStore)
    val recovery: StateFlow<RecoveryView> = recoveryWorkflow.state

    /**
     * Read on every access, so lambdas given to collaborators never hold a stale copy.
     */
    private val publicState: PublicClientState
        get() = savedState.value

    init {
        config.validate()
        // Every half second, until locking starts, drops an expired session and expires pending workflows.
        lifetime.launch {
            // closing is checked after each tick. lock also cancels the scope, which ends the
            // delay at once.
            while (!closing.get()) {
                delay(EXPIRY_CHECK_MILLIS)
                // Holding the gate means a tick waits for a running operation and never overlaps
                // it.
                gate.withLock {
                    // Acts only when a lease exists and is no longer valid; with no lease, nothing
                    // is cleared or published.
                    lease?.takeUnless { it.valid(clock) }?.let {
                        clearSession()
                        publish(SESSION_EXPIRED_MESSAGE)
                    }
                    // Runs on every tick whether or not anyone is logged in.
                    documentWorkflow.expire()
                    recoveryWorkflow.expire()
                }
            }
        }
    }

    suspend fun enroll() = operation {
        enrollment.enroll()
        publish("Solicitud guardada. Comparta el ID con quien autoriza el alta y consulte su estado.")
    }

    /**
     * Only allowed before certificates exist and when the last request ended as rejected, expired,
     * blocked or canceled. A failed check throws IllegalStateException, which operation shows as
     * the generic message. The key handle is unchanged, so the new request reuses the same keys.
     */
    suspend fun restartEnrollment() = operation {
        check(publicState.certificates == null)
        check(publicState.enrollment?.state in listOf("rejected", "expired", "blocked", "canceled"))
        save(publicState.copy(enrollment = null))
        enrollment.enroll()
        publish("Nueva solicitud guardada con las mismas claves. Requiere una nueva aprobación.")
    }

    suspend fun refreshEnrollment() = operation {
        enrollment.refresh()
        publish("Estado de alta: ${publicState.enrollment?.state}.")
    }

    /**
     * Clears the workflows and revokes any earlier lease before checking certificates, so a failed
     * login leaves no session behind.
     */
    suspend fun login() = operation {
        documentWorkflow.clear()
        recoveryWorkflow.clear()
        caseAdministration.clear()
        revokeSession()
        val certificates = checkNotNull(publicState.certificates) {
            "Complete primero el alta del dispositivo."
        }
        verifier.validate(certificates)
        val protocol = LoginProtocol(
            config, handle, http, clock, cryptography.identity
        )
        // The lease is stored before checkOpen. If lock began during authentication, checkOpen
        // throws, and lock's revokeSession, which runs after this operation frees the gate, still
        // revokes that lease.
        lease = protocol.authenticate()
        checkOpen()
        publish("Sesión iniciada. Vence a los 15 minutos de su creación.")
    }

    suspend fun logout() = operation {
        documentWorkflow.clear()
        recoveryWorkflow.clear()
        caseAdministration.clear()
        // True when there was no lease or the remote revocation reported success.
        val remoteClosed = revokeSession()
        publish(
            if (remoteClosed) {
                "Sesión cerrada."
            } else {
                "Sesión eliminada de este cliente. No se confirmó el cierre remoto; vencerá a los 15 minutos."
            }
        )
    }

    /**
     * The password is zeroed in finally, even when the operation fails or is skipped because
     * locking has begun.
     */
    suspend fun exportSigningKeys(
        password: ByteArray,
        write: (ByteArray, ByteArray) -> Unit
    ) {
        try {
            operation {
                // The string returned by SigningKeyExport.export becomes the status message.
                publish(SigningKeyExport.export(cryptography.identity, handle, password, write))
            }
        } finally {
            password.fill(0)
        }
    }

    /**
     * Setting closing first makes new operations return early and makes checkOpen calls fail.
     * transport.cancel is called before waiting for the gate.
     */
    suspend fun lock() {
        closing.set(true)
        transport.cancel()
        // NonCancellable so a cancelled caller cannot leave the handle open or the view unlocked.
        withContext(NonCancellable + dispatcher) {
            gate.withLock {
                if (!closed) {
                    try {
                        documentWorkflow.clear()
                        recoveryWorkflow.clear()
                        CryptoTrace.shared.clear()
                        caseAdministration.clear()
                        revokeSession()
                    } finally {
                        cryptography.identity.close(handle)
                        closed = true
                        // Assigned directly because publish does nothing once closing is set.
                        mutableState.value = ClientView(
                            locked = true,
                            message = "Almacén bloqueado."
                        )
                        lifetime.cancel()
                    }
                }
            }
        }
    }

    private fun save(next: PublicClientState) {
        checkOpen()
        savedState.save(next)
    }

    /**
     * Throws IllegalStateException. Collaborators call it too, through the ClientHttp callback and
     * save.
     */
    private fun checkOpen() {
        if (closing.get() || closed) error("El almacén está bloqueado.")
    }

    /**
     * Local only: the lease is closed and dropped without asking the server. Use revokeSession for
     * a remote close.
     */
    internal fun clearSession() {
        lease?.close()
        lease = null
        documentWorkflow.clear()
        recoveryWorkflow.clear()
        caseAdministration.clear()
    }

    /**
     * Calls recoveryAuthorization first, so an expired lease is cleared before the scope check. A
     * valid lease whose scope is not "normal" fails with IllegalArgumentException.
     */
    internal fun documentAuthorization(): String {
        val authorization = recoveryAuthorization()
        require(lease?.scope == "normal") {
            "El dispositivo aún está en provisión."
        }
        return authorization
    }

    private fun recoveryAuthorization(): String {
        checkOpen()
        // The early return hands back the header of a valid lease; every other path clears the
        // session and throws.
        lease?.takeIf { it.valid(clock) }?.let { return it.authorization() }
        clearSession()
        error("Inicie sesión para trabajar con documentos.")
    }

    /**
     * The authorization check before the action fails fast without a session. The check after it
     * catches a lease that expired during the action. The failure goes to the document workflow
     * and is rethrown so operation publishes it.
     */
    internal suspend fun documentOperation(action: () -> Unit) = operation {
        try {
            documentAuthorization()
            action()
            documentAuthorization()
        } catch (failure: Exception) {
            if (failure is HttpFailure && failure.status == 401) clearSession()
            documentWorkflow.failure(failure)
            throw failure
        }
    }

    suspend fun listCases() = documentOperation {
        documentWorkflow.listCases()
    }

    suspend fun selectCase(caseId: String) = documentOperation {
        documentWorkflow.selectCase(caseId)
    }

    /**
     * The content buffer is zeroed in finally, whether the upload succeeds, fails or is skipped.
     */
    suspend fun uploadFile(
        name: String,
        mime: String,
        bytes: ByteArray,
        recipients: Map<String, String>,
        documentId: String? = null,
        confirmedMode: String? = null
    ) {
        try {
        documentOperation {
            documentWorkflow.uploadFile(name, mime, bytes, recipients, documentId, confirmedMode)
        }
        } finally {
            bytes.fill(0)
        }
    }

    suspend fun retryUpload() = documentOperation {
        documentWorkflow.retryUpload()
    }

    suspend fun listAccessRequests() = documentOperation {
        documentWorkflow.listAccessRequests()
    }

    suspend fun inspectRequest(requestId: String) = documentOperation {
        documentWorkflow.inspectRequest(requestId)
    }

    suspend fun requestAccess(documentId: String, version: Long) =
        documentOperation {
            documentWorkflow.requestAccess(documentId, version)
        }

    suspend fun contribute(
        confirmRequesterDeviceId: String,
        confirmRequestId: String
    ) = documentOperation {
        documentWorkflow.contribute(confirmRequesterDeviceId, confirmRequestId)
    }

    suspend fun declineRequest(requestId: String) = documentOperation {
        documentWorkflow.declineRequest(requestId)
    }

    suspend fun refreshAccess() = documentOperation {
        documentWorkflow.refreshAccess()
    }

    suspend fun openDocument() = documentOperation {
        documentWorkflow.openDocument()
    }

    suspend fun cancelAccess() = documentOperation {
        documentWorkflow.cancelAccess()
    }

    suspend fun exportOpenedFile(write: (String, String, ByteArray) -> Unit) {
        documentOperation {
            documentWorkflow.exportOpenedFile(write)
        }
    }

    /**
     * Uses plain operation, so clearing works without a valid session, for example after expiry.
     */
    suspend fun clearOpenedFile() = operation {
        documentWorkflow.clearOpenedFile()
    }

    suspend fun inspectSignature(documentId: String, version: Long) =
        documentOperation {
            documentWorkflow.inspectSignature(documentId, version)
        }

    suspend fun exportSignature(
        fileName: String,
        write: (ByteArray, ByteArray) -> Unit
    ) {
        documentOperation {
            documentWorkflow.exportSignature(fileName, write)
        }
    }

    /**
     * Like clearOpenedFile, this needs no session, so stale signature data can be dropped after
     * logout.
     */
    suspend fun clearSignature() = operation {
        documentWorkflow.clearSignature()
    }

    suspend fun requestRotation(documentId: String, version: Long) =
        documentOperation {
            documentWorkflow.requestRotation(documentId, version)
        }

    suspend fun publishOpenedRotation(
        recipients: Map<String, String>,
        confirmedMode: String? = null
    ) {
        documentOperation {
            documentWorkflow.publishOpenedRotation(recipients, confirmedMode)
        }
    }

    /**
     * prepare runs before the try, so if it throws, the recovery workflow does not record the
     * failure; only operation publishes it.
     */
    private suspend fun recoveryOperation(
        prepare: () -> Unit = {},
        action: () -> Unit
    ) = operation {
        prepare()
        try {
            recoveryAuthorization()
            action()
            // Skipped when the action cleared the lease, for example revokeDevice on this device,
            // where a check afterwards would throw.
            if (lease != null) recoveryAuthorization()
        } catch (failure: Exception) {
            if (failure is HttpFailure && failure.status == 401) clearSession()
            recoveryWorkflow.failure(failure)
            throw failure
        }
    }

    suspend fun refreshDevices() = recoveryOperation {
        recoveryWorkflow.refreshDevices()
    }

    suspend fun createDeliveryBatch(
        sourceDeviceId: String,
        targetDeviceId: String
    ) = recoveryOperation {
        recoveryWorkflow.createDeliveryBatch(sourceDeviceId, targetDeviceId)
    }

    suspend fun loadDeliveryBatch(batchId: String) = recoveryOperation {
        recoveryWorkflow.loadDeliveryBatch(batchId)
    }

    suspend fun selectDeliveryItem(itemId: String) = recoveryOperation {
        recoveryWorkflow.selectDeliveryItem(itemId)
    }

    suspend fun deliverSelected(
        confirmBatchId: String,
        confirmItemId: String,
        confirmTargetDeviceId: String
    ) = recoveryOperation {
        recoveryWorkflow.deliverSelected(
            confirmBatchId, confirmItemId, confirmTargetDeviceId
        )
    }

    suspend fun acceptSelected(
        confirmBatchId: String,
        confirmItemId: String
    ) = recoveryOperation {
        recoveryWorkflow.acceptSelected(confirmBatchId, confirmItemId)
    }

    suspend fun completeDeliveryBatch(
        lostItemIds: Set<String>,
        confirmLosses: Boolean
    ) = recoveryOperation {
        recoveryWorkflow.completeDeliveryBatch(lostItemIds, confirmLosses)
    }

    suspend fun cancelDeliveryBatch() = recoveryOperation {
        recoveryWorkflow.cancelDeliveryBatch()
    }

    suspend fun continueDeliveryBatch() = recoveryOperation {
        recoveryWorkflow.continueDeliveryBatch()
    }

    suspend fun loadRecovery(recoveryId: String) = recoveryOperation {
        recoveryWorkflow.loadRecovery(recoveryId)
    }

    suspend fun restartRecoveryInventory(confirmRecoveryId: String) =
        recoveryOperation {
            recoveryWorkflow.restartRecoveryInventory(confirmRecoveryId)
        }

    /**
     * Both buffers are zeroed in finally, on every outcome.
     */
    suspend fun restoreReceivingBackup(
        sourceDeviceId: String,
        backup: ByteArray,
        secret: ByteArray
    ) {
        try {
            recoveryOperation {
                recoveryWorkflow.restoreReceivingBackup(
                    sourceDeviceId, backup, secret
                )
            }
        } finally {
            backup.fill(0)
            secret.fill(0)
        }
    }

    /**
     * No session needed, matching the other clear calls.
     */
    suspend fun clearRestoredBackups() = operation {
        recoveryWorkflow.clearRestoredBackups()
    }

    suspend fun createReceivingBackup(
        export: (ByteArray, ByteArray) -> Unit
    ) = recoveryOperation {
        recoveryWorkflow.createReceivingBackup(export)
    }

    suspend fun verifyReceivingBackup(
        backup: ByteArray,
        secret: ByteArray,
        confirmSeparateCustody: Boolean
    ) {
        try {
            recoveryOperation {
                recoveryWorkflow.verifyReceivingBackup(
                    backup, secret, confirmSeparateCustody
                )
            }
        } finally {
            backup.fill(0)
            secret.fill(0)
        }
    }

    suspend fun activateReplacement(acceptLosses: Boolean) =
        recoveryOperation {
            recoveryWorkflow.activateReplacement(acceptLosses)
        }

    suspend fun inspectEnrollment(enrollmentId: String) =
        recoveryOperation {
            recoveryWorkflow.inspectEnrollment(enrollmentId)
        }

    suspend fun decideEnrollment(
        confirmEnrollmentId: String,
        confirmSigningKeyHash: String,
        confirmReceivingPublicKey: String,
        approve: Boolean
    ) = recoveryOperation {
        recoveryWorkflow.decideEnrollment(
            confirmEnrollmentId, confirmSigningKeyHash,
            confirmReceivingPublicKey, approve
        )
    }

    suspend fun authorizeRecovery(
        confirmEnrollmentId: String,
        sourceDeviceIds: Set<String>,
        confirmReidentification: Boolean
    ) = recoveryOperation {
        recoveryWorkflow.authorizeRecovery(
            confirmEnrollmentId, sourceDeviceIds, confirmReidentification
        )
    }

    suspend fun revokeDevice(
        confirmDeviceId: String,
        reason: String
    ) = recoveryOperation {
        recoveryWorkflow.revokeDevice(confirmDeviceId, reason)
        // Compared to the configured device id: revoking this device also ends the local session.
        if (confirmDeviceId == config.deviceId) {
            clearSession()
            publish("Revocación de este equipo solicitada. Sesión cerrada.")
        }
    }

    /**
     * The previous registration is hidden before the lease check, so it is gone even if
     * authorization then fails.
     */
    suspend fun registerPerson(
        name: String,
        kind: String,
        verified: Boolean,
        scheme: Int
    ) = recoveryOperation(
        prepare = recoveryWorkflow::hidePreviousRegistration
    ) {
        recoveryWorkflow.registerPerson(name, kind, verified, scheme)
    }

    suspend fun dismissRegistration(personId: String) = operation {
        recoveryWorkflow.dismissRegistration(personId)
    }

    suspend fun refreshDeviceOperation() = recoveryOperation {
        recoveryWorkflow.refreshDeviceOperation()
    }

    suspend fun retryPendingDeviceOperation() = recoveryOperation {
        recoveryWorkflow.retryPendingDeviceOperation()
    }

    suspend fun discardPendingDeviceOperation(confirmDiscard: Boolean) =
        recoveryOperation {
            recoveryWorkflow.discardPendingDeviceOperation(confirmDiscard)
        }

    /** Drops the current lease; returns true when there was none, otherwise the result of the remote revocation. */
    private fun revokeSession(): Boolean {
        val current = lease ?: return true
        // The lease is dropped before the network call, so it is gone locally even if
        // revokeRemotely throws.
        lease = null
        return current.revokeRemotely(config, transport, clock)
    }

    /**
     * Does nothing once closing, so the locked view cannot be overwritten. An expired lease is
     * cleared first so the view never reports it as authenticated, and the current busy flag is
     * kept.
     */
    internal fun publish(message: String) {
        if (closing.get()) return
        lease?.takeUnless { it.valid(clock) }?.let { clearSession() }
        mutableState.value = view(message).copy(busy = mutableState.value.busy)
    }

    /**
     * Built fresh from the saved state, the lease and the identity on every call.
     */
    private fun view(message: String): ClientView {
        return ClientView(
            enrollmentState = publicState.enrollment?.state,
            enrollmentId = publicState.enrollment?.id,
            authenticated = lease != null,
            scope = lease?.scope,
            expiresAt = lease?.expiresAt,
            message = message,
            personId = config.personId,
            deviceId = config.deviceId,
            signingKeyHash = identity.signingKeyHash,
            receivingPublicKey = identity.receivingPublicKey,
            signatureProfile = signerProfile
        )
    }

    /**
     * NonCancellable so a cancelled caller cannot cut an action short halfway through. Exceptions
     * never reach the caller; the Unit result tells nothing about success.
     */
    internal suspend fun operation(action: () -> Unit) =
        withContext(NonCancellable + dispatcher) {
        gate.withLock {
            // Once locking starts, queued operations return without running or touching busy.
            if (closing.get()) return@withLock
            mutableState.value = mutableState.value.copy(busy = true)
            try {
                checkOpen()
                action()
            } catch (failure: Exception) {
                // An HttpFailure shows its own message; any other Exception gets the generic
                // connection, time and device-state hint.
                val message =
                    if (failure is HttpFailure) failure.message!!
                    else {
                        "No se pudo completar la operación. " +
                            "Revise la conexión, la hora y el estado del dispositivo."
                    }
                publish(message)
            } finally {
                // Busy is left alone while closing, because lock writes the final view itself.
                if (!closing.get()) {
                    mutableState.value = mutableState.value.copy(busy = false)
                }
            }
        }
    }
}
