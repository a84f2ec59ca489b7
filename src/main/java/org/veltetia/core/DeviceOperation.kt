package org.veltetia.core

/** One operation of this device, with its state and stage. */
data class DeviceOperation(
    val id: String,
    val kind: String,
    val state: String,
    val stage: String,
    val retryable: Boolean,
    val errorCode: String?,
)
