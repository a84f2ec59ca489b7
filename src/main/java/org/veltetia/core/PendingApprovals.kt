/*
 * Fetches enrollments awaiting approval through the repository's HTTP client, validates every
 * entry strictly, and stores the live ones in the recovery view. page reads one cursor-addressed
 * batch, all follows cursors until none remain, and poll stores that list through update before
 * checking the shown registration against its person's devices. A malformed or inconsistent
 * response fails a require or checkNotNull instead of being skipped.
 */
package org.veltetia.core

import java.net.URLEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

private const val PAGE_MAX_ITEMS = 50
private const val POLL_MAX_PAGES = 20
private const val CURSOR_MAX_CHARS = 512
internal val APPROVED_STATES = setOf(
    "issuing_challenge", "challenge_ready", "issuing_certificates",
    "awaiting_recovery", "provisioning", "active",
)

/**
 * An empty hash yields an empty fingerprint instead of being passed to SigningFingerprint.short.
 */
val ClientView.signingFingerprint: String
    get() = if (signingKeyHash.isEmpty()) "" else SigningFingerprint.short(signingKeyHash)

internal class PendingApprovals(
    private val repository: RecoveryRepository,
    private val view: () -> RecoveryView,
    private val update: ((RecoveryView) -> RecoveryView) -> Unit,
) {
    fun page(personId: String? = null, cursor: String? = null): PendingEnrollmentPage {
        // The result is discarded, so the call serves only as a check on an id that is later
        // appended to the query without URL encoding.
        personId?.let { Encoding.hex(it, 16) }
        require(cursor == null || cursor.length in 1..CURSOR_MAX_CHARS)
        val path = buildString {
            append("?state=pending_approval")
            personId?.let { append("&person_id=").append(it) }
            cursor?.let { append("&cursor=").append(URLEncoder.encode(it, "UTF-8")) }
        }
        val document = repository.http.json("GET", "/enrollments$path")
        val array = document.getValue("items").jsonArray
        // A batch of more than 50 items is rejected rather than truncated.
        require(array.size <= PAGE_MAX_ITEMS)
        val items = array.map { item(it.jsonObject) }
        // When filtering by person, every returned item must belong to that person.
        personId?.let { owner -> require(items.all { it.personId == owner }) }
        // The next cursor may arrive under either key and gets the same length bound as the
        // incoming cursor.
        val next = document.optionalText("next") ?: document.optionalText("next_cursor")
        require(next == null || next.length in 1..CURSOR_MAX_CHARS)
        return PendingEnrollmentPage(items, next)
    }

    fun all(): List<PendingEnrollment> {
        val items = mutableListOf<PendingEnrollment>()
        val seen = LinkedHashSet<String>()
        var cursor: String? = null
        var pages = 0
        do {
            val page = page(cursor = cursor)
            items += page.items
            cursor = page.next
            pages += 1
            // A 21st page or a cursor already seen fails the require, so a server repeating a
            // cursor cannot loop forever.
            require(pages <= POLL_MAX_PAGES && (cursor == null || seen.add(cursor)))
        } while (cursor != null)
        val now = repository.clock.seconds()
        // Duplicates across pages keep their first occurrence, and an item whose expiresAt equals
        // now is dropped, since only strictly later expiries survive.
        return items.distinctBy { it.id }.filter {
            it.state == "pending_approval" && it.expiresAt > now
        }
    }

    fun poll() {
        val pending = all()
        // The list is stored before the registration checks, so a failure below still leaves fresh
        // pending approvals in the view.
        update { current -> current.copy(approvals = pending) }
        val shown = view().shownRegistration ?: return
        // A registration already recorded as used is copied to usedRegistration again without fetching
        // devices.
        if (view().usedRegistration == shown.personId) {
            update { current -> current.copy(usedRegistration = shown.personId) }
            return
        }

        Encoding.hex(shown.personId, 16)
        val devices = repository.http.pages(
            "/people/${shown.personId}/devices",
        ).map(RecoveryCodec::device)
        require(devices.all { it.personId == shown.personId })
        val owned = listOfNotNull(view().candidate)
        if (InvitationValidity.used(shown.personId, devices, owned)) {
            update { it.copy(usedRegistration = shown.personId) }
        }
    }

    private fun item(value: JsonObject): PendingEnrollment {
        val request = value.objectAt("request")
        val key = request.optionalText("signing_public_key_spki")
        // The hash is derived from the SPKI key when present; otherwise a supplied hash is taken
        // from the outer object or the request and must pass Encoding.hex(it, 32).
        val hash = if (key != null) {
            Encoding.hex(
                repository.cryptography.hash(Encoding.base64(key, 4096)),
            )
        } else {
            checkNotNull(
                value.optionalText("signing_key_hash")
                    ?: request.optionalText("signing_key_hash"),
            ).also { Encoding.hex(it, 32) }
        }
        // Validates the receiving key's shape; the decoded bytes are not kept.
        Encoding.base64(request.text("receiving_public_key"), 32)
        val role = value.text("person_kind")
        require(role in listOf("client","lawyer"))
        val display = value.text("person_display_name").trim()
        // Length counts code points after trimming, so a single emoji counts as 1 and a blank name
        // fails.
        require(display.codePointCount(0, display.length) in 1..120)
        return PendingEnrollment(
            id = value.id("enrollment_id"),
            personId = request.id("person_id"),
            personName = display,
            personKind = role,
            deviceId = request.id("device_id"),
            deviceClass = request.text("device_class"),
            label = request.text("label"),
            purpose = request.text("purpose"),
            replacesDeviceId = request.optionalId("replaces_device_id"),
            signingKeyHash = hash,
            receivingPublicKey = request.text("receiving_public_key"),
            state = value.text("state"),
            expiresAt = value.number("expires_at"),
        )
    }
}
