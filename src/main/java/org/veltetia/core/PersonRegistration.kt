/*
 * Registers a person by checking that the current view is an administrator's, validating the
 * fields, POSTing them to /people and writing the confirmed result into the shared view through
 * update. A pending pair of generated person id and action is kept between calls, so a repeat call
 * with identical input reuses it and any change of input makes a new pair. The pair is dropped
 * only after a confirmed response or by clear(). hidePrevious and dismiss change only which
 * registration the view hides.
 */
package org.veltetia.core

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/** Validated form fields. One `person_id` action is reused only for this exact input. */
private data class PersonInput(
    val displayName: String,
    val kind: String,
    val verified: Boolean,
    val signatureScheme: Int,
)

/** Pending `person_id` action pair for the registration currently in the form. */
@ConsistentCopyVisibility
private data class PendingPerson internal constructor(
    val input: PersonInput,
    val personId: String,
    val action: String,
)

/** Registers people with the API; only administrators may do so. */
class PersonRegistration internal constructor(
    private val repository: RecoveryRepository,
    private val view: () -> RecoveryView,
    private val update: ((RecoveryView) -> RecoveryView) -> Unit,
) {
    private var pending: PendingPerson? = null

    fun register(displayName: String, kind: String, verified: Boolean, signatureScheme: Int) {
        require(view().isAdmin) { "Sólo un administrador registra personas." }
        val name = displayName.trim()
        // Counts code points rather than chars, so 120 emoji (240 chars) pass, while a blank name
        // fails after trimming.
        require(name.codePointCount(0, name.length) in 1..120) { "El nombre debe tener de 1 a 120 caracteres." }
        require(kind in listOf("client", "lawyer")) { "Tipo de persona no válido." }
        require(SignatureProfiles.valid(signatureScheme)) { "Esquema de firma desconocido." }
        val input = PersonInput(name, kind, verified, signatureScheme)
        // Reuse needs equality of every validated field, so a name differing only in surrounding
        // spaces still matches after trimming.
        val current = pending
            ?.takeIf { it.input == input }
            ?: PendingPerson(
                input,
                repository.entropy.action(),
                repository.entropy.action(),
            )
        // Stored before the request, so if the call or the check below throws, the next identical
        // attempt sends the same id and action.
        pending = current
        val body = buildJsonObject {
            put("person_id", current.personId)
            put("display_name", name)
            put("kind", kind)
            put("verified", verified)
            put("signature_scheme", signatureScheme)
        }.toString().encodeToByteArray()
        val response = repository.http.json("POST", "/people", body, current.action)
        // The response must echo both the sent person id and the scheme as a number, or
        // registration fails and the pending pair stays.
        require(
            (response["person_id"] as? JsonPrimitive)?.contentOrNull == current.personId &&
                (response["signature_scheme"] as? JsonPrimitive)?.longOrNull == signatureScheme.toLong(),
        ) { "La API no confirmó el registro con este esquema de firma." }
        pending = null
        val registered =
            RegisteredPerson(current.personId, name, kind, signatureScheme)
        update { it.copy(registeredPerson = registered, message = "Persona registrada.") }
    }

    /**
     * With no registered person, the current hidden value is kept.
     */
    fun hidePrevious() = update { it.copy(hiddenRegistration = it.registeredPerson?.personId ?: it.hiddenRegistration) }

    fun dismiss(personId: String) = update { it.copy(hiddenRegistration = personId) }

    fun clear() {
        pending = null
    }
}
