/*
 * Holds a document's id, case, owning person and current version number.
 */
package org.veltetia.core

data class DocumentItem(
    val id: String,
    val caseId: String,
    val ownerPersonId: String,
    val currentVersion: Long,
)
