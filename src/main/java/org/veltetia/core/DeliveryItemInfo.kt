/*
 * Immutable record linking one document version and share index to a target device's signing-key
 * hash and receiving public key.
 */
package org.veltetia.core

data class DeliveryItemInfo(
    val id: String,
    val batchId: String,
    val documentId: String,
    val version: Long,
    val sourceDeviceId: String?,
    val targetDeviceId: String,
    val state: String,
    val role: String,
    val shareIndex: Int,
    val targetSigningKeyHash: String,
    val targetReceivingPublicKey: String
)
