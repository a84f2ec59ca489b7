/*
 * Validates that a byte array is a plain ZIP archive and lists each entry's name, sizes and CRC
 * without decompressing anything. inspect reads the fixed 22-byte end record at the very end of
 * the data. It then walks the central records and local headers in step, requiring each entry to
 * start where the previous one ended, beginning at offset 0. Any failed check throws, so no
 * partial list is ever returned.
 */
package org.veltetia.core

import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction

private const val END_RECORD_SIGNATURE = 0x06054b50L
private const val CENTRAL_HEADER_SIGNATURE = 0x02014b50L
private const val LOCAL_HEADER_SIGNATURE = 0x04034b50L
private const val DATA_DESCRIPTOR_SIGNATURE = 0x08074b50L
private const val END_RECORD_BYTES = 22
private const val CENTRAL_HEADER_BYTES = 46
private const val LOCAL_HEADER_BYTES = 30
private const val DATA_DESCRIPTOR_BYTES = 12
private const val FLAG_DATA_DESCRIPTOR = 0x0008
private const val UNSUPPORTED_FLAGS = 0xf7f1
private const val METHOD_STORED = 0
private const val METHOD_DEFLATED = 8

/** Acepta sólo ZIP estándar sin ZIP64 ni comentarios, con hasta 2048 entradas de a lo sumo 8 MiB descomprimidos. */
internal object OfficeArchive {
    data class Entry(
        val name: String,
        val size: Long,
        val compressed: Long,
        val crc: Long,
    )

    fun inspect(data: ByteArray): List<Entry> {
        require(data.size >= END_RECORD_BYTES)
        val end = data.size - END_RECORD_BYTES
        require(
            fileUint(data, end, true) == END_RECORD_SIGNATURE &&
                word(data, end + 20) == 0,
        ) {
            "ZIP incompleto, ZIP64 o comentarios no admitidos."
        }
        /**
         * Both disk numbers must be zero and both entry counts must be equal, which rejects
         * spanned archives.
         */
        require(word(data, end + 4) == 0 && word(data, end + 6) == 0)
        val count = word(data, end + 10)
        require(count in 1..OfficeContent.MAX_ENTRIES && count == word(data, end + 8))
        val directorySize = fileUint(data, end + 12, true)
        val directoryStart = fileUint(data, end + 16, true)
        /**
         * The directory must end exactly where the end record begins.
         */
        require(directoryStart + directorySize == end.toLong() && directoryStart < end)
        var central = directoryStart.toInt()
        var local = 0
        val entries = ArrayList<Entry>()
        repeat(count) {
            // There must still be room for a full 46-byte header before the end record.
            require(central <= end - CENTRAL_HEADER_BYTES && fileUint(data, central, true) == CENTRAL_HEADER_SIGNATURE)
            val flags = word(data, central + 8)
            val method = word(data, central + 10)
            // Only bits 1, 2, 3 and 11 of the flags may be set.
            require(flags and UNSUPPORTED_FLAGS == 0 && method in listOf(METHOD_STORED, METHOD_DEFLATED))
            val compressed = fileUint(data, central + 20, true)
            val expanded = fileUint(data, central + 24, true)
            val checksum = fileUint(data, central + 16, true)
            val nameBytes = word(data, central + 28)
            val record =
                CENTRAL_HEADER_BYTES +
                    nameBytes +
                    word(data, central + 30) +
                    word(data, central + 32)
            require(nameBytes in 1..255 && central + record <= end)
            // Since directoryStart is below end, this bound also keeps compressed within Int range
            // for the toInt conversion below.
            require(expanded <= OfficeContent.MAX_ENTRY_BYTES && compressed < directoryStart)
            require(word(data, central + 34) == 0)
            // Each local offset must equal the point where the previous entry ended, which is 0
            // for the first entry.
            require(fileUint(data, central + 42, true) == local.toLong())
            // Malformed UTF-8 in a name throws instead of being replaced.
            val name = Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(data, central + CENTRAL_HEADER_BYTES, nameBytes))
                .toString()
            require(local <= directoryStart - LOCAL_HEADER_BYTES && fileUint(data, local, true) == LOCAL_HEADER_SIGNATURE)
            require(word(data, local + 6) == flags && word(data, local + 8) == method)
            require(word(data, local + 26) == nameBytes)
            val payload = local + LOCAL_HEADER_BYTES + nameBytes + word(data, local + 28)
            // Using subtraction keeps this bound check from overflowing.
            require(payload <= directoryStart && compressed <= directoryStart - payload)
            repeat(nameBytes) {
                require(data[local + LOCAL_HEADER_BYTES + it] == data[central + CENTRAL_HEADER_BYTES + it])
            }
            // When a data descriptor is present, these local header fields are not checked; the
            // descriptor after the payload is compared instead.
            if (flags and FLAG_DATA_DESCRIPTOR == 0) {
                require(
                    fileUint(data, local + 14, true) == checksum &&
                        fileUint(data, local + 18, true) == compressed &&
                        fileUint(data, local + 22, true) == expanded,
                )
            }
            // Example: a 5-byte name, no extra field and 100 compressed bytes move local from 0 to
            // 135, or to 151 after a descriptor that carries its signature.
            local = payload + compressed.toInt()
            if (flags and FLAG_DATA_DESCRIPTOR != 0) {
                require(local <= directoryStart - DATA_DESCRIPTOR_BYTES)
                // The descriptor's signature is optional, so it is skipped when present.
                if (fileUint(data, local, true) == DATA_DESCRIPTOR_SIGNATURE) local += 4
                require(local <= directoryStart - DATA_DESCRIPTOR_BYTES)
                require(
                    fileUint(data, local, true) == checksum &&
                        fileUint(data, local + 4, true) == compressed &&
                        fileUint(data, local + 8, true) == expanded,
                )
                local += DATA_DESCRIPTOR_BYTES
            }
            entries += Entry(name, expanded, compressed, checksum)
            central += record
        }
        /**
         * Landing exactly on both boundaries rules out gaps and unlisted bytes.
         */
        require(central == end && local == directoryStart.toInt())
        return entries
    }

    private fun word(data: ByteArray, offset: Int) = fileWord(data, offset, true)
}
