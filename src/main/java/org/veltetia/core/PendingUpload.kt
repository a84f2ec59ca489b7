/*
 * Holds one queued upload: envelope bytes, signature and revision for a case document version.
 */
package org.veltetia.core

internal data class PendingUpload(
    val id: String,
    val caseId: String,
    val documentId: String,
    val version: Long,
    val path: String,
    val envelope: ByteArray,
    val signature: String,
    val revision: Long,
)
