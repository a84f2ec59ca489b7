/*
 * Pairs a person's input and id with the action to apply.
 */
package org.veltetia.core

internal class PendingPerson(
    val input: PersonInput,
    val personId: String,
    val action: String,
)
