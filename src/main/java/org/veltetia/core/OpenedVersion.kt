/*
 * Identifies an opened document version with its intent and sharing mode.
 */
package org.veltetia.core

data class OpenedVersion(
    val documentId: String,
    val version: Long,
    val intent: String,
    val sharingMode: String
)
