/*
 * Serializable record of recovery progress; every field defaults, so an empty instance records
 * nothing done.
 */
package org.veltetia.core

import kotlinx.serialization.Serializable

@Serializable
data class RecoveryProgress(
    val completedBatchIds: List<String> = emptyList(),
    val batchId: String? = null,
    val recoveryId: String? = null,
    val operationId: String? = null,
    val pending: PendingDeviceMutation? = null,
)
