/*
 * Name, media type and byte size, as returned by FileContent.validate.
 */
package org.veltetia.core

data class FileMetadata(val name: String, val mime: String, val size: Int)
