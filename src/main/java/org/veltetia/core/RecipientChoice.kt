/*
 * Immutable recipient choice: a person, a kind, a share index and the chosen devices.
 */
package org.veltetia.core

data class RecipientChoice(
    val personId: String,
    val kind: String,
    val shareIndex: Int,
    val devices: List<DeviceChoice>
)
