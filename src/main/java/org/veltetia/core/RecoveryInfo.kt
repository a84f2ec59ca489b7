/*
 * Holds one recovery record parsed by RecoveryCodec.recovery, including its source device ids.
 */
package org.veltetia.core

data class RecoveryInfo(
    val id: String,
    val enrollmentId: String,
    val targetDeviceId: String,
    val sourceDeviceIds: List<String>,
    val state: String,
    val expiresAt: Long,
    val batchId: String?,
)
