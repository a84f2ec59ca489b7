package org.veltetia.core

/** One selectable target device of a person. */
public data class DeviceChoice(
    val personId: String,
    val deviceId: String,
    val label: String,
    val deviceClass: String,
)
