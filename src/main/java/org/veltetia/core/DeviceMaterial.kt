package org.veltetia.core

/** A device choice plus its three blobs. */
data class DeviceMaterial(
    val choice: DeviceChoice,
    val bytes: ByteArray,
    val signing: ByteArray,
    val receiving: ByteArray,
)
