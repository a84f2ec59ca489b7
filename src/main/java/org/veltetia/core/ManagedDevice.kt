/*
 * Immutable record of one device of a person as the server lists it: ids, label, class, state,
 * signing-key hash and receiving public key.
 */
package org.veltetia.core

data class ManagedDevice(
    val id: String,
    val personId: String,
    val label: String,
    val deviceClass: String,
    val state: String,
    val signingKeyHash: String,
    val receivingPublicKey: String,
)
