/*
 * Carries the checked access context and trust that open decrypts against.
 */
package org.veltetia.core

import kotlinx.serialization.json.JsonObject

class JointQuorum(
    val context: JsonObject,
    val trust: NativeDocumentTrust,
    val clients: Int = 0,
    val lawyers: Int = 0,
    val threshold: Int = 0)
