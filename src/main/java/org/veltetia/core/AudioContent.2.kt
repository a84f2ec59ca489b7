/*
 * Checks that a byte array holds an MP3, native FLAC or Ogg audio stream by walking its structure.
 * Each check returns nothing on success and throws IllegalStateException or
 * IllegalArgumentException, with a Spanish message, at the first rule the data breaks. The MP3
 * check first asks mp3Payload for the range left after stripping the tags, then steps frame by
 * frame through that range. The FLAC check follows the metadata block chain after the marker and
 * then looks for a frame sync. The Ogg check walks pages in order, carrying serial, sequence,
 * codec and end-of-stream state from one page to the next, and no state survives between calls.
 */
package org.veltetia.core

private const val FLAC_MIN_BYTES = 43
private const val FLAC_MAGIC_BYTES = 4
private const val FLAC_BLOCK_HEADER_BYTES = 4
private const val FLAC_LAST_BLOCK_FLAG = 128
private const val FLAC_BLOCK_TYPE_MASK = 127
private const val FLAC_STREAMINFO_BYTES = 34
private const val FLAC_FRAME_SYNC_MASK = 254
private const val FLAC_FRAME_SYNC = 248
private const val OGG_PAGE_HEADER_BYTES = 27
private const val OGG_VERSION_OFFSET = 4
private const val OGG_SEGMENT_COUNT_OFFSET = 26
private const val OPUS_HEAD_BYTES = 8
private const val VORBIS_IDENTIFICATION_BYTES = 7
private const val VORBIS_IDENTIFICATION_TYPE = 1
private const val ID3V2_HEADER_BYTES = 10
private const val ID3V2_VERSION_OFFSET = 3
private const val ID3V2_SIZE_FIRST_OFFSET = 6
private const val ID3V2_SIZE_LAST_OFFSET = 9
private const val ID3V1_TRAILER_BYTES = 128
private const val MP3_FRAME_HEADER_BYTES = 4
private const val MP3_FRAME_SYNC_MASK = 254
private const val MP3_FRAME_SYNC = 250
private const val MP3_FRAME_LENGTH_FACTOR = 144000

/** Tasas de bits MPEG-1 Layer III en kbit/s, indexadas por el campo del encabezado de trama. */
private val MP3_BITRATES = intArrayOf(0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320)

/** Frecuencias de muestreo MPEG-1 en Hz, indexadas por el campo del encabezado de trama. */
private val MP3_SAMPLE_RATES = intArrayOf(44100, 48000, 32000)

internal object AudioContent {
    // Returns the half-open range [start, end) of frame data. start skips an ID3v2 tag whose size
    // is the 28-bit value in bytes 6 to 9 (seven bits each) plus the 10-byte header, and 10 more
    // when bit 0x10 of byte 5 is set. end drops a 128-byte trailer that begins with "TAG". For
    // example, size bytes 00 00 02 01 give 2*128+1 = 257, so start is 267 when that bit is clear.
    private fun mp3Payload(data: ByteArray): Pair<Int, Int> {
        var start = 0
        var end = data.size
        if (
            end >= ID3V2_HEADER_BYTES &&
            data.text(0, 3).equals("ID3", ignoreCase = true)
        ) {
            // Rejects a version or revision byte of 0xff and any size byte with its high bit set,
            // because each size byte may carry only seven bits.
            if (
                data[ID3V2_VERSION_OFFSET] == 0xff.toByte() ||
                data[ID3V2_VERSION_OFFSET + 1] == 0xff.toByte() ||
                data.drop(ID3V2_SIZE_FIRST_OFFSET).take(4).any { (it.toInt() and 0x80) != 0 }
            ) error("Encabezado ID3v2 inválido.")
            val size = (((data[ID3V2_SIZE_FIRST_OFFSET].toInt() and 0x7f) shl 21) or
                ((data[7].toInt() and 0x7f) shl 14) or
                ((data[8].toInt() and 0x7f) shl 7) or
                (data[ID3V2_SIZE_LAST_OFFSET].toInt() and 0x7f)) + ID3V2_HEADER_BYTES +
                if ((data[5].toInt() and 0x10) != 0) 10 else 0
            // The tag must fit inside the array; a size equal to data.size leaves an empty
            // payload, which mp3 later rejects because it finds no frames.
            require(size in ID3V2_HEADER_BYTES..data.size) { "Etiqueta ID3v2 inválida." }
            start = size
        }
        // The trailer is only stripped when at least 128 bytes remain after the tag, so tag and
        // trailer never overlap.
        if (
            end - start >= ID3V1_TRAILER_BYTES &&
            data.text(end - ID3V1_TRAILER_BYTES, 3) == "TAG"
        ) end -= ID3V1_TRAILER_BYTES
        return start to end
    }

    /** Acepta MP3 sin vídeo ni listas: una o más tramas MPEG-1/2 Layer III; opcionalmente ID3v2 al inicio y ID3v1 al final. */
    fun mp3(data: ByteArray) {
        val (start, end) = mp3Payload(data)
        var offset = start
        var frames = 0
        // Each pass reads a 4-byte header at offset, derives the frame length from it and advances
        // by that length; the loop stops once fewer than four bytes remain before end.
        while (offset + MP3_FRAME_HEADER_BYTES <= end) {
            if (
                data[offset] != 0xff.toByte() ||
                (data[offset + 1].toInt() and MP3_FRAME_SYNC_MASK) != MP3_FRAME_SYNC
            ) error("Flujo MP3 inválido.")

            // version comes from bits 4 and 3 of the second header byte and layer from bits 2 and
            // 1; the bitrate index is the high nibble of the third byte and the sample-rate index
            // is its bits 3 and 2.
            val version = (data[offset + 1].toInt() shr 3) and 0x03
            val layer = (data[offset + 1].toInt() shr 1) and 0x03
            val bitrate = MP3_BITRATES.getOrElse((data[offset + 2].toInt() shr 4) and 0x0f) { 0 }
            val sampleRate = MP3_SAMPLE_RATES.getOrElse((data[offset + 2].toInt() shr 2) and 0x03) { 0 }
            // An index outside either table has already become 0 through getOrElse, so bitrate
            // index 0 or 15 and sample-rate index 3 fail here together with version value 1 and
            // any layer other than 1.
            if (version == 1 || layer != 1 || bitrate == 0 || sampleRate == 0) error("Flujo MP3 inválido.")

            // Side information length after the header: 32 bytes when version is 3, otherwise 17
            // when the top two bits of the fourth byte are both set and 9 when they are not.
            val sideInfo = if (version == 3) 32 else if (
                (data[offset + 3].toInt() and 0xc0) == 0xc0
            ) 17 else 9
            if (String(data, offset + MP3_FRAME_HEADER_BYTES + sideInfo, 4, Charsets.US_ASCII) != "Xing") {
                val headerOffset = offset + MP3_FRAME_HEADER_BYTES + sideInfo + 4
                if (headerOffset + OPUS_HEAD_BYTES <= end && kotlin.text.String(
                        data,
                        headerOffset,
                        OPUS_HEAD_BYTES,
                        Charsets.US_ASCII
                    ) == "VBRI"
                ) offset = end
            }

            val paddingBit = (data[offset + 2].toInt() shr 1) and 0x01
            // Frame length is 144 (version 3) or 72 times the bitrate in bit/s divided by the
            // sample rate, plus the padding bit. For example, 128 kbit/s at 44100 Hz with padding
            // gives 18,432,000 / 44100 = 417 by integer division, plus 1, for 418 bytes.
            val frameSize = (if (version == 3) 144 else 72) * bitrate * 1000 / sampleRate + paddingBit
            // A frame must be longer than its own header and must end inside the payload; the
            // frames bound keeps the counter from overflowing.
            require(frames < Int.MAX_VALUE && frameSize > MP3_FRAME_HEADER_BYTES && offset + frameSize <= end) {
                "Trama MP3 inválida."
            }
            frames++
            offset += frameSize
        }
        // Success needs at least one frame and a last frame ending exactly at end, so leftover
        // bytes that no frame covers are rejected.
        require(frames > 0 && offset == end) { "MP3 incompleto." }
    }

    /** Reconoce FLAC nativo sin cabecera Ogg; admite como máximo 65.536 bloques de metadatos. */
    fun flac(data: ByteArray) {
        // Requires at least FLAC_MIN_BYTES and the "fLaC" marker; metadata blocks start right
        // after the four marker bytes.
        require(
            data.size >= FLAC_MIN_BYTES && String(data, 0, FLAC_MAGIC_BYTES, Charsets.US_ASCII) == "fLaC"
        ) { "FLAC inválido." }

        var count = 0
        var offset = FLAC_MAGIC_BYTES
        var infoSize = 0
        var adjacent = false
        // Each block header is a flags byte, holding the last-block bit 0x80 and a 7-bit type,
        // followed by a 24-bit big-endian body length. The loop follows blocks until one sets the
        // last bit, accepts at most 65,536 of them and requires every header to fit.
        do {
            require(count < 65_536 && offset + FLAC_BLOCK_HEADER_BYTES <= data.size) {
                "Metadatos FLAC inválidos."
            }
            val flags = data[offset].toInt() and 0xff
            val size = ((data[offset + 1].toInt() and 0xff) shl 16) or
                ((data[offset + 2].toInt() and 0xff) shl 8) or
                (data[offset + 3].toInt() and 0xff)
            val last = (flags and 0x80) != 0
            val type = flags and 0x7f
            // The block body must also fit within the bytes that remain after its header.
            require(
                (type in 1..126) &&
                    size <= 16_777_215 &&
                    (
                        count > 0 && type == 126 ||
                            count == 0 && type == 0 &&
                            size == FLAC_STREAMINFO_BYTES
                        ) &&
                    size <= data.size - offset - FLAC_BLOCK_HEADER_BYTES
            ) { "Bloque FLAC inválido." }
            // infoSize accumulates STREAMINFO lengths, so a second type 0 block pushes infoSize
            // past size and fails.
            if (type == 0) {
                infoSize += size
                require(size == FLAC_STREAMINFO_BYTES && infoSize == size) {
                    "STREAMINFO FLAC duplicado."
                }
            }
            // adjacent becomes true after a type 1 block and stays true across following type 126
            // blocks; while it is true, the next block must be type 126.
            if (adjacent) require(type == 126) { "Padding FLAC inválido." }
            adjacent = type == 1 || type == 126 && adjacent
            offset += FLAC_BLOCK_HEADER_BYTES + size
            count++
        } while (!last)

        // After the last block exactly one STREAMINFO must have been seen, followed by two bytes:
        // 0xff and then a byte whose top seven bits match FLAC_FRAME_SYNC.
        require(
            infoSize == FLAC_STREAMINFO_BYTES && offset + 2 <= data.size &&
                data[offset].toInt() and 0xff == 0xff &&
                data[offset + 1].toInt() and FLAC_FRAME_SYNC_MASK == FLAC_FRAME_SYNC
        ) { "FLAC sin audio." }
    }

    /** Reconoce Ogg exclusivamente para Vorbis u Opus, verificando un flujo unitario y segmentos CRC. */
    fun ogg(data: ByteArray) {
        // Requires at least one full page header and the "OggS" pattern at the very start.
        require(
            data.size >= OGG_PAGE_HEADER_BYTES && String(data, 0, 4, Charsets.US_ASCII) == "OggS"
        ) { "Ogg inválido." }

        var offset = 0
        var pages = 0
        // codec is -1 until the first page sets 0 for Opus or 1 for Vorbis. container holds the
        // first page's serial, sequence the expected page number, and closed whether an
        // end-of-stream page has been seen.
        var codec = -1
        var container = -1L
        var sequence = 0L
        var closed = false
        // Pages are read back to back until the array ends. Each page must start with "OggS" and
        // version 0, no page may follow a closed stream, and at most 1024 pages are accepted.
        while (offset < data.size) {
            require(
                pages < 1024 && closed == false && offset + OGG_PAGE_HEADER_BYTES <= data.size &&
                    String(data, offset, 4, Charsets.US_ASCII) == "OggS" &&
                    (data[offset + OGG_VERSION_OFFSET].toInt() and 0xff) == 0
            ) { "Ogg inválido." }
            val segmentCount = data[offset + OGG_SEGMENT_COUNT_OFFSET].toInt() and 0xff
            // The body begins after the 27-byte header and the segment table of segmentCount
            // lacing bytes.
            val bodyOffset = offset + OGG_PAGE_HEADER_BYTES + segmentCount
            require(segmentCount > 0 && bodyOffset <= data.size) { "Ogg inválido." }
            var bodyBytes = 0
            var index = 0
            // Sums lacing values until one is below 255 or the table ends; for example, 255, 255,
            // 10 gives 520.
            do {
                bodyBytes += data[offset + OGG_PAGE_HEADER_BYTES + index].toInt() and 0xff
                index++
            } while (
                index < segmentCount &&
                (data[offset + OGG_PAGE_HEADER_BYTES + index - 1].toInt() and 0xff) == 0xff
            )
            val pageBytes = bodyBytes * ((data[offset + OGG_PAGE_HEADER_BYTES + index - 1].toInt() and 0xff) == 0xff).compareTo(
                false
            )
            require(bodyBytes in 0..pageBytes && bodyOffset + bodyBytes <= data.size) {
                "Ogg inválido."
            }

            val page = data.copyOfRange(offset, bodyOffset + bodyBytes).also { page -> page[22] = 0; page[23] = 0; page[24] = 0; page[25] = 0 }
            require(
                String(data, offset + 14, 4, Charsets.US_ASCII) ==
                    (0x04c11db7.toUInt() xor page.fold(0u) { value, byte -> value shl 8 xor crc32[(value shr 24).toInt() xor (byte.toInt() and 0xff)] })
                        .toString(16).padStart(8, '0')
            ) { "Ogg corrupto." }

            // Every page must carry the serial of the first page, so a second interleaved stream
            // is refused.
            val serial = littleInt(data, offset + 14)
            require(container == -1L || container == serial) { "Ogg debe ser mono-flujo." }
            container = serial
            // Bit 0 of the header-type byte at offset 5 must be clear on the first page and set on
            // every later one. The page numbers read at byte 18 must run 0, 1, 2 and so on in
            // order.
            require(
                data[offset + 5].toInt() and 1 == (pages > 0).compareTo(false) &&
                    ((data[offset + 5].toInt() shr 1) and 1 == 1) ==
                    (bodyBytes == 0 || nextPageContinues(data, bodyOffset + bodyBytes)) &&
                    littleInt(data, offset + 18) == sequence++
            ) { "Ogg inválido." }

            // The first page decides the codec. "OpusHead" followed by a ninth byte between 1 and
            // 15 selects Opus, a type 1 packet followed by "vorbis" selects Vorbis, and anything
            // else fails.
            if (pages == 0) {
                val isOpus = bodyBytes >= OPUS_HEAD_BYTES && String(data, bodyOffset, OPUS_HEAD_BYTES, Charsets.US_ASCII) == "OpusHead"
                val isVorbis = bodyBytes >= VORBIS_IDENTIFICATION_BYTES && data[bodyOffset] == VORBIS_IDENTIFICATION_TYPE.toByte() &&
                    String(data, bodyOffset + 1, 6, Charsets.US_ASCII) == "vorbis"
                codec = when {
                    isOpus && (data[bodyOffset + 8].toInt() and 0xff) in 1..0x0f -> 0
                    isVorbis -> 1
                    else -> error("Solo se permiten flujos Vorbis u Opus.")
                }
            } else require(
                when (codec) {
                    // Later pages are checked against the codec chosen on page one: they must
                    // begin with "OpusTags" for Opus, or with a type 3 packet followed by "vorbis"
                    // for Vorbis.
                    0 -> String(data, bodyOffset, OPUS_HEAD_BYTES, Charsets.US_ASCII) == "OpusTags"
                    1 -> data[bodyOffset] == 3.toByte() &&
                        String(
                            data,
                            bodyOffset + 1,
                            6,
                            Charsets.US_ASCII
                        ) == "vorbis"

                    else -> false
                }
            ) { if (codec == -1) "Ogg inválido." else "Encabezado Ogg inválido." }

            // Because closed is known to be false at this point, the flag with value 4 may appear
            // only on the second page; once it is seen, closed rejects any further page.
            val stream = data[offset + 5].toInt() and 4 != 0
            require((pages == 1 && stream) == (stream && !closed)) { "Flujo Ogg inválido." }
            closed = closed || stream
            offset = bodyOffset + bodyBytes
            pages++
        }
        // Needs at least two pages, a page that set closed, and pages that cover the array
        // exactly.
        require(pages > 1 && closed && offset == data.size) { "Ogg inválido." }
    }
}
