/*
 * Validates an uploaded file before use: the name must be a plain label, the extension must map to
 * a supported media type that matches any declared one, the size must fit a byte budget, and the
 * content must pass a check for its kind. Text is decoded strictly as UTF-8 and scanned for
 * control characters, both during validation and before a bounded preview is built. Decode buffers
 * are zero-filled afterwards.
 */
package org.veltetia.core

import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.CoderResult
import java.nio.charset.CodingErrorAction

object FileContent {
    const val MAX_PLAINTEXT_BYTES = 16_777_200

    /**
     * Ceiling of 16,777,216 bytes (2^24), from which maximumFileBytes subtracts the per-file
     * overhead.
     */
    const val MAX_CIPHERTEXT_BYTES = 16_777_216
    /**
     * Preview cap counted in characters, not bytes.
     */
    const val MAX_PREVIEW_CHARACTERS = 32 * 1024
    private val mediaTypes = mapOf(
        "txt" to "text/plain",
        "pdf" to "application/pdf",
        "jpg" to "image/jpeg",
        "jpeg" to "image/jpeg",
        "png" to "image/png",
        "gif" to "image/gif",
        "webp" to "image/webp",
        "wav" to "audio/wav",
        "mp3" to "audio/mpeg",
        "flac" to "audio/flac",
        "ogg" to "audio/ogg",
        "m4a" to "audio/mp4",
        "docx" to "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
        "xlsx" to "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
        "pptx" to "application/vnd.openxmlformats-officedocument.presentationml.presentation",
        "odt" to "application/vnd.oasis.opendocument.text",
        "ods" to "application/vnd.oasis.opendocument.spreadsheet",
        "odp" to "application/vnd.oasis.opendocument.presentation",
    )

    /**
     * Subtracts 33, the name's UTF-8 byte count and the media type length from the ceiling; for
     * "a.txt" and "text/plain" that is 16,777,216 − 33 − 5 − 10 = 16,777,168.
     */
    fun maximumFileBytes(name: String, mime: String): Int {
        val nameBytes = checkedName(name)
        // Only printable ASCII without spaces is allowed, so the media type's length equals its
        // byte count.
        require(mime.length in 1..127 && mime.all { it.code in 33..126 })
        return MAX_CIPHERTEXT_BYTES - 33 - nameBytes - mime.length
    }

    fun validate(name: String, bytes: ByteArray, declaredMime: String? = null): FileMetadata {
        checkedName(name)
        // Takes the text after the last dot and lowercases it, so "PDF" matches; a name with no
        // dot finds no entry and is rejected.
        val extension = name.substringAfterLast('.', "").lowercase()
        val expectedMime = mediaTypes[extension] ?: error("Formato de archivo no admitido.")
        require(declaredMime == null || declaredMime == expectedMime) { "El tipo no coincide con el archivo." }
        require(bytes.size <= maximumFileBytes(name, expectedMime)) { "El archivo excede el límite documental." }
        // Content is checked only after the name, type and size checks pass; office formats go to
        // OfficeContent and everything else except txt goes to BinaryFileContent.
        when (extension) {
            "txt" -> checkedText(bytes)
            "docx", "xlsx", "pptx", "odt", "ods", "odp" -> OfficeContent.validate(extension, expectedMime, bytes)
            else -> BinaryFileContent.validate(extension, bytes)
        }
        return FileMetadata(name, expectedMime, bytes.size)
    }

    fun textPreview(mime: String, bytes: ByteArray): String? {
        if (mime != "text/plain") return null
        // The whole file is validated before any part of it is shown.
        checkedText(bytes)
        val decoder = Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
        val output = CharBuffer.allocate(MAX_PREVIEW_CHARACTERS)
        try {
            val input = ByteBuffer.wrap(bytes)
            // This is one pass into a fixed buffer: text longer than 32,768 characters ends in
            // overflow with input left over, which appends the marker.
            val result = decoder.decode(input, output, true)
            result.throwIfError()
            output.flip()
            return buildString {
                append(output)
                if (result.isOverflow || input.hasRemaining()) append("\n[Vista limitada]")
            }
        } finally {
            // This runs even when decoding throws, so no decoded text stays in the buffer.
            output.array().fill('\u0000')
        }
    }

    /**
     * Returns the name's UTF-8 byte count, e.g. 11 for "informe.pdf"; an unpaired surrogate makes
     * encode throw.
     */
    internal fun checkedName(name: String): Int {
        require(name.isNotEmpty() && name != "." && name != "..") { "Nombre de archivo inválido." }
        require(name.none { it == '/' || it == '\\' || it.isISOControl() }) {
            "El nombre debe ser una etiqueta, no una ruta."
        }
        val encoded = Charsets.UTF_8.newEncoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .encode(CharBuffer.wrap(name))
        require(encoded.remaining() in 1..255) { "El nombre excede 255 bytes UTF-8." }
        return encoded.remaining()
    }

    internal fun checkedText(bytes: ByteArray) {
        val decoder = Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
        val input = ByteBuffer.wrap(bytes)
        // Decoding in chunks of 4,096 characters keeps memory bounded whatever the file size.
        val scratch = CharBuffer.allocate(4096)
        try {
            while (true) {
                val result = decoder.decode(input, scratch, true)
                result.throwIfError()
                scratch.flip()
                while (scratch.hasRemaining()) {
                    val character = scratch.get()
                    require(!character.isISOControl() || character in "\t\r\n") {
                        "El texto contiene controles no admitidos."
                    }
                }
                scratch.clear()
                // Underflow at end of input means every byte was consumed; overflow means the
                // chunk filled, so it is cleared and decoding resumes.
                if (result.isUnderflow) break
            }
        } finally {
            scratch.array().fill('\u0000')
        }
    }

    /**
     * Malformed or unmappable results throw their CharacterCodingException, while underflow and
     * overflow pass.
     */
    private fun CoderResult.throwIfError() {
        if (isError) throwException()
    }
}
