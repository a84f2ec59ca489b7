/*
 * Immutable description of an opened file; previewText stays null unless it is supplied.
 */
package org.veltetia.core

data class OpenedFileInfo(
    val name: String,
    val mime: String,
    val size: Int,
    val previewText: String? = null,
)
