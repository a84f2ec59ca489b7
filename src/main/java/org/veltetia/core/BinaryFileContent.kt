/*
 * Sends a file's bytes to the content check for its extension, which is matched exactly against
 * lower-case names, and rejects empty data and unknown extensions; each check throws on failure.
 */
package org.veltetia.core

import kotlin.math.max
import kotlin.text.Charsets

object BinaryFileContent {
    fun validate(extension: String, data: ByteArray) {
        require(data.isNotEmpty()) { "El formato no admite archivos vacíos." }
        when (extension) {
            "jpg", "jpeg" -> ImageContent.jpeg(data)
            "png" -> ImageContent.png(data)
            "gif" -> ImageContent.gif(data)
            "webp" -> RiffContent.validate(data, "WEBP")
            "wav" -> RiffContent.validate(data, "WAVE")
            "mp3" -> AudioContent.mp3(data)
            "flac" -> AudioContent.flac(data)
            "ogg" -> AudioContent.ogg(data)
            "m4a" -> Mp4Audio.validate(data)
            "pdf" -> {
                // A PDF needs at least 12 bytes, a "%PDF-" header and one of the listed versions
                // in bytes 5 to 7.
                require(data.size >= 12 && fileStarts(data, 0, "%PDF-"))
                require(String(data, 5, 3, Charsets.US_ASCII) in listOf("1.0", "1.1", "1.2", "1.3", "1.4", "1.5", "1.6", "1.7", "2.0"))
                // Only the last 1024 bytes are searched; ISO-8859-1 maps each byte to one char,
                // and trailing whitespace, including form feed, is dropped before the %%EOF check.
                val tail = data.copyOfRange(max(0, data.size - 1024), data.size).toString(Charsets.ISO_8859_1)
                require(tail.trimEnd(' ', '\t', '\r', '\n', '\u000C').endsWith("%%EOF"))
            }
            else -> error("Formato no admitido.")
        }
    }
}
