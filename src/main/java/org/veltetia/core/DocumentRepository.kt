/*
 * Fetches case and document contexts from the server and checks that each reply names the
 * requested ids and version and is still fresh. It then hands envelope and delivery data on to
 * DocumentContexts and DeliveryPackets. Freshness is measured against the client clock, and atUse
 * re-checks it just before a context is used. Share checks find this device's delivery by the
 * profile's person and device ids.
 */
package org.veltetia.core

import kotlinx.serialization.json.JsonObject

class DocumentRepository internal constructor(
    private val config: ProfileConfig,
    private val http: DocumentHttp,
    private val clock: ClientClock,
    private val verifier: CertificateVerifier,
    private val certificates: () -> StoredCertificates,
    store: DurableDeliveryStore = UnavailableDeliveryStore,
    cryptography: RecoveryCryptography = JniRecoveryCryptography,
) {
    /**
     * Built once from the profile, store and cryptography, and used by acceptedShare to turn an
     * admitted delivery item into an accepted share.
     */
    private val packets = DeliveryPackets(
        config,
        store,
        cryptography,
    )

    fun encryption(caseId: String): JsonObject {
        // This runs before the id is placed into the path, so any exception it throws stops the
        // request.
        Encoding.hex(caseId, 16)
        return http.json(
            "GET",
            "/cases/$caseId/encryption-context",
        ).also {
            // A context for a case other than the one requested is refused before freshness is
            // checked.
            require(it.id("case_id") == caseId)
            fresh(it)
        }
    }

    fun access(
        documentId: String,
        version: Long,
        intent: String = "open",
        directOpening: Boolean = false,
    ): JsonObject {
        Encoding.hex(documentId, 16)
        // Only positive versions and the open or rotate intents get through, and the intent is
        // then placed into the query string as is.
        require(version > 0 && intent in listOf("open", "rotate"))
        return http.json(
            "GET",
            "/documents/$documentId/versions/$version/" +
                "access-context?intent=$intent",
        ).also {
            val metadata = it.objectAt("version")
            require(
                metadata.id("document_id") == documentId &&
                    metadata.revision("version") == version,
            )
            // The allowed version states depend on purpose: rotate also takes security_hold, a
            // direct opening also takes policy_stale, and any other open needs current.
            val admitted = when {
                intent == "rotate" -> listOf(
                    "current",
                    "policy_stale",
                    "security_hold",
                )
                directOpening -> listOf("current", "policy_stale")
                else -> listOf("current")
            }
            require(
                metadata.text("state") in admitted,
            ) { "Esta versión no admite la finalidad solicitada." }
            fresh(it)
        }
    }

    private fun fresh(
        context: JsonObject,
        now: Long = clock.seconds(),
    ) {
        // A context counts as fresh only if expires_at lies 1 to 120 seconds ahead. At now 1000 it
        // must fall in 1001..1120, so both an expired context and one dated too far ahead fail.
        val expires = context.number("expires_at")
        require(now + 1 <= expires && expires <= now + 120) {
            "El contexto venció; consulte de nuevo."
        }
    }

    /**
     * Re-checks freshness at the moment of use and stamps trust with that same second, so
     * now matches the time the check passed.
     */
    fun atUse(
        context: JsonObject,
        trust: NativeDocumentTrust,
    ): NativeDocumentTrust {
        val now = clock.seconds()
        fresh(context, now)
        return trust.copy(now = now)
    }

    fun version(
        documentId: String,
        version: Long,
    ): NativeDocumentVersion {
        // The verification context and the binary envelope come from two separate requests to the
        // same version path.
        val path = "/documents/$documentId/versions/$version"
        val context = http.json(
            "GET",
            "$path/verification-context",
        )
        val envelope = http.call(
            method = "GET",
            path = "$path/envelope",
            binaryResponse = true,
        ).body
        return try {
            DocumentContexts.version(
                context,
                envelope,
                documentId,
                version,
            )
        } catch (failure: Throwable) {
            // If building the version fails, the envelope bytes are zeroed before the error
            // propagates.
            envelope.fill(0)
            throw failure
        }
    }

    /**
     * Refreshes the stored certificates through the verifier, then builds trust from the result
     * and the given devices.
     */
    fun trust(
        devices: List<DeviceMaterial>,
    ): NativeDocumentTrust = DocumentContexts.trust(
        verifier.refresh(certificates()),
        devices,
    )

    /**
     * True when some delivery in the context belongs to this profile's person and device and has a
     * manifest or delivery source.
     */
    fun hasLocalShare(
        context: JsonObject,
    ): Boolean = context.items("deliveries").any {
        it.id("person_id") == config.personId &&
            it.id("device_id") == config.deviceId &&
            it.text("source") in listOf("manifest", "delivery")
    }

    fun acceptedShare(
        context: JsonObject,
    ): NativeAcceptedShare? {
        // single throws unless exactly one delivery matches this person and device, so a missing
        // or duplicated entry fails.
        val delivery = context.items("deliveries").single {
            it.id("person_id") == config.personId &&
                it.id("device_id") == config.deviceId
        }
        // A manifest source needs no further fetch, so there is no accepted share to build.
        if (
            delivery.text("source") == "manifest"
        ) return null
        require(delivery.text("source") == "delivery") {
            "Este dispositivo aún no tiene una parte admitida."
        }
        val batch = delivery.id("delivery_batch_id")
        val item = delivery.id("delivery_item_id")
        // The admitted item is fetched by the batch and item ids from the delivery, and the reply
        // must echo both ids before it is passed on.
        val admitted = http.json(
            "GET",
            "/delivery-batches/$batch/items/$item",
        )
        require(
            admitted.id("batch_id") == batch &&
                admitted.id("item_id") == item,
        )
        return packets.accepted(
            admitted,
            context,
        )
    }
}

/**
 * A fixed 15-byte sequence shared within the package.
 */
internal val SIGNED_REQUEST_PREFIX =
    byteArrayOf(
        83,
        68,
        65,
        82,
        1,
        2,
        0,
        0,
        32,
        0,
        1,
        0,
        2,
        1,
        1,
    )
internal const val REQUEST_PROFILE_OFFSET = 13
