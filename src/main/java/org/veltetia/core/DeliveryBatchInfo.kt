/*
 * Immutable record of a delivery batch's devices, state, expiry, item count and more-items flag.
 */
package org.veltetia.core

data class DeliveryBatchInfo(
    val id: String,
    val sourceDeviceId: String?,
    val targetDeviceId: String,
    val recoveryId: String?,
    val state: String,
    val expiresAt: Long,
    val itemCount: Int,
    val hasMore: Boolean
)
