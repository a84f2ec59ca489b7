/*
 * Serializable record of a device mutation sent but not yet confirmed: logical key, HTTP method,
 * path, idempotency action and JSON body, so the identical request can be replayed.
 */
package org.veltetia.core

import kotlinx.serialization.Serializable

@Serializable
data class PendingDeviceMutation(
    val key: String,
    val method: String,
    val path: String,
    val action: String,
    val body: String,
)
