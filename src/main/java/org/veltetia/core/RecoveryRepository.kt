/*
 * Wraps device, recovery and delivery-batch calls to a document server. At most one mutation is
 * kept in flight, inside the client state read through current and written through save. mutate
 * stores it before sending, so a failed call can be replayed through retry with the same action
 * and body. finish clears it once the caller has applied the result.
 */
package org.veltetia.core

import kotlinx.serialization.json.JsonObject

/*
 * Limits and the path pattern that RecoveryRepository enforces on persisted recovery progress and
 * on mutation requests.
 */

internal val MUTATION_PATH = Regex("/(delivery-batches(?:/[0-9a-f]{32}(?:/(?:completion|cancellation|items/[0-9a-f]{32}(?:/acknowledgment)?))?)?|recoveries|enrollments/[0-9a-f]{32}/(?:decision|activation)|devices/[0-9a-f]{32}/revocations)")

internal const val MAX_COMPLETED_BATCHES = 4_096

internal const val MAX_PENDING_BODY_CHARS = 512 * 1_024

class RecoveryRepository internal constructor(
    val config: ProfileConfig,
    val identity: Long,
    internal val http: DocumentHttp,
    val clock: ClientClock,
    private val verifier: CertificateVerifier,
    private val current: () -> PublicClientState,
    private val save: (PublicClientState) -> Unit,
    val signerProfile: Int,
    val cryptography: RecoveryCryptography = JniRecoveryCryptography,
    val entropy: ClientEntropy = SecureClientEntropy,
) {
    val service get() = Encoding.hex(config.serviceId, 32)
    val progress get() = current().recovery
    val enrollmentId get() = checkNotNull(current().enrollment).id

    fun saveProgress(next: RecoveryProgress) {
        // Every save, including the re-save inside mutate, bounds the list size, passes each id
        // through Encoding.hex and caps the pending body length.
        require(next.completedBatchIds.size <= MAX_COMPLETED_BATCHES)
        next.completedBatchIds.forEach { Encoding.hex(it, 16) }
        require((next.pending?.body?.length ?: 0) <= MAX_PENDING_BODY_CHARS)
        save(current().copy(recovery = next))
    }

    fun device(id: String): JsonObject {
        Encoding.hex(id, 16)
        return http.json("GET", "/devices/$id").also {
            require(it.id("device_id") == id)
        }
    }

    internal fun trust(deviceIds: Collection<String> = listOf(config.deviceId)): NativeDocumentTrust {
        // config.deviceId is always added and duplicates are dropped, so the default argument
        // yields a single lookup; any device that is not active or provisioning aborts the whole
        // call.
        val devices = (deviceIds + config.deviceId).distinct().map { device(it).let { json ->
            require(json.text("state") in listOf("active", "provisioning")) { "El dispositivo está inhabilitado." }
            DocumentContexts.device(json, active = false)
        } }
        return DocumentContexts.trust(verifier.refresh(checkNotNull(current().certificates)), devices)
            .copy(now = clock.seconds())
    }

    fun sign(action: String, operation: Int, payload: ByteArray): ByteArray {
        val documentTrust = trust()
        // trust already stamps now, but this copy stamps it again just before signing.
        return cryptography.sign(identity, service, Encoding.hex(action, 16), operation, payload, documentTrust.copy(now = clock.seconds()))
    }

    fun mutate(
        key: String,
        method: String,
        path: String,
        prepare: (String) -> JsonObject,
    ): JsonObject {
        // The request is persisted before it is sent so that it can be retried unchanged.
        val pending = progress.pending ?: run {
            // When a pending mutation already exists, prepare is never called and the stored
            // action and body are reused, which is why retry can pass a prepare that only throws.
            val action = entropy.action()
            val request = prepare(action)
            // Cancellation requests carry no body: prepare must return an empty object and an
            // empty string is stored, which later sends null bytes.
            val body = if (path.endsWith("/cancellation")) {
                require(request.isEmpty()); ""
            } else request.toString()
            PendingDeviceMutation(key, method, path, action, body).also { saveProgress(progress.copy(pending = it)) }
        }
        require(pending.key == key && pending.method == method && pending.path == path) {
            "Reintente la operación pendiente antes de iniciar otra modificación."
        }
        require(pending.method in listOf("POST", "PUT") && MUTATION_PATH.matches(pending.path))
        saveProgress(progress)
        val bytes = pending.body.takeIf { it.isNotEmpty() }?.encodeToByteArray()
        // The encoded body is zero-filled after the call whether it succeeds or throws; pending
        // stays saved until finish.
        try { return http.json(method, path, bytes, pending.action) } finally { bytes?.fill(0) }
    }

    fun finish(change: (RecoveryProgress) -> RecoveryProgress = { it }) {
        saveProgress(change(progress).copy(pending = null))
    }

    fun retry(): JsonObject {
        val pending = checkNotNull(progress.pending) { "No hay una modificación pendiente." }
        return mutate(pending.key, pending.method, pending.path) { error("Falta la petición persistida.") }
    }

    fun batch(id: String): JsonObject {
        Encoding.hex(id, 16)
        return http.json("GET", "/delivery-batches/$id").also {
            require(it.id("batch_id") == id && it.id("person_id") == config.personId)
        }
    }

    fun item(batchId: String, itemId: String): JsonObject {
        Encoding.hex(batchId, 16)
        Encoding.hex(itemId, 16)
        return http.json("GET", "/delivery-batches/$batchId/items/$itemId")
            .also { require(it.id("batch_id") == batchId && it.id("item_id") == itemId); require(it.id("person_id") == config.personId) }
    }

    fun fresh(batch: DeliveryBatchInfo) {
        // Expiry must lie strictly after the current clock second.
        require(batch.state == "pending" && batch.expiresAt > clock.seconds()) { "El lote ya no admite cambios." }
    }
}
