/*
 * Holds a decrypted file's bytes together with the access context it was opened from.
 */
package org.veltetia.core

data class LocalOpenedFile(
    val name: String, val mime: String, val bytes: ByteArray,
    var pendingRequest: String?, val completionAction: String?,
    val expires: Long, val documentId: String, val version: Long, val caseId: String,
    val intent: String, val sharingMode: String)
