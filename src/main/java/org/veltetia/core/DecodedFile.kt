package org.veltetia.core

/**
 * A decoded file: its name, MIME type and byte content.
 */
class DecodedFile(
    val name: String,
    val mime: String,
    val bytes: ByteArray
)
